/*
 * Stand-in for org.webrtc.IceCandidate of stream-webrtc-android (the WebRTC media engine), whose
 * native library cannot load on a JVM. Plain Java, test class path only: an ICE candidate: its
 * m-section and SDP line ("candidate:... 127.0.0.1 <port> typ host ... ufrag <u>").
 */
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;
    public final String serverUrl;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
        serverUrl = "";
    }

    @Override public String toString() { return sdpMid + ":" + sdpMLineIndex + ":" + sdp + ":" + serverUrl; }
}
