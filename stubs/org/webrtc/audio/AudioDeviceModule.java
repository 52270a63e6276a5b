/*
 * Stand-in for org.webrtc.audio.AudioDeviceModule of stream-webrtc-android (the WebRTC media
 * engine), whose native library cannot load on a JVM. Plain Java, test class path only: the audio
 * device module (microphone and speaker).
 */
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
