/*
 * Stand-in for org.webrtc.CameraEnumerator of stream-webrtc-android (the WebRTC media engine),
 * whose native library cannot load on a JVM. Plain Java, test class path only: the list of the
 * device's cameras.
 */
package org.webrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();
    boolean isFrontFacing(String deviceName);
    boolean isBackFacing(String deviceName);
    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
