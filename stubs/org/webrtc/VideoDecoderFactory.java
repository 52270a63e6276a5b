/*
 * Stand-in for org.webrtc.VideoDecoderFactory of stream-webrtc-android (the WebRTC media engine),
 * whose native library cannot load on a JVM. Plain Java, test class path only: the set of video
 * codecs this side can receive.
 */
package org.webrtc;

public interface VideoDecoderFactory {
    VideoCodecInfo[] getSupportedCodecs();
}
