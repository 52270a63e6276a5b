/*
 * Stand-in for org.webrtc.RTCStatsCollectorCallback of stream-webrtc-android (the WebRTC media
 * engine), whose native library cannot load on a JVM. Plain Java, test class path only: the
 * receiver of a statistics report.
 */
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
