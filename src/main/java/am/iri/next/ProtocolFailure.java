package am.iri.next;

import org.json.JSONObject;

/** Reads the machine error code from a server error body. */
final class ProtocolFailure {
    private ProtocolFailure() {}

    /**
     * "code" wins over "error", as in NativeAuthProtocol.httpError. Only a non-empty string
     * counts; anything else gives fallback, so the result is never null.
     */
    static String code(JSONObject body, String fallback) {
        for (String key : new String[] {"code", "error"}) {
            Object value = body == null ? null : body.opt(key);
            if (value instanceof String text && !text.isEmpty()) return text;
        }
        return fallback;
    }
}
