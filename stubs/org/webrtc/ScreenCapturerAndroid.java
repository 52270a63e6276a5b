/*
 * Stand-in for org.webrtc.ScreenCapturerAndroid of stream-webrtc-android (the WebRTC media engine),
 * whose native library cannot load on a JVM. Plain Java, test class path only: the screen capturer
 * over a MediaProjection grant: it reports start and stop to its source and keeps the asked format;
 * no frames.
 */
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid implements VideoCapturer {
    final Intent permission;
    final MediaProjection.Callback callback;
    CapturerObserver observer;
    SurfaceTextureHelper helper;
    boolean capturing, disposed;
    int width, height, framerate;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        permission = mediaProjectionPermissionResultData;
        callback = mediaProjectionCallback;
    }

    @Override public synchronized void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        if (disposed) throw new RuntimeException("capturer is disposed.");
        if (observer == null) throw new RuntimeException("capturerObserver not set.");
        if (helper == null) throw new RuntimeException("surfaceTextureHelper not set.");
        this.helper = helper;
        this.observer = observer;
    }

    @Override public synchronized void startCapture(int width, int height, int framerate) {
        if (disposed) throw new RuntimeException("capturer is disposed.");
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        capturing = true;
        observer.onCapturerStarted(true);
    }

    @Override public synchronized void stopCapture() {
        if (!capturing) return;
        capturing = false;
        observer.onCapturerStopped();
    }

    @Override public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        if (disposed) throw new RuntimeException("capturer is disposed.");
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    @Override public synchronized void dispose() { disposed = true; }

    @Override public boolean isScreencast() { return true; }
}
