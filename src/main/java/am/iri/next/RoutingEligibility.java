/*
 * Decides whether routing is enabled and caches the answer for a minute. A device with an
 * implemented profile skips the eligibility query; otherwise the server must report both enabled
 * and desktop as true. Any candidate must then register and get back ok true with protocol 1, or
 * refresh throws and leaves the cached result unchanged.
 */
package am.iri.next;

import org.json.JSONObject;

final class RoutingEligibility {
    interface Port {
        JSONObject eligibility() throws Exception;
        JSONObject register() throws Exception;
    }

    private long checked = -1;
    private boolean enabled;

    synchronized boolean refresh(boolean implementedProfile, long now, Port port) throws Exception {
        // A previous result is reused for one minute.
        if (checked >= 0 && now >= checked && now - checked < 60_000) return enabled;
        boolean candidate = implementedProfile;
        if (!candidate) {
            JSONObject eligibility = port.eligibility();
            // get throws on a missing key, and only a real Boolean true counts, so the string
            // "true" does not.
            candidate = Boolean.TRUE.equals(eligibility.get("enabled"))
                    && Boolean.TRUE.equals(eligibility.get("desktop"));
        }
        if (candidate) {
            JSONObject capabilities = port.register();
            if (!Boolean.TRUE.equals(capabilities.opt("ok"))
                    || !(capabilities.opt("protocol") instanceof Number)
                    || capabilities.getDouble("protocol") != 1) {
                throw new IllegalStateException("Invalid routing capability");
            }
        }
        // This is reached only after registration succeeded, so a throw keeps both the old value
        // and its timestamp.
        enabled = candidate;
        checked = now;
        return enabled;
    }

    static boolean preserveFanout(boolean ambiguous, boolean unsealedRequired,
            boolean visibleFallback, boolean sealedConfirmed) {
        // Fanout is preserved only when no sealed route is confirmed and at least one reason
        // applies; a confirmed sealed route together with an unsealed or visible one is a
        // conflict.
        if (sealedConfirmed && (unsealedRequired || visibleFallback)) {
            throw new IllegalStateException("Conflicting durable message routes");
        }
        return !sealedConfirmed
                && (ambiguous || unsealedRequired || visibleFallback);
    }
}
