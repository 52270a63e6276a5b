/*
 * Helpers for a JSON sign-in exchange that sends an email, a display name and a one-time code.
 * Request bodies are built by body, responses are read with a size limit by read, checked for
 * status and the ok flag by decode, and a code-request reply is classified by codeState. Each
 * failure is thrown as an IOException whose message is one of the fixed message constants. failure
 * later turns any throwable into one of those constants, so it passes these messages through and
 * maps everything else to NETWORK.
 */
package am.iri.next;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * Holds only static members, and the private constructor below keeps it from being created.
 */
final class NativeAuthProtocol {
    /**
     * Fallback message used by codeState, read, decode and httpError whenever a reply is
     * malformed, too large or has an error code this class does not map.
     */
    static final String INVALID_RESPONSE = "\u0421\u0435\u0440\u0432\u0435\u0440 \u0432\u0435\u0440\u043d\u0443\u043b \u043d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u044b\u0439 \u043e\u0442\u0432\u0435\u0442. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0451 \u0440\u0430\u0437.";
    static final String CODE_INVALID = "\u041a\u043e\u0434 \u043d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u0438\u043b\u0438 \u0438\u0441\u0442\u0451\u043a. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043a\u043e\u0434 \u0438\u043b\u0438 \u0437\u0430\u043f\u0440\u043e\u0441\u0438\u0442\u0435 \u043d\u043e\u0432\u044b\u0439.";
    static final String INVALID = "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u044d\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u043d\u0443\u044e \u043f\u043e\u0447\u0442\u0443 \u0438 \u0432\u0432\u0435\u0434\u0451\u043d\u043d\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435.";
    static final String UNAVAILABLE = "\u0412\u0445\u043e\u0434 \u0432 \u044d\u0442\u043e\u0442 \u0430\u043a\u043a\u0430\u0443\u043d\u0442 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d. \u041e\u0431\u0440\u0430\u0442\u0438\u0442\u0435\u0441\u044c \u043a \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440\u0443.";
    static final String RATE = "\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u043c\u043d\u043e\u0433\u043e \u0437\u0430\u043f\u0440\u043e\u0441\u043e\u0432. \u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435 10 \u043c\u0438\u043d\u0443\u0442 \u0438 \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0451 \u0440\u0430\u0437.";
    static final String CODE_RATE = "\u041a\u043e\u0434 \u0443\u0436\u0435 \u0437\u0430\u043f\u0440\u0430\u0448\u0438\u0432\u0430\u043b\u0438 \u043d\u0435\u0434\u0430\u0432\u043d\u043e. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043f\u043e\u0447\u0442\u0443. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443 \u0447\u0435\u0440\u0435\u0437 \u043c\u0438\u043d\u0443\u0442\u0443; \u043f\u043e\u0441\u043b\u0435 \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u0438\u0445 \u0437\u0430\u043f\u0440\u043e\u0441\u043e\u0432 \u2014 \u0447\u0435\u0440\u0435\u0437 \u0447\u0430\u0441.";
    static final String MAIL = "\u041f\u043e\u0447\u0442\u043e\u0432\u0430\u044f \u0441\u043b\u0443\u0436\u0431\u0430 \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043a\u043e\u0434 \u043f\u043e\u0437\u0436\u0435.";
    static final String NAME = "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0438\u043c\u044f \u0434\u043b\u044f \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438: \u043d\u0435 \u043c\u0435\u043d\u0435\u0435 \u0434\u0432\u0443\u0445 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432.";
    static final String SERVER = "\u0421\u0435\u0440\u0432\u0438\u0441 \u0432\u0445\u043e\u0434\u0430 \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0451 \u0440\u0430\u0437 \u043f\u043e\u0437\u0436\u0435.";
    static final String TIMEOUT = "\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u043e\u0442\u0432\u0435\u0442\u0438\u043b \u0432\u043e\u0432\u0440\u0435\u043c\u044f. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0438 \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0451 \u0440\u0430\u0437.";
    static final String TLS = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u0437\u0430\u0449\u0438\u0449\u0451\u043d\u043d\u043e\u0435 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0434\u0430\u0442\u0443 \u0438 \u0432\u0440\u0435\u043c\u044f \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430 \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443.";
    static final String NETWORK = "\u041d\u0435\u0442 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c iRi. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443.";
    /**
     * Keyed by server error code. httpError checks these keys before looking at the HTTP status,
     * so a matching code gives its message under any status. failure lets any of these values
     * through unchanged.
     */
    static final Map<String, String> PHONE = Map.ofEntries(
            Map.entry("sms_unavailable", "\u0421\u041c\u0421-\u0432\u0445\u043e\u0434 \u043f\u043e\u043a\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435 \u0438\u043b\u0438 \u0432\u043e\u0439\u0434\u0438\u0442\u0435 \u043f\u043e \u043f\u043e\u0447\u0442\u0435."),
            Map.entry("sms_try_later", "\u041b\u0438\u043c\u0438\u0442 \u043e\u0442\u043f\u0440\u0430\u0432\u043e\u043a \u0421\u041c\u0421. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435."),
            Map.entry("phone_country_disabled", "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043a\u043e\u0434 \u0441\u0442\u0440\u0430\u043d\u044b: +7 \u0438\u043b\u0438 +374."),
            Map.entry("invalid_phone", "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043d\u043e\u043c\u0435\u0440 \u0441 + \u0438 \u043a\u043e\u0434\u043e\u043c \u0441\u0442\u0440\u0430\u043d\u044b."),
            Map.entry("phone_link_required", "\u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u043f\u043e \u043f\u043e\u0447\u0442\u0435 \u0438 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435 \u044d\u0442\u043e\u0442 \u043d\u043e\u043c\u0435\u0440 \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0430."),
            Map.entry("phone_in_use", "\u041d\u043e\u043c\u0435\u0440 \u0443\u0436\u0435 \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d \u043a \u0434\u0440\u0443\u0433\u043e\u043c\u0443 \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0443."),
            Map.entry("account_suspended", "\u0414\u043e\u0441\u0442\u0443\u043f \u043a \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0443 \u043f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d. \u041e\u0431\u0440\u0430\u0442\u0438\u0442\u0435\u0441\u044c \u043a \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440\u0443."),
            Map.entry("application_expired", "\u0421\u0440\u043e\u043a \u043e\u0436\u0438\u0434\u0430\u043d\u0438\u044f \u0438\u0441\u0442\u0451\u043a. \u041f\u043e\u043b\u0443\u0447\u0438\u0442\u0435 \u043d\u043e\u0432\u044b\u0439 \u043a\u043e\u0434."));

    /**
     * SENT means the server confirmed the code went out. NEEDS_NAME means the server wants a
     * display name before it sends one.
     */
    enum CodeState { SENT, NEEDS_NAME }

    private NativeAuthProtocol() {}

    /**
     * With code true, the body carries only email, codeValue and a fixed client marker, and
     * displayName and language are ignored. Otherwise it carries email and displayName, plus
     * language unless strictLanguage is set.
     */
    static JSONObject body(String email, String displayName, String language, boolean code, String codeValue,
                           boolean strictLanguage) throws Exception {
        JSONObject body = new JSONObject().put("email", email);
        if (code) return body.put("code", codeValue).put("client", "android");
        body.put("displayName", displayName);
        if (!strictLanguage) body.put("language", language);
        return body;
    }

    /**
     * Only a JSON boolean true counts for ok, needsName and codeSent, so the string "true" is
     * rejected.
     */
    static CodeState codeState(JSONObject body, boolean strict) throws IOException {
        if (!Boolean.TRUE.equals(body.opt("ok"))) throw new IOException(INVALID_RESPONSE);
        if (Boolean.TRUE.equals(body.opt("needsName"))) {
            // A reply that asks for a name and also claims a code was sent or gives an expiry
            // contradicts itself, so it is treated as malformed.
            if (body.has("expiresIn") || Boolean.TRUE.equals(body.opt("codeSent"))) throw new IOException(INVALID_RESPONSE);
            return CodeState.NEEDS_NAME;
        }
        Object expiresIn = body.opt("expiresIn");
        // In strict mode only codeSent decides and expiresIn is ignored. Otherwise codeSent is
        // ignored and expiresIn must be an Integer or Long from 1 to 3600. For example, 600 gives
        // SENT, while 0, 3601, the string "600" or 600.5 all fall through to the throw.
        if (strict ? Boolean.TRUE.equals(body.opt("codeSent"))
                : (expiresIn instanceof Integer || expiresIn instanceof Long)
                && ((Number) expiresIn).longValue() > 0L && ((Number) expiresIn).longValue() <= 3_600L) {
            return CodeState.SENT;
        }
        throw new IOException(INVALID_RESPONSE);
    }

    /**
     * A null stream yields an empty string, which decode then fails to parse. The
     * try-with-resources closes the caller's stream as well.
     */
    static String read(InputStream input) throws IOException {
        if (input == null) return "";
        try (ByteArrayOutputStream output = new ByteArrayOutputStream(); InputStream source = input) {
            byte[] buffer = new byte[4096];
            for (int read; (read = source.read(buffer)) != -1; ) {
                // Responses above 64 KiB are rejected
                if (output.size() + read > 64 * 1024) throw new IOException(INVALID_RESPONSE);
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Parse errors are swallowed and leave body null, so an unparseable error reply can still be
     * mapped by status alone. For example, 429 with a non-JSON body gives RATE, and 200 with
     * {"ok":false} gives INVALID_RESPONSE.
     */
    static JSONObject decode(int code, String raw) throws IOException {
        JSONObject body = null;
        try { body = new JSONObject(raw); } catch (Exception ignored) {}
        // The status is checked before the ok flag so that error replies reach httpError even
        // though they lack ok true.
        if (code < 200 || code >= 300) throw new IOException(httpError(code, body));
        if (body == null || !Boolean.TRUE.equals(body.opt("ok"))) throw new IOException(INVALID_RESPONSE);
        return body;
    }

    /**
     * The code field is used first, and error is used only when code is missing or not a string.
     * Apart from the PHONE codes, each code maps only under its listed status: 422 with
     * invalid_code gives CODE_INVALID, but 400 with invalid_code falls through to
     * INVALID_RESPONSE.
     */
    static String httpError(int status, JSONObject body) {
        String code = scalar(body, "code");
        if (code.isEmpty()) code = scalar(body, "error");
        if (PHONE.containsKey(code)) return PHONE.get(code);
        if ((status == 401 || status == 422) && "invalid_code".equals(code)) return CODE_INVALID;
        if (status == 422 && "invalid_email".equals(code)) return INVALID;
        if (status == 429 && "auth_rate_limited".equals(code)) return RATE;
        if (status == 429 && "auth_code_rate".equals(code)) return CODE_RATE;
        if (status == 503 && "mail_unavailable".equals(code)) return MAIL;
        if (status == 422 && "auth_name_required".equals(code)) return NAME;
        if (status == 422 && "auth_invalid".equals(code)) return INVALID;
        if (status == 422 && "auth_code_invalid".equals(code)) return CODE_INVALID;
        if (status == 403 && "account_unavailable".equals(code)) return UNAVAILABLE;
        // The generic 429 and 5xx fallbacks come after the specific auth_code_rate and
        // mail_unavailable checks. For example, 503 with mail_unavailable gives MAIL, while 503
        // with any other code gives SERVER.
        if (status == 429) return RATE;
        if (status >= 500) return SERVER;
        return INVALID_RESPONSE;
    }

    /**
     * Numbers, nested objects, JSON null and a missing body all become the empty string, and that
     * string matches no code above.
     */
    private static String scalar(JSONObject body, String key) {
        Object value = body == null ? null : body.opt(key);
        return value instanceof String text ? text : "";
    }

    /**
     * Transport causes win over messages, so an IOException wrapping an SSLException gives TLS
     * whatever its own message. A null error skips the loop and gives NETWORK.
     */
    static String failure(Throwable error) {
        // Walks the cause chain, at most 8 levels deep
        Throwable cause = error;
        for (int depth = 0; cause != null && depth < 8; depth++, cause = cause.getCause()) {
            if (cause instanceof SSLException || cause instanceof CertificateException) return TLS;
            if (cause instanceof SocketTimeoutException) return TIMEOUT;
        }
        String message = error == null ? null : error.getMessage();
        if (message == null) return NETWORK;
        // Only messages that this class itself throws pass through. TLS and TIMEOUT are not in the
        // set, so a plain exception carrying either text, or any foreign message, becomes NETWORK.
        return PHONE.containsValue(message) ? message
                : Set.of(INVALID_RESPONSE, RATE, CODE_RATE, MAIL, NAME, INVALID, UNAVAILABLE, CODE_INVALID, SERVER).contains(message)
                ? message : NETWORK;
    }
}
