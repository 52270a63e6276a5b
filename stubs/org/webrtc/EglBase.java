/*
 * Stand-in for org.webrtc.EglBase of stream-webrtc-android (the WebRTC media engine), whose native
 * library cannot load on a JVM. Plain Java, test class path only: the shared GL context that
 * renderers and capturers name. There is no EGL here: a context is an id and a released flag.
 */
package org.webrtc;

import java.util.concurrent.atomic.AtomicLong;

public interface EglBase {
    interface Context {
        long NO_CONTEXT = 0;
        long getNativeEglContext();
    }

    AtomicLong CONTEXTS = new AtomicLong();

    static EglBase create() {
        long id = CONTEXTS.incrementAndGet();
        return new EglBase() {
            boolean released;
            final Context context = () -> released ? Context.NO_CONTEXT : id;

            @Override public Context getEglBaseContext() { return context; }

            @Override public void release() {
                if (released) throw new RuntimeException("EglBase already released");
                released = true;
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
