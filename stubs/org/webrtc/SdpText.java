/*
 * Part of the stand-in for stream-webrtc-android's org.webrtc (the WebRTC media engine), whose
 * native library cannot load on a JVM; test class path only. Reads the parts of an SDP text that the
 * stand-in PeerConnection negotiates with: ICE credentials, DTLS fingerprint, the m-sections (kind,
 * mid, direction, msid, codecs) and candidates.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an SDP text line by line into its ICE credentials, fingerprint, m-sections and candidates,
 * and throws IllegalArgumentException when the version, media, credentials, fingerprint or a mid
 * is missing. SDP lets ice-ufrag, ice-pwd and fingerprint appear in each m-section, but this
 * parser keeps the first value found at any level for the whole description, and it ignores every
 * other attribute.
 */
final class SdpText {
    static final class Section {
        String kind, mid, direction = "sendrecv", stream, track;
        int port;
        /** Payload type to codec name. */
        final Map<String, String> codecs = new LinkedHashMap<>();

        boolean sends() { return port != 0 && (direction.equals("sendrecv") || direction.equals("sendonly")); }
    }

    String ufrag, pwd, fingerprint;
    final List<Section> sections = new ArrayList<>();
    final List<IceCandidate> candidates = new ArrayList<>();

    static SdpText parse(String text) {
        if (text == null) throw new IllegalArgumentException("SessionDescription is NULL.");
        SdpText sdp = new SdpText();
        Section section = null;
        boolean version = false;
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.equals("v=0")) version = true;
            else if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ");
                if (parts.length < 3) throw new IllegalArgumentException("Invalid SDP line: " + line);
                section = new Section();
                section.kind = parts[0];
                section.port = Integer.parseInt(parts[1]);
                sdp.sections.add(section);
            } else if (line.startsWith("a=ice-ufrag:")) { if (sdp.ufrag == null) sdp.ufrag = line.substring(12); }
            else if (line.startsWith("a=ice-pwd:")) { if (sdp.pwd == null) sdp.pwd = line.substring(10); }
            else if (line.startsWith("a=fingerprint:")) { if (sdp.fingerprint == null) sdp.fingerprint = line.substring(14); }
            else if (section == null) continue;
            else if (line.startsWith("a=mid:")) section.mid = line.substring(6);
            else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) section.direction = line.substring(2);
            else if (line.startsWith("a=msid:")) {
                String[] parts = line.substring(7).split(" ");
                section.stream = parts[0];
                section.track = parts.length > 1 ? parts[1] : parts[0];
            } else if (line.startsWith("a=rtpmap:")) {
                String[] parts = line.substring(9).split(" ");
                section.codecs.put(parts[0], parts[1].split("/")[0]);
            } else if (line.startsWith("a=candidate:"))
                sdp.candidates.add(new IceCandidate(section.mid, sdp.sections.size() - 1, line.substring(2)));
        }
        if (!version || sdp.sections.isEmpty()) throw new IllegalArgumentException("Invalid SDP: no version or media");
        if (sdp.ufrag == null || sdp.pwd == null) throw new IllegalArgumentException("Invalid SDP: missing ICE credentials");
        if (sdp.fingerprint == null) throw new IllegalArgumentException("Called with SDP without DTLS fingerprint.");
        for (Section each : sdp.sections)
            if (each.mid == null) throw new IllegalArgumentException("Invalid SDP: m-section without mid");
        return sdp;
    }

    /** The address and port of a candidate line, or null when it is not one. */
    static String[] address(IceCandidate candidate) {
        String[] tokens = candidate.sdp.split(" ");
        if (tokens.length < 8 || !tokens[0].startsWith("candidate:") || !tokens[6].equals("typ")) return null;
        try {
            Integer.parseInt(tokens[5]);
        } catch (NumberFormatException e) {
            return null;
        }
        String ufrag = null;
        for (int i = 8; i + 1 < tokens.length; i++) if (tokens[i].equals("ufrag")) ufrag = tokens[i + 1];
        return new String[] {tokens[4], tokens[5], ufrag};
    }
}
