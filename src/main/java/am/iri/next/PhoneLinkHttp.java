/*
 * Sends JSON requests to the device-features endpoint and the two computer-pairing routes, and
 * returns the parsed JSON reply. features and post both run through execute, which stores the call
 * in running so cancel on another thread can abort it. Redirects are refused, replies are capped
 * at 32 KiB, and any status outside 2xx becomes a Failure carrying that status and the body's
 * code.
 */
package am.iri.next;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class PhoneLinkHttp {
    /**
     * The message is the code, and status lets callers such as features branch on the HTTP status.
     */
    static final class Failure extends IOException {
        final int status; final String code;
        Failure(int status, String code) { super(code); this.status = status; this.code = code; }
    }

    /**
     * With redirects and retries off, each request is sent once to exactly one URL; the 15 s call
     * timeout bounds the whole exchange even while a slow body keeps trickling in.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS).callTimeout(15, TimeUnit.SECONDS).build();
    /**
     * Volatile so cancel sees the latest call; only one call is held, so if two executes overlap,
     * cancel reaches only the one started last.
     */
    private volatile Call running;

    JSONObject features() throws Exception {
        Request request = new Request.Builder().url(StageSession.origin402() + "/api/devices/features")
                .header("Origin", StageSession.origin402()).header("Accept", "application/json").build();
        // A 404 gives the disabled feature set instead of an error; every other failure
        // propagates.
        try { return DeviceFeatures.read(execute(request), false); } catch (Failure failure) {
            if (failure.status == 404) return DeviceFeatures.disabled();
            throw failure;
        }
    }

    JSONObject post(String route, JSONObject body) throws Exception {
        // Only these two names are allowed, so route can never build any other path under
        // /api/computers/.
        if (!route.equals("request") && !route.equals("claim")) throw new IllegalArgumentException("invalid_pairing_route");
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // The limit counts UTF-8 bytes, not characters: 1,000 Cyrillic letters already take 2,000
        // bytes. It is checked before any network use.
        if (bytes.length > 2048) throw new IOException("invalid_pairing_request");
        return execute(new Request.Builder().url(StageSession.origin402() + "/api/computers/" + route)
                .header("Origin", StageSession.origin402()).header("Accept", "application/json")
                .post(RequestBody.create(bytes, MediaType.get("application/json; charset=utf-8"))).build());
    }

    private JSONObject execute(Request request) throws Exception {
        Call call = client.newCall(request);
        running = call;
        try (Response response = call.execute()) {
            // Redirects are not followed, so a 3xx reaches this check and is refused rather than
            // turned into a Failure.
            if (response.code() >= 300 && response.code() < 400)
                throw new IOException("pairing_redirect_rejected");
            if (response.body() == null) throw new IOException("pairing_empty_response");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream body = response.body().byteStream()) {
                byte[] part = new byte[4096]; int count;
                while ((count = body.read(part)) != -1) {
                    // The check runs before the write, so the buffer never exceeds 32,768 bytes:
                    // with 30,000 bytes held and 4,096 more read, 34,096 throws.
                    if (bytes.size() + count > 32 * 1024) throw new IOException("pairing_response_too_large");
                    bytes.write(part, 0, count);
                }
            }
            // Parsed before the status check so an error body can supply its code; a non-JSON
            // error body is read as empty so the status still yields a Failure.
            JSONObject json;
            try { json = new JSONObject(bytes.toString("UTF-8")); } catch (JSONException parse) {
                // For a 2xx reply, unparseable JSON is an error in itself and propagates.
                if (response.code() >= 200 && response.code() < 300) throw parse;
                json = new JSONObject();
            }
            if (response.code() < 200 || response.code() >= 300)
                throw new Failure(response.code(), ProtocolFailure.code(json, "pairing_failed"));
            return json;
        } finally { if (running == call) running = null; }
    }

    /**
     * running is read once into a local, so a finally block clearing it at the same moment cannot
     * cause a null dereference.
     */
    void cancel() { Call active = running; if (active != null) active.cancel(); }
}
