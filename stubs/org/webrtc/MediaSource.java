/*
 * Stand-in for org.webrtc.MediaSource of stream-webrtc-android (the WebRTC media engine), whose
 * native library cannot load on a JVM. Plain Java, test class path only: the source behind tracks;
 * it only knows whether it was disposed.
 */
package org.webrtc;

public class MediaSource {
    private boolean disposed;

    MediaSource() { }

    public void dispose() {
        if (disposed) throw new IllegalStateException("MediaSource has been disposed.");
        disposed = true;
    }

    boolean disposed() { return disposed; }
}
