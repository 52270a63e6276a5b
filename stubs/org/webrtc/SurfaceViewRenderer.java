/*
 * Stand-in for org.webrtc.SurfaceViewRenderer of stream-webrtc-android (the WebRTC media engine),
 * whose native library cannot load on a JVM. Plain Java, test class path only: the video view: a
 * SurfaceView that binds to tracks as a sink and keeps its GL context, scaling and mirroring. No
 * frames arrive, so nothing is drawn.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    EglBase.Context eglContext;
    RendererCommon.RendererEvents events;
    RendererCommon.ScalingType scaling = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    boolean mirror;

    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (eglContext != null) throw new IllegalStateException("Already initialized");
        eglContext = sharedContext;
        events = rendererEvents;
    }

    public void release() {
        eglContext = null;
        events = null;
    }

    public void setMirror(boolean mirror) { this.mirror = mirror; }

    public void setScalingType(RendererCommon.ScalingType scalingType) { scaling = scalingType; }
}
