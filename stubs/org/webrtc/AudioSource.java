/*
 * Stand-in for org.webrtc.AudioSource of stream-webrtc-android (the WebRTC media engine), whose
 * native library cannot load on a JVM. Plain Java, test class path only: the microphone source;
 * nothing is recorded.
 */
package org.webrtc;

public class AudioSource extends MediaSource {
    AudioSource() { }
}
