/*
 * Stand-in for org.webrtc.AudioTrack of stream-webrtc-android (the WebRTC media engine), whose
 * native library cannot load on a JVM. Plain Java, test class path only: an audio track; no sound
 * is captured or played.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id, AUDIO_TRACK_KIND); }
}
