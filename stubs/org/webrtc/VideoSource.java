/*
 * Stand-in for org.webrtc.VideoSource of stream-webrtc-android (the WebRTC media engine), whose
 * native library cannot load on a JVM. Plain Java, test class path only: a camera or screen source:
 * it records whether a capturer runs on it and the output format asked for; no frames.
 */
package org.webrtc;

public class VideoSource extends MediaSource {
    final boolean screencast;
    boolean capturing;
    int width, height, fps;

    private final CapturerObserver observer = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) { capturing = success; }
        @Override public void onCapturerStopped() { capturing = false; }
    };

    VideoSource(boolean screencast) { this.screencast = screencast; }

    public void adaptOutputFormat(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    public CapturerObserver getCapturerObserver() { return observer; }
}
