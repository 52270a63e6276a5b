/*
 * Stand-in for org.webrtc.PeerConnectionFactory of stream-webrtc-android (the WebRTC media engine),
 * whose native library cannot load on a JVM. Plain Java, test class path only: the factory of peer
 * connections, sources and tracks. initialize() must come first, as in the engine.
 */
package org.webrtc;

import android.content.Context;

import java.util.List;

import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static class Builder {
            private final Context applicationContext;

            Builder(Context applicationContext) { this.applicationContext = applicationContext; }

            public InitializationOptions createInitializationOptions() { return new InitializationOptions(applicationContext); }
        }

        final Context applicationContext;

        InitializationOptions(Context applicationContext) { this.applicationContext = applicationContext; }

        public static Builder builder(Context applicationContext) { return new Builder(applicationContext); }
    }

    public static class Builder {
        AudioDeviceModule audioDeviceModule;
        VideoEncoderFactory encoders;
        VideoDecoderFactory decoders;

        Builder() { }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            encoders = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            decoders = videoDecoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized)
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            return new PeerConnectionFactory(this);
        }
    }

    static volatile Context applicationContext;
    static volatile boolean initialized;

    /**
     * Only the context is stored and the flag set; unlike the engine's initialize, no native
     * library is loaded here.
     */
    public static void initialize(InitializationOptions options) {
        applicationContext = options.applicationContext;
        initialized = true;
    }

    public static Builder builder() { return new Builder(); }

    final AudioDeviceModule audioDeviceModule;
    final VideoEncoderFactory encoders;
    final VideoDecoderFactory decoders;
    boolean disposed;

    PeerConnectionFactory(Builder builder) {
        audioDeviceModule = builder.audioDeviceModule;
        encoders = builder.encoders;
        decoders = builder.decoders;
    }

    void check() {
        if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        check();
        return new PeerConnection(this, rtcConfig, observer);
    }

    /**
     * The constraints are ignored and the returned source is not tied to this factory, unlike the
     * engine, which builds a native audio source from them.
     */
    public AudioSource createAudioSource(MediaConstraints constraints) { check(); return new AudioSource(); }

    /**
     * The source argument is ignored, so the track is not linked to it, unlike the engine, whose
     * track is created from that source.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) { check(); return new AudioTrack(id); }

    public VideoSource createVideoSource(boolean isScreencast) { check(); return new VideoSource(isScreencast); }

    /**
     * As with audio tracks, the source argument is ignored here, while the engine creates the
     * video track from the given source.
     */
    public VideoTrack createVideoTrack(String id, VideoSource source) { check(); return new VideoTrack(id); }

    /** Video codecs both this side's encoders and decoders handle, by name, in encoder order. */
    List<String> videoCodecs() {
        java.util.LinkedHashSet<String> names = new java.util.LinkedHashSet<>();
        if (encoders != null) for (VideoCodecInfo codec : encoders.getSupportedCodecs()) names.add(codec.name);
        if (decoders != null) {
            java.util.Set<String> decoded = new java.util.HashSet<>();
            for (VideoCodecInfo codec : decoders.getSupportedCodecs()) decoded.add(codec.name);
            names.retainAll(decoded);
        }
        return new java.util.ArrayList<>(names);
    }

    public void dispose() {
        check();
        disposed = true;
    }
}
