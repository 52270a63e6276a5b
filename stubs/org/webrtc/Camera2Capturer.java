/*
 * Stand-in for org.webrtc.Camera2Capturer of stream-webrtc-android (the WebRTC media engine), whose
 * native library cannot load on a JVM. Plain Java, test class path only: the camera capturer: it
 * opens a camera of the CameraManager's list (the CAMERA permission granted), reports start and
 * stop to its source, and switches to the next camera; no frames.
 */
package org.webrtc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

class Camera2Capturer implements CameraVideoCapturer {
    final Camera2Enumerator enumerator;
    final CameraEventsHandler events;
    String camera;
    Context context;
    CapturerObserver observer;
    SurfaceTextureHelper helper;
    boolean capturing, disposed;
    int width, height, framerate;

    Camera2Capturer(Camera2Enumerator enumerator, String camera, CameraEventsHandler events) {
        this.enumerator = enumerator;
        this.camera = camera;
        this.events = events;
    }

    @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        if (helper == null) throw new RuntimeException("surfaceTextureHelper not set.");
        this.helper = helper;
        this.context = context;
        this.observer = observer;
    }

    @Override public void startCapture(int width, int height, int framerate) {
        if (observer == null || disposed) throw new IllegalStateException("Capturer not initialized");
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        boolean present = Arrays.asList(enumerator.getDeviceNames()).contains(camera);
        boolean allowed = context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (events != null) events.onCameraOpening(camera);
        capturing = present && allowed && !helper.disposed;
        observer.onCapturerStarted(capturing);
        if (!capturing && events != null)
            events.onCameraError(!present ? "Camera " + camera + " does not exist" : "Camera permission missing");
    }

    @Override public void stopCapture() {
        if (!capturing) return;
        capturing = false;
        observer.onCapturerStopped();
        if (events != null) events.onCameraClosed();
    }

    @Override public void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    @Override public void dispose() {
        stopCapture();
        disposed = true;
    }

    @Override public boolean isScreencast() { return false; }

    /** Moves to the next camera of the list, as the engine does; the result comes on another thread. */
    @Override public void switchCamera(CameraSwitchHandler handler) {
        String[] names = enumerator.getDeviceNames();
        PeerConnection.SIGNALING.execute(() -> {
            if (names.length < 2 || !capturing) {
                if (handler != null) handler.onCameraSwitchError(names.length < 2
                        ? "No camera to switch to." : "Camera switch is only possible while capturing");
                return;
            }
            int index = Arrays.asList(names).indexOf(camera);
            synchronized (this) { camera = names[(index + 1) % names.length]; }
            if (handler != null) handler.onCameraSwitchDone(enumerator.isFrontFacing(camera));
        });
    }
}
