/*
 * Stand-in for org.webrtc.VideoTrack of stream-webrtc-android (the WebRTC media engine), whose
 * native library cannot load on a JVM. Plain Java, test class path only: a video track that keeps
 * the sinks (renderers) bound to it; no frames flow.
 */
package org.webrtc;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class VideoTrack extends MediaStreamTrack {
    final Set<VideoSink> sinks = Collections.newSetFromMap(new IdentityHashMap<>());

    VideoTrack(String id) { super(id, VIDEO_TRACK_KIND); }

    public void addSink(VideoSink sink) {
        if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        check();
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        check();
        sinks.remove(sink);
    }

    @Override public void dispose() {
        sinks.clear();
        super.dispose();
    }
}
