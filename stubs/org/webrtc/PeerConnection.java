/*
 * Stand-in for org.webrtc.PeerConnection of stream-webrtc-android (the WebRTC media engine), whose
 * native library cannot load on a JVM. Plain Java, test class path only, no audio or video.
 *
 * It negotiates as the engine does: offers and answers are SDP texts made from the connection's
 * transceivers (one m-section per track, msid, the factory's codecs, ICE credentials and a DTLS
 * fingerprint), with the signalling-state rules of the engine. Setting a local description gathers
 * ICE candidates (a host candidate on 127.0.0.1 with a port of its own, or relay candidates of the
 * TURN servers when the configuration asks for relay only), reported to the observer and added to
 * the local description. Two connections of this JVM pair when each holds the other's credentials
 * as its remote description and one knows a candidate of the other; both then report CHECKING and
 * CONNECTED. Closing reports CLOSED, and the partner loses its pair (DISCONNECTED). Observer and SDP
 * callbacks come on one signalling thread, as in the engine.
 */
package org.webrtc;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unlike the engine's PeerConnection, this class has no createDataChannel, addTransceiver,
 * getTransceivers, removeTrack or setConfiguration, and it sends no packets: its ICE states come
 * only from the in-JVM ufrag and port maps below.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    /**
     * The engine's Observer also declares default callbacks such as onConnectionChange,
     * onStandardizedIceConnectionChange and onTrack, which this interface lacks; of the methods it
     * does declare, this class never calls onIceConnectionReceivingChange, onIceCandidatesRemoved,
     * onAddStream, onRemoveStream or onDataChannel.
     */
    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username, password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "", password = "";

            Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) { this.username = username; return this; }

            public Builder setPassword(String password) { this.password = password; return this; }

            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    /** One m-section: its kind and mid, the local sender and the receiver of the remote track. */
    static final class Transceiver {
        final String kind;
        String mid;
        RtpSender sender;
        RtpReceiver receiver;

        Transceiver(String kind) { this.kind = kind; }

        boolean sends() { return sender != null && sender.track != null; }
    }

    /** The engine's signalling thread: every callback comes from it, in order. */
    static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "webrtc-signaling");
        thread.setDaemon(true);
        return thread;
    });
    static final Object LOCK = new Object();
    /** Connections by local ICE ufrag and by the ports of their candidates: the network of this JVM. */
    static final Map<String, PeerConnection> BY_UFRAG = new HashMap<>();
    static final Map<Integer, PeerConnection> BY_PORT = new HashMap<>();
    static final AtomicInteger PORTS = new AtomicInteger(50_000);
    static final SecureRandom RANDOM = new SecureRandom();

    final PeerConnectionFactory factory;
    final RTCConfiguration config;
    final Observer observer;
    final long session = RANDOM.nextLong() & Long.MAX_VALUE;
    final String fingerprint = fingerprint();
    int version;
    final List<Transceiver> transceivers = new ArrayList<>();
    SignalingState signaling = SignalingState.STABLE;
    IceConnectionState ice = IceConnectionState.NEW;
    IceGatheringState gathering = IceGatheringState.NEW;
    SessionDescription.Type localType;
    String localText, localUfrag, localPwd, remoteUfrag, remotePwd, remoteUfragAtLocal;
    SdpText remote;
    final List<IceCandidate> gathered = new ArrayList<>(), remoteCandidates = new ArrayList<>();
    final List<Integer> ports = new ArrayList<>();
    boolean restart, closed, disposed;
    PeerConnection partner;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
    }

    static String token(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return out.toString();
    }

    static String fingerprint() {
        StringBuilder out = new StringBuilder("sha-256 ");
        for (int i = 0; i < 32; i++) out.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        return out.toString();
    }

    void check() {
        if (disposed) throw new IllegalStateException("PeerConnection has been disposed.");
    }

    static void fire(Runnable callback) { SIGNALING.execute(callback); }

    /**
     * The engine schedules onRenegotiationNeeded after addTrack and after restartIce; this class
     * never fires it, so an offer here is made only when a test calls createOffer itself.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        synchronized (LOCK) {
            check();
            if (closed) throw new IllegalStateException("C++ addTrack failed.");
            for (Transceiver each : transceivers)
                if (each.sender != null && each.sender.track == track) throw new IllegalStateException("C++ addTrack failed.");
            Transceiver target = null;
            // A transceiver that a remote offer created for this kind takes the track first.
            for (Transceiver each : transceivers)
                if (each.kind.equals(track.kind()) && each.sender == null) { target = each; break; }
            if (target == null) transceivers.add(target = new Transceiver(track.kind()));
            target.sender = new RtpSender(track, streamIds);
            return target.sender;
        }
    }

    public List<RtpSender> getSenders() {
        synchronized (LOCK) {
            check();
            List<RtpSender> out = new ArrayList<>();
            for (Transceiver each : transceivers) if (each.sender != null) out.add(each.sender);
            return out;
        }
    }

    public List<RtpReceiver> getReceivers() {
        synchronized (LOCK) {
            check();
            List<RtpReceiver> out = new ArrayList<>();
            for (Transceiver each : transceivers) if (each.receiver != null) out.add(each.receiver);
            return out;
        }
    }

    public void restartIce() {
        synchronized (LOCK) { check(); restart = true; }
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        synchronized (LOCK) {
            check();
            if (closed || signaling == SignalingState.HAVE_REMOTE_OFFER) {
                String state = signaling.name();
                fire(() -> sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is in a wrong state: " + state));
                return;
            }
            boolean fresh = localUfrag == null || restart || constraints != null && constraints.wants("IceRestart");
            String ufrag = fresh ? token(4) : localUfrag, pwd = fresh ? token(24) : localPwd;
            for (String kind : new String[] {"audio", "video"}) {
                boolean wanted = constraints != null && constraints.wants(kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
                boolean present = false;
                for (Transceiver each : transceivers) present |= each.kind.equals(kind);
                if (wanted && !present) transceivers.add(new Transceiver(kind));
            }
            for (Transceiver each : transceivers) if (each.mid == null) each.mid = freeMid();
            List<String> lines = new ArrayList<>();
            for (Transceiver each : transceivers)
                section(lines, each, each.sends() ? "sendrecv" : "recvonly", offeredCodecs(each.kind), ufrag, pwd, "actpass", 9);
            String text = header(lines);
            fire(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, text)));
        }
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        synchronized (LOCK) {
            check();
            if (closed || signaling != SignalingState.HAVE_REMOTE_OFFER) {
                String state = signaling.name();
                fire(() -> sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is in a wrong state: " + state));
                return;
            }
            // New credentials when the offer restarted ICE (its ufrag changed since the last answer).
            boolean fresh = localUfrag == null || !remoteUfrag.equals(remoteUfragAtLocal);
            String ufrag = fresh ? token(4) : localUfrag, pwd = fresh ? token(24) : localPwd;
            List<String> lines = new ArrayList<>();
            for (SdpText.Section offered : remote.sections) {
                Transceiver own = byMid(offered.mid);
                Map<String, String> codecs = answeredCodecs(offered);
                boolean sends = own.sends(), receives = offered.sends();
                String direction = codecs.isEmpty() ? "inactive" : sends && receives ? "sendrecv"
                        : sends ? "sendonly" : receives ? "recvonly" : "inactive";
                section(lines, own, direction, codecs, ufrag, pwd, "active", codecs.isEmpty() ? 0 : 9);
            }
            String text = header(lines);
            fire(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, text)));
        }
    }

    String freeMid() {
        for (int mid = 0; ; mid++) {
            boolean used = false;
            for (Transceiver each : transceivers) used |= String.valueOf(mid).equals(each.mid);
            if (!used) return String.valueOf(mid);
        }
    }

    Transceiver byMid(String mid) {
        for (Transceiver each : transceivers) if (mid.equals(each.mid)) return each;
        return null;
    }

    Map<String, String> offeredCodecs(String kind) {
        Map<String, String> codecs = new LinkedHashMap<>();
        if (kind.equals("audio")) codecs.put("111", "opus");
        else {
            int payload = 96;
            for (String name : factory.videoCodecs()) codecs.put(String.valueOf(payload++), name);
        }
        return codecs;
    }

    /** The offered codecs this side also handles, under the offer's payload types. */
    Map<String, String> answeredCodecs(SdpText.Section offered) {
        Map<String, String> codecs = new LinkedHashMap<>();
        if (offered.port == 0) return codecs;
        List<String> ours = offered.kind.equals("audio") ? List.of("opus") : factory.videoCodecs();
        for (Map.Entry<String, String> codec : offered.codecs.entrySet())
            if (ours.contains(codec.getValue())) codecs.put(codec.getKey(), codec.getValue());
        return codecs;
    }

    /**
     * The engine's media sections also carry lines such as a=ssrc, a=rtcp-fb, a=extmap and the
     * a=fmtp parameters of H.264 (profile-level-id, packetization-mode); none are written here, so
     * code that reads them from a description finds nothing.
     */
    void section(List<String> lines, Transceiver transceiver, String direction, Map<String, String> codecs,
            String ufrag, String pwd, String setup, int port) {
        lines.add("m=" + transceiver.kind + " " + port + " UDP/TLS/RTP/SAVPF " + String.join(" ", codecs.keySet()));
        lines.add("c=IN IP4 0.0.0.0");
        lines.add("a=ice-ufrag:" + ufrag);
        lines.add("a=ice-pwd:" + pwd);
        lines.add("a=ice-options:trickle");
        lines.add("a=fingerprint:" + fingerprint);
        lines.add("a=setup:" + setup);
        lines.add("a=mid:" + transceiver.mid);
        lines.add("a=" + direction);
        if (direction.startsWith("send"))
            lines.add("a=msid:" + (transceiver.sender.streams.isEmpty() ? "-" : transceiver.sender.streams.get(0))
                    + " " + transceiver.sender.track.id());
        lines.add("a=rtcp-mux");
        for (Map.Entry<String, String> codec : codecs.entrySet())
            lines.add("a=rtpmap:" + codec.getKey() + " " + codec.getValue() + (codec.getValue().equals("opus") ? "/48000/2" : "/90000"));
    }

    String header(List<String> sections) {
        List<String> mids = new ArrayList<>();
        for (String line : sections) if (line.startsWith("a=mid:")) mids.add(line.substring(6));
        StringBuilder text = new StringBuilder("v=0\r\no=- ").append(session).append(' ').append(++version)
                .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE ").append(String.join(" ", mids))
                .append("\r\na=msid-semantic: WMS *\r\n");
        for (String line : sections) text.append(line).append("\r\n");
        return text.toString();
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        synchronized (LOCK) {
            check();
            SdpText parsed;
            try {
                parsed = SdpText.parse(description.description);
            } catch (RuntimeException e) {
                fire(() -> sdpObserver.onSetFailure("Failed to set local " + description.type.canonicalForm() + " sdp: " + e.getMessage()));
                return;
            }
            // Only OFFER and ANSWER change the state here and in setRemoteDescription; a PRANSWER,
            // which the engine accepts (entering the HAVE_LOCAL_PRANSWER or HAVE_REMOTE_PRANSWER
            // state), fails with the wrong-state message, so neither PRANSWER state is ever
            // reached.
            SignalingState next = description.type == SessionDescription.Type.OFFER
                    && (signaling == SignalingState.STABLE || signaling == SignalingState.HAVE_LOCAL_OFFER) ? SignalingState.HAVE_LOCAL_OFFER
                    : description.type == SessionDescription.Type.ANSWER && signaling == SignalingState.HAVE_REMOTE_OFFER ? SignalingState.STABLE
                    : null;
            if (closed || next == null) {
                String state = signaling.name();
                fire(() -> sdpObserver.onSetFailure("Failed to set local " + description.type.canonicalForm()
                        + " sdp: Called in wrong state: " + state));
                return;
            }
            localType = description.type;
            localText = description.description;
            remoteUfragAtLocal = remoteUfrag;
            boolean fresh = !parsed.ufrag.equals(localUfrag);
            if (fresh) {
                if (localUfrag != null) BY_UFRAG.remove(localUfrag);
                localUfrag = parsed.ufrag;
                localPwd = parsed.pwd;
                BY_UFRAG.put(localUfrag, this);
                restart = false;
            }
            signal(next);
            fire(sdpObserver::onSetSuccess);
            if (fresh) gather(parsed.sections.get(0).mid);
            pair();
        }
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        synchronized (LOCK) {
            check();
            SdpText parsed;
            try {
                parsed = SdpText.parse(description.description);
                if (description.type == SessionDescription.Type.ANSWER)
                    for (SdpText.Section section : parsed.sections)
                        if (byMid(section.mid) == null) throw new IllegalArgumentException("The order of m-lines in answer doesn't match order in offer.");
            } catch (RuntimeException e) {
                fire(() -> sdpObserver.onSetFailure("Failed to set remote " + description.type.canonicalForm() + " sdp: " + e.getMessage()));
                return;
            }
            SignalingState next = description.type == SessionDescription.Type.OFFER
                    && (signaling == SignalingState.STABLE || signaling == SignalingState.HAVE_REMOTE_OFFER) ? SignalingState.HAVE_REMOTE_OFFER
                    : description.type == SessionDescription.Type.ANSWER && signaling == SignalingState.HAVE_LOCAL_OFFER ? SignalingState.STABLE
                    : null;
            if (closed || next == null) {
                String state = signaling.name();
                fire(() -> sdpObserver.onSetFailure("Failed to set remote " + description.type.canonicalForm()
                        + " sdp: Called in wrong state: " + state));
                return;
            }
            remote = parsed;
            if (!parsed.ufrag.equals(remoteUfrag)) {
                remoteUfrag = parsed.ufrag;
                remotePwd = parsed.pwd;
                remoteCandidates.clear();
            }
            for (IceCandidate candidate : parsed.candidates) remember(candidate);
            signal(next);
            for (SdpText.Section section : parsed.sections) {
                Transceiver own = byMid(section.mid);
                if (own == null) {
                    // An offered section takes a transceiver of its kind that has no mid yet.
                    for (Transceiver each : transceivers)
                        if (each.mid == null && each.kind.equals(section.kind)) { own = each; break; }
                    if (own == null) transceivers.add(own = new Transceiver(section.kind));
                    own.mid = section.mid;
                }
                if (section.sends() && section.track != null && own.receiver == null) {
                    MediaStreamTrack track = section.kind.equals("audio") ? new AudioTrack(section.track) : new VideoTrack(section.track);
                    own.receiver = new RtpReceiver(UUID.randomUUID().toString(), track);
                    MediaStream stream = new MediaStream(section.stream);
                    if (track instanceof AudioTrack) stream.audioTracks.add((AudioTrack) track);
                    else stream.videoTracks.add((VideoTrack) track);
                    RtpReceiver receiver = own.receiver;
                    fire(() -> observer.onAddTrack(receiver, new MediaStream[] {stream}));
                }
            }
            fire(sdpObserver::onSetSuccess);
            pair();
        }
    }

    public SessionDescription getLocalDescription() {
        synchronized (LOCK) {
            check();
            if (localText == null) return null;
            // Gathered candidates go into the first (bundled) m-section, as the engine adds them.
            List<String> lines = new ArrayList<>(List.of(localText.split("\r\n")));
            int end = lines.size(), sections = 0;
            for (int i = 0; i < lines.size(); i++)
                if (lines.get(i).startsWith("m=") && ++sections == 2) { end = i; break; }
            List<String> added = new ArrayList<>();
            for (IceCandidate candidate : gathered) added.add("a=" + candidate.sdp);
            if (gathering == IceGatheringState.COMPLETE) added.add("a=end-of-candidates");
            lines.addAll(end, added);
            return new SessionDescription(localType, String.join("\r\n", lines) + "\r\n");
        }
    }

    public IceGatheringState iceGatheringState() {
        synchronized (LOCK) { check(); return gathering; }
    }

    public IceConnectionState iceConnectionState() {
        synchronized (LOCK) { check(); return ice; }
    }

    /** Candidates of the local ufrag: a host one, or with relay-only transport one per TURN address. */
    void gather(String mid) {
        gathering = IceGatheringState.GATHERING;
        fire(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
        gathered.clear();
        List<String> types = new ArrayList<>();
        // With NOHOST the engine leaves out host candidates, but the else branch below still
        // gathers one host candidate for it. Relay candidates are made from the TURN URLs without
        // contacting any server, and no server-reflexive candidates come from STUN servers.
        if (config.iceTransportsType == IceTransportsType.RELAY) {
            for (IceServer server : config.iceServers)
                for (String url : server.urls) if (url.startsWith("turn:") || url.startsWith("turns:")) types.add("relay");
        } else if (config.iceTransportsType != IceTransportsType.NONE) types.add("host");
        for (String type : types) {
            int port = PORTS.incrementAndGet();
            BY_PORT.put(port, this);
            ports.add(port);
            IceCandidate candidate = new IceCandidate(mid, 0, "candidate:" + (1000 + port) + " 1 udp "
                    + (type.equals("host") ? 2122260223 : 41885439) + " 127.0.0.1 " + port + " typ " + type
                    + (type.equals("relay") ? " raddr 0.0.0.0 rport 0" : "") + " generation 0 ufrag " + localUfrag + " network-id 1");
            gathered.add(candidate);
            fire(() -> observer.onIceCandidate(candidate));
        }
        gathering = IceGatheringState.COMPLETE;
        fire(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (LOCK) {
            check();
            // As in the engine, a candidate needs the remote description of its ICE generation.
            if (closed || remote == null || !remember(candidate)) return false;
            pair();
            return true;
        }
    }

    boolean remember(IceCandidate candidate) {
        String[] address = SdpText.address(candidate);
        if (address == null || address[2] != null && !address[2].equals(remoteUfrag)) return false;
        for (IceCandidate known : remoteCandidates) if (known.sdp.equals(candidate.sdp)) return true;
        remoteCandidates.add(candidate);
        return true;
    }

    /** Whether one of this connection's remote candidates is an address of other. */
    boolean reaches(PeerConnection other) {
        for (IceCandidate candidate : remoteCandidates) {
            String[] address = SdpText.address(candidate);
            if (address != null && BY_PORT.get(Integer.parseInt(address[1])) == other) return true;
        }
        return false;
    }

    /** Connectivity checks: succeed when both sides hold each other's credentials and one reaches the other. */
    void pair() {
        if (closed || localUfrag == null || remoteUfrag == null) return;
        PeerConnection other = BY_UFRAG.get(remoteUfrag);
        boolean agreed = other != null && other != this && !other.closed && localUfrag.equals(other.remoteUfrag)
                && localPwd.equals(other.remotePwd) && remotePwd.equals(other.localPwd);
        if (!agreed || !reaches(other) && !other.reaches(this)) {
            if (ice == IceConnectionState.NEW && !remoteCandidates.isEmpty()) ice(IceConnectionState.CHECKING);
            return;
        }
        partner = other;
        other.partner = this;
        connected();
        other.connected();
    }

    void connected() {
        if (ice == IceConnectionState.NEW) ice(IceConnectionState.CHECKING);
        if (ice != IceConnectionState.CONNECTED && ice != IceConnectionState.COMPLETED) ice(IceConnectionState.CONNECTED);
    }

    void ice(IceConnectionState state) {
        if (ice == state) return;
        ice = state;
        fire(() -> observer.onIceConnectionChange(state));
    }

    void signal(SignalingState state) {
        if (signaling == state) return;
        signaling = state;
        fire(() -> observer.onSignalingChange(state));
    }

    /** A report of what the connection knows: its RTP streams (with no media: zero levels) and the pair. */
    public void getStats(RTCStatsCollectorCallback callback) {
        // The engine's report also holds transport, codec, certificate and candidate entries with
        // measured counters. Here only outbound-rtp, media-source, inbound-rtp and at most one
        // candidate-pair appear, with ids built from the mid and every count at zero.
        synchronized (LOCK) {
            check();
            long now = System.currentTimeMillis() * 1000;
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            for (Transceiver each : transceivers) {
                if (each.sends()) {
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("kind", each.kind);
                    out.put("mid", each.mid);
                    out.put("packetsSent", BigInteger.ZERO);
                    out.put("bytesSent", BigInteger.ZERO);
                    stats.put("OT" + each.mid, new RTCStats(now, "outbound-rtp", "OT" + each.mid, out));
                    Map<String, Object> source = new LinkedHashMap<>();
                    source.put("kind", each.kind);
                    source.put("trackIdentifier", each.sender.track.id());
                    if (each.kind.equals("audio")) source.put("audioLevel", 0.0);
                    stats.put("SO" + each.mid, new RTCStats(now, "media-source", "SO" + each.mid, source));
                }
                if (each.receiver != null) {
                    Map<String, Object> in = new LinkedHashMap<>();
                    in.put("kind", each.kind);
                    in.put("mid", each.mid);
                    in.put("trackIdentifier", each.receiver.track.id());
                    in.put("packetsReceived", 0L);
                    in.put("packetsLost", 0);
                    in.put("jitter", 0.0);
                    if (each.kind.equals("audio")) in.put("audioLevel", 0.0);
                    stats.put("IT" + each.mid, new RTCStats(now, "inbound-rtp", "IT" + each.mid, in));
                }
            }
            if (partner != null && (ice == IceConnectionState.CONNECTED || ice == IceConnectionState.COMPLETED)) {
                Map<String, Object> pair = new LinkedHashMap<>();
                pair.put("state", "succeeded");
                pair.put("nominated", true);
                pair.put("currentRoundTripTime", 0.0);
                stats.put("CP", new RTCStats(now, "candidate-pair", "CP", pair));
            }
            RTCStatsReport report = new RTCStatsReport(now, stats);
            fire(() -> callback.onStatsDelivered(report));
        }
    }

    public void close() {
        synchronized (LOCK) {
            check();
            if (closed) return;
            closed = true;
            signal(SignalingState.CLOSED);
            ice(IceConnectionState.CLOSED);
            if (localUfrag != null && BY_UFRAG.get(localUfrag) == this) BY_UFRAG.remove(localUfrag);
            for (Integer port : ports) BY_PORT.remove(port);
            if (partner != null && partner.partner == this && !partner.closed) {
                partner.partner = null;
                partner.ice(IceConnectionState.DISCONNECTED);
            }
            partner = null;
        }
    }

    public void dispose() {
        synchronized (LOCK) {
            close();
            for (Transceiver each : transceivers) {
                if (each.sender != null) each.sender.dispose();
                if (each.receiver != null) each.receiver.dispose();
            }
            disposed = true;
        }
    }
}
