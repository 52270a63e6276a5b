/*
 * Stand-in for org.webrtc.DefaultVideoEncoderFactory of stream-webrtc-android (the WebRTC media
 * engine), whose native library cannot load on a JVM. Plain Java, test class path only: the
 * engine's default encoders: VP8, VP9 and H.264 (High profile when asked); offers and answers list
 * them.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    final EglBase.Context eglContext;
    final boolean enableIntelVp8Encoder, enableH264HighProfile;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        this.eglContext = eglContext;
        this.enableIntelVp8Encoder = enableIntelVp8Encoder;
        this.enableH264HighProfile = enableH264HighProfile;
    }

    @Override public VideoCodecInfo[] getSupportedCodecs() {
        List<VideoCodecInfo> codecs = new ArrayList<>();
        codecs.add(new VideoCodecInfo("VP8", Map.of()));
        codecs.add(new VideoCodecInfo("VP9", Map.of()));
        if (enableH264HighProfile)
            codecs.add(new VideoCodecInfo("H264", Map.of("profile-level-id", "640c1f", "packetization-mode", "1")));
        codecs.add(new VideoCodecInfo("H264", Map.of("profile-level-id", "42e01f", "packetization-mode", "1")));
        return codecs.toArray(new VideoCodecInfo[0]);
    }
}
