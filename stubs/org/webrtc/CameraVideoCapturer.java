/*
 * Stand-in for org.webrtc.CameraVideoCapturer of stream-webrtc-android (the WebRTC media engine),
 * whose native library cannot load on a JVM. Plain Java, test class path only: a camera capturer
 * that can switch between the device's cameras.
 */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String errorDescription);
    }

    interface CameraEventsHandler {
        void onCameraError(String errorDescription);
        void onCameraOpening(String cameraName);
        void onCameraClosed();
    }

    void switchCamera(CameraSwitchHandler handler);
}
