/*
 * Stand-in for org.webrtc.MediaConstraints of stream-webrtc-android (the WebRTC media engine),
 * whose native library cannot load on a JVM. Plain Java, test class path only: the key-value
 * constraints passed to offers, answers and sources.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key, value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() { return key; }

        public String getValue() { return value; }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    /** Whether key is set to "true" in either list. */
    boolean wants(String key) {
        for (List<KeyValuePair> list : List.of(mandatory, optional))
            for (KeyValuePair pair : list)
                if (pair.getKey().equals(key)) return "true".equalsIgnoreCase(pair.getValue());
        return false;
    }
}
