/*
 * Stand-in for org.webrtc.MediaStreamTrack of stream-webrtc-android (the WebRTC media engine),
 * whose native library cannot load on a JVM. Plain Java, test class path only: a track of the
 * stand-in engine. It carries no media; it keeps its id, kind, enabled flag and disposal as the
 * engine's tracks do.
 */
package org.webrtc;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    private final String id, kind;
    private boolean enabled = true, disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() { check(); return id; }

    public String kind() { check(); return kind; }

    public boolean enabled() { check(); return enabled; }

    public boolean setEnabled(boolean enable) {
        check();
        enabled = enable;
        return true;
    }

    public void dispose() {
        check();
        disposed = true;
    }

    public boolean isDisposed() { return disposed; }

    void check() {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    }
}
