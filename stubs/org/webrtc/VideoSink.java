/*
 * Stand-in for org.webrtc.VideoSink of stream-webrtc-android (the WebRTC media engine), whose
 * native library cannot load on a JVM. Plain Java, test class path only: the receiver of a track's
 * frames. The stand-in carries no video, so it declares no frame callback; renderers still bind as
 * sinks.
 */
package org.webrtc;

public interface VideoSink {
}
