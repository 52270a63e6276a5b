/*
 * Stand-in for org.webrtc.DefaultVideoDecoderFactory of stream-webrtc-android (the WebRTC media
 * engine), whose native library cannot load on a JVM. Plain Java, test class path only: the
 * engine's default decoders: VP8, VP9 and H.264.
 */
package org.webrtc;

import java.util.Map;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    final EglBase.Context eglContext;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) { this.eglContext = eglContext; }

    @Override public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[] {
                new VideoCodecInfo("VP8", Map.of()),
                new VideoCodecInfo("VP9", Map.of()),
                new VideoCodecInfo("H264", Map.of("profile-level-id", "42e01f", "packetization-mode", "1"))};
    }
}
