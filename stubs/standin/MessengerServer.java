/*
 * Stand-in for the messenger server that StageSession.origin402() names (routes /api/...), which
 * does not exist here: a real in-memory server on 127.0.0.1, over HTTP and the /api/live
 * WebSocket (okhttp's mockwebserver with a Dispatcher). It holds accounts, devices and their
 * 43-character session tokens; each part of the protocol lives in a class of its own (AuthRoutes,
 * ...) that registers its routes here. Every 2xx JSON reply holds "ok": true. A code it would send
 * by e-mail or SMS goes to its log, where a test can read it.
 *
 * Run alone: java standin.MessengerServer [port] — it prints its origin and takes operator
 * commands (such as "approve <e-mail or phone>") on standard input.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessengerServer extends Dispatcher implements AutoCloseable {
    public interface Route { Reply handle(Call call) throws Exception; }

    /** A part that answers operator commands from main's standard input. */
    public interface Operator { String command(String[] words) throws Exception; }

    /** A refusal: status and code in the error body {"ok": false, "code": ...}. */
    public static final class Failure extends RuntimeException {
        final int status; final String code;
        public Failure(int status, String code) { super(code); this.status = status; this.code = code; }
    }

    public static final class Account {
        public final String id = UUID.randomUUID().toString();
        public String email = "", phone = "", name = "", username = "", avatar = "";
        public boolean profileRequired = true;
        /** Per-account data the parts keep (contacts, blocks, settings). */
        public final JSONObject data = new JSONObject();
    }

    public static final class Device {
        public final String id = UUID.randomUUID().toString();
        public final Account account;
        public String token;
        public long expires;
        public final JSONObject data = new JSONObject();
        Device(Account account, String token, long expires) { this.account = account; this.token = token; this.expires = expires; }
    }

    public final class Call {
        public final String method, path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final RecordedRequest request;
        public final byte[] raw;
        private JSONObject body;

        Call(RecordedRequest request) {
            this.request = request;
            method = request.getMethod();
            HttpUrl url = request.getRequestUrl();
            path = url.encodedPath();
            for (String name : url.queryParameterNames()) query.put(name, url.queryParameter(name));
            raw = request.getBody().readByteArray();
        }

        public JSONObject body() {
            if (body == null) {
                try { body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, java.nio.charset.StandardCharsets.UTF_8)); }
                catch (Exception e) { throw new Failure(400, "invalid_json"); }
            }
            return body;
        }

        public String bearer() {
            String header = request.getHeader("Authorization");
            return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
        }

        /** The signed-in device that sent this call; a missing, unknown or expired token is refused with 401. */
        public Device device() {
            Device device = session(bearer());
            if (device == null) throw new Failure(401, "sign_in");
            return device;
        }

        public Account account() { return device().account; }
    }

    public static final class Reply {
        final int status; final JSONObject json; final byte[] bytes; final String type;
        Reply(int status, JSONObject json, byte[] bytes, String type) { this.status = status; this.json = json; this.bytes = bytes; this.type = type; }
    }

    public static Reply ok(JSONObject json) {
        try { return new Reply(200, json.put("ok", true), null, null); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public static Reply ok() { return ok(new JSONObject()); }

    public static Reply bytes(byte[] data, String type) { return new Reply(200, null, data, type); }

    public static Reply status(int status, JSONObject json) { return new Reply(status, json, null, null); }

    static final SecureRandom RANDOM = new SecureRandom();
    static final long SESSION_MS = 30L * 24 * 3600 * 1000;

    private final MockWebServer http = new MockWebServer();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, Route> prefixes = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> parts = new LinkedHashMap<>();
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Device> sessions = new ConcurrentHashMap<>();
    private final Map<String, Set<WebSocket>> live = new ConcurrentHashMap<>();
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    public MessengerServer() {
        http.setDispatcher(this);
        part(new AuthRoutes(this));
        part(new BusinessRoutes(this));
        part(new AccountRoutes(this));
        part(new ComputerRoutes(this));
        part(new MessagingRoutes(this));
        part(new MediaRoutes(this));
        part(new CallRoutes(this));
        part(new LocationRoutes(this));
        part(new GroupRoutes(this));
        part(new OfficialChannelRoutes(this));
    }

    /** Starts on 127.0.0.1 (port 0: a free one) and points the app's origin setting at it. */
    public static MessengerServer start(int port) throws IOException {
        MessengerServer server = new MessengerServer();
        server.http.start(InetAddress.getByName("127.0.0.1"), port);
        System.setProperty("am.iri.next.origin", server.origin());
        return server;
    }

    public String origin() { return "http://127.0.0.1:" + http.getPort(); }

    @Override public void close() throws IOException { http.shutdown(); }

    void part(Object part) { parts.put(part.getClass(), part); }

    @SuppressWarnings("unchecked")
    public <T> T part(Class<T> type) { return (T) parts.get(type); }

    /** Registers an exact route: "GET /api/help". */
    public void on(String methodAndPath, Route route) { routes.put(methodAndPath, route); }

    /** Registers every path that starts with prefix, any method. */
    public void prefix(String prefix, Route route) { prefixes.put(prefix, route); }

    public static String token() {
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    public void say(String line) { log.add(line); System.out.println("[server] " + line); }

    /** A new signed-in device of this account, with its session token. */
    public Device signIn(Account account) {
        Device device = new Device(account, token(), System.currentTimeMillis() + SESSION_MS);
        sessions.put(device.token, device);
        return device;
    }

    /** A new device of this account whose session token was minted by another device (a linked device's session, sealed by the phone that approved it). */
    public Device signIn(Account account, String token, long expires) {
        Device device = new Device(account, token, expires);
        sessions.put(token, device);
        return device;
    }

    public Device session(String token) {
        Device device = token == null ? null : sessions.get(token);
        return device == null || device.expires < System.currentTimeMillis() ? null : device;
    }

    public void revoke(Device device) {
        sessions.remove(device.token);
        for (WebSocket socket : live.getOrDefault(device.id, Set.of())) socket.close(1008, "session_revoked");
    }

    public List<Device> devices(Account account) {
        List<Device> out = new ArrayList<>();
        for (Device device : sessions.values()) if (device.account == account) out.add(device);
        return out;
    }

    /** Sends {"type":"available"} to every live socket of the device. */
    public void wake(Device device) {
        for (WebSocket socket : live.getOrDefault(device.id, Set.of())) socket.send("{\"type\":\"available\"}");
    }

    public void wake(Account account) { for (Device device : devices(account)) wake(device); }

    /** Whether the device has an open /api/live socket. */
    public boolean live(Device device) { return !live.getOrDefault(device.id, Set.of()).isEmpty(); }

    @Override public MockResponse dispatch(RecordedRequest request) {
        if ("/api/live".equals(request.getPath())) return new MockResponse().withWebSocketUpgrade(liveListener());
        Call call = new Call(request);
        Route route = routes.get(call.method + " " + call.path);
        if (route == null) for (Map.Entry<String, Route> p : prefixes.entrySet())
            if (request.getPath().startsWith(p.getKey())) route = p.getValue();
        Reply reply;
        try {
            synchronized (this) {
                reply = route == null ? status(404, new JSONObject().put("ok", false).put("code", "not_found")) : route.handle(call);
            }
        } catch (Failure f) {
            reply = status(f.status, error(f.code));
        } catch (Exception e) {
            say("error in " + call.method + " " + call.path + ": " + e);
            reply = status(500, error("server_error"));
        }
        MockResponse response = new MockResponse().setResponseCode(reply.status);
        if (reply.bytes != null) return response.setHeader("Content-Type", reply.type).setBody(new Buffer().write(reply.bytes));
        return response.setHeader("Content-Type", "application/json; charset=utf-8").setBody(reply.json.toString());
    }

    static JSONObject error(String code) {
        try { return new JSONObject().put("ok", false).put("code", code); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private WebSocketListener liveListener() {
        return new WebSocketListener() {
            private Device device;

            @Override public void onMessage(WebSocket socket, String text) {
                if (device != null) return;
                String token;
                try { token = new JSONObject(text).optString("token"); } catch (Exception e) { token = null; }
                device = session(token);
                if (device == null) { socket.close(1008, "session_revoked"); return; }
                live.computeIfAbsent(device.id, id -> new CopyOnWriteArraySet<>()).add(socket);
                socket.send("{\"type\":\"ready\"}");
            }

            @Override public void onClosing(WebSocket socket, int code, String reason) { forget(socket); socket.close(1000, null); }
            @Override public void onFailure(WebSocket socket, Throwable t, Response response) { forget(socket); }

            private void forget(WebSocket socket) { if (device != null) live.getOrDefault(device.id, Set.of()).remove(socket); }
        };
    }

    /** Hands an operator command to the parts; the first that knows it answers. */
    public String command(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        for (Object part : parts.values())
            if (part instanceof Operator) {
                String answer;
                synchronized (this) { answer = ((Operator) part).command(words); }
                if (answer != null) return answer;
            }
        return "unknown command: " + line;
    }

    public static void main(String[] args) throws Exception {
        MessengerServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("origin " + server.origin());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) if (!line.isBlank()) {
            try {
                System.out.println(server.command(line));
            } catch (Exception failure) {
                System.out.println("command failed: " + line + ": " + failure);
            }
        }
    }

    static JSONArray array(Iterable<?> items) {
        JSONArray out = new JSONArray();
        for (Object item : items) out.put(item);
        return out;
    }
}
