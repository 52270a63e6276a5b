/*
 * Stand-in for org.webrtc.audio.JavaAudioDeviceModule of stream-webrtc-android (the WebRTC media
 * engine), whose native library cannot load on a JVM. Plain Java, test class path only: the Java
 * audio device module. No sound is recorded or played; it keeps its context and release.
 */
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    public static class Builder {
        private final Context context;

        Builder(Context context) { this.context = context; }

        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(context); }
    }

    final Context context;
    boolean released;

    JavaAudioDeviceModule(Context context) { this.context = context; }

    public static Builder builder(Context context) { return new Builder(context); }

    @Override public void release() { released = true; }
}
