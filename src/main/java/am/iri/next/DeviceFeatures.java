/*
 * Builds a JSON object of device feature flags from a server reply, turning every flag off unless
 * the reply's "ok" is the boolean true. Phones, history and account calls also need "desktop", and
 * routing first insists the core flags are real booleans.
 */
package am.iri.next;

import org.json.JSONObject;

public final class DeviceFeatures {
    private DeviceFeatures() {}

    public static JSONObject disabled() throws Exception {
        return new JSONObject()
                .put("ok", true)
                .put("enabled", false)
                .put("desktop", false)
                .put("phones", false)
                .put("history", false)
                .put("accountCalls", false);
    }

    public static JSONObject read(JSONObject body, boolean desktopAvailable) throws Exception {
        JSONObject result = disabled();
        // Only a Boolean true counts, so a string "true" or a missing key yields the all-off
        // result.
        if (body == null || !Boolean.TRUE.equals(body.opt("ok"))) {
            return result;
        }
        // When desktop is unavailable, "enabled" is assumed; e.g. desktopAvailable false with
        // desktop and phones true in the body gives enabled, desktop and phones all true.
        boolean enabled = !desktopAvailable || Boolean.TRUE.equals(body.opt("enabled"));
        boolean desktop = enabled && Boolean.TRUE.equals(body.opt("desktop"));
        result.put("enabled", enabled && desktop).put("desktop", desktop);
        for (String feature : new String[]{"phones", "history", "accountCalls"}) {
            result.put(feature, desktop && Boolean.TRUE.equals(body.opt(feature)));
        }
        return result;
    }

    public static JSONObject routing(JSONObject body) throws Exception {
        if (body == null || !Boolean.TRUE.equals(body.opt("ok"))) {
            throw new IllegalStateException("Invalid routing eligibility");
        }
        if (!(body.opt("enabled") instanceof Boolean)
                || !(body.opt("desktop") instanceof Boolean)
                || !(body.opt("history") instanceof Boolean)) {
            throw new IllegalStateException("Invalid routing eligibility");
        }
        return read(body, true);
    }
}
