/*
 * Stand-in for org.webrtc.CapturerObserver of stream-webrtc-android (the WebRTC media engine),
 * whose native library cannot load on a JVM. Plain Java, test class path only: what a capturer
 * reports to its source (started, stopped); no frames.
 */
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
}
