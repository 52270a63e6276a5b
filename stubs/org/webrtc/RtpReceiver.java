/*
 * Stand-in for org.webrtc.RtpReceiver of stream-webrtc-android (the WebRTC media engine), whose
 * native library cannot load on a JVM. Plain Java, test class path only: the receiving side of a
 * transceiver, owning the remote track it created.
 */
package org.webrtc;

public class RtpReceiver {
    final String id;
    final MediaStreamTrack track;

    RtpReceiver(String id, MediaStreamTrack track) {
        this.id = id;
        this.track = track;
    }

    public String id() { return id; }

    public MediaStreamTrack track() { return track; }

    void dispose() {
        if (!track.isDisposed()) track.dispose();
    }
}
