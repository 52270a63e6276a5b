/*
 * Stand-in for org.webrtc.RtpSender of stream-webrtc-android (the WebRTC media engine), whose
 * native library cannot load on a JVM. Plain Java, test class path only: the sending side of a
 * transceiver: its track, streams and parameters. Parameters are set as the engine sets them: only
 * those of the latest getParameters() call.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RtpSender {
    final String id = UUID.randomUUID().toString();
    final List<String> streams;
    final RtpParameters.Encoding encoding = new RtpParameters.Encoding(null, true, 1.0);
    MediaStreamTrack track;
    boolean ownsTrack;
    String transaction;

    RtpSender(MediaStreamTrack track, List<String> streams) {
        this.track = track;
        this.streams = new ArrayList<>(streams);
    }

    public String id() { return id; }

    public MediaStreamTrack track() { return track; }

    /** Replaces the track without renegotiation; a track of the other kind is refused. */
    public boolean setTrack(MediaStreamTrack next, boolean takeOwnership) {
        if (next != null && track != null && !next.kind().equals(track.kind())) return false;
        if (track != null && ownsTrack && track != next) track.dispose();
        track = next;
        ownsTrack = takeOwnership;
        return true;
    }

    public RtpParameters getParameters() {
        transaction = UUID.randomUUID().toString();
        RtpParameters.Encoding copy = new RtpParameters.Encoding(encoding.rid, encoding.active, encoding.scaleResolutionDownBy);
        copy.maxBitrateBps = encoding.maxBitrateBps;
        copy.minBitrateBps = encoding.minBitrateBps;
        copy.maxFramerate = encoding.maxFramerate;
        List<RtpParameters.Encoding> encodings = new ArrayList<>();
        encodings.add(copy);
        return new RtpParameters(transaction, encodings);
    }

    public boolean setParameters(RtpParameters parameters) {
        if (transaction == null || !transaction.equals(parameters.transactionId) || parameters.encodings.size() != 1)
            return false;
        RtpParameters.Encoding given = parameters.encodings.get(0);
        encoding.active = given.active;
        encoding.maxBitrateBps = given.maxBitrateBps;
        encoding.minBitrateBps = given.minBitrateBps;
        encoding.maxFramerate = given.maxFramerate;
        encoding.scaleResolutionDownBy = given.scaleResolutionDownBy;
        transaction = null;
        return true;
    }

    void dispose() {
        if (track != null && ownsTrack) track.dispose();
    }
}
