/*
 * Stand-in for the messenger server's sign-in and session routes: e-mail and SMS codes (the code
 * that would go by mail or SMS goes to the server's log and stays readable through lastCode),
 * accounts and their sessions, sign-ups that wait for the operator's approval, the profile,
 * phone linking for a signed-in account, support threads, the small per-device settings the
 * app reports (diagnostics, app version, push token, appearance, device features), and the data
 * pushes to devices away from /api/live (through Firebase's stand-in) with their arrival receipts.
 *
 * Operator commands (main's standard input): "approval on|off", "applications",
 * "approve <e-mail or phone>", "reject <e-mail or phone>", "answer <thread id> <text>",
 * "resend <seconds>", "theme <e-mail or phone> <theme JSON>".
 * Run with -Dstandin.approval=true to make new accounts wait for approval from the start.
 */
package standin;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AuthRoutes implements MessengerServer.Operator {
    static final long EMAIL_CODE_MS = 600_000L, SMS_CODE_MS = 300_000L, RESEND_MS = 60_000L, HOUR_MS = 3_600_000L;
    static final long APPLICATION_MS = 7L * 24 * 3_600_000L;
    /** Code requests per identity and hour, and wrong tries before a code is dropped. */
    static final int REQUESTS_PER_HOUR = 5, TRIES = 5;
    static final String WAITING = "Ожидает ответа", ANSWERED = "Есть ответ";

    /** A code sent to an e-mail address or phone; account is set when it confirms a phone for that account. */
    static final class Code {
        String identity, value, challenge, displayName = "";
        MessengerServer.Account account;
        long expires;
        int tries;
    }

    /** A sign-up waiting for approval; account is set once approved. */
    static final class Application {
        String token, method, identity, displayName, status = "pending";
        long expires;
        MessengerServer.Account account;
    }

    private final MessengerServer server;
    private boolean approval = Boolean.getBoolean("standin.approval");
    /** How long a new code for the same e-mail or phone waits (the retryAfter the server answers). */
    private long resendMs = RESEND_MS;
    /** What the server offers linked devices (GET /api/devices/features, /api/computers/capabilities). */
    public boolean desktop = true, phones = true, history = true, accountCalls = true;
    private final Map<String, Code> emailCodes = new HashMap<>(), challenges = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, List<Long>> requests = new HashMap<>();
    private final Map<String, Application> applications = new LinkedHashMap<>();
    private final Map<String, JSONObject> threads = new LinkedHashMap<>();
    /** Request ids already handled (account:id), with what they made: idempotent posts. */
    private final Map<String, String> handled = new HashMap<>();
    /** Diagnostic events per account id, by event id. */
    public final Map<String, Map<String, JSONObject>> diagnostics = new HashMap<>();
    /** Push arrival receipts (POST /api/push/received). */
    public final List<JSONObject> arrivals = new ArrayList<>();
    /** Receipt proofs of the pushes sent and not yet confirmed: proof → {device, event}. */
    private final Map<String, JSONObject> proofs = new HashMap<>();

    AuthRoutes(MessengerServer server) {
        this.server = server;
        server.on("POST /api/auth/request-code", this::requestEmail);
        server.on("POST /api/auth/verify-code", this::verifyEmail);
        server.on("POST /api/auth/phone/request", this::requestPhone);
        server.on("POST /api/auth/phone/verify", this::verifyPhone);
        server.on("POST /api/auth/phone/claim", this::claim);
        server.on("POST /api/auth/application/claim", this::claim);
        server.on("GET /api/auth/application", this::application);
        server.on("GET /api/auth/me", this::me);
        server.on("POST /api/auth/renew", this::renew);
        server.on("GET /api/profile", call -> MessengerServer.ok(new JSONObject().put("user", user(call.account()))));
        server.on("POST /api/profile", this::saveProfile);
        server.on("POST /api/account/phone/request", this::requestLink);
        server.on("POST /api/account/phone/verify", this::verifyLink);
        server.on("GET /api/help", this::threads);
        server.on("POST /api/help", this::newThread);
        server.on("GET /api/help/thread", this::thread);
        server.on("POST /api/help/reply", this::reply);
        server.on("POST /api/diagnostics", this::diagnostics);
        server.on("GET /api/appearance", call -> MessengerServer.ok(new JSONObject()
                .put("theme", call.account().data.optJSONObject("theme") == null ? new JSONObject() : call.account().data.getJSONObject("theme"))));
        server.on("POST /api/app-version", this::appVersion);
        server.on("POST /api/push/register", this::registerPush);
        server.on("POST /api/push/received", this::received);
        server.on("GET /api/devices/features", call -> MessengerServer.ok(features()));
        server.on("GET /api/computers/capabilities", call -> { call.device(); return MessengerServer.ok(features().put("enabled", desktop)); });
    }

    // ----- what a test or the operator uses -----

    /** The last code sent to this e-mail address or phone number, or null. */
    public String lastCode(String emailOrPhone) { synchronized (server) { return lastCodes.get(emailOrPhone); } }

    /** Whether new accounts wait for the operator's approval. */
    public void requireApproval(boolean on) { synchronized (server) { approval = on; } }

    /** The wait between two codes for the same e-mail or phone, in seconds. */
    public void resendAfter(int seconds) { synchronized (server) { resendMs = seconds * 1000L; } }

    /** The appearance (GET /api/appearance) of the account of this e-mail or phone: accent, outgoing, background, wallpaper, appIcon. */
    public String theme(String identity, JSONObject theme) {
        synchronized (server) {
            MessengerServer.Account account = find(identity.startsWith("+") ? "phone" : "email", identity);
            if (account == null) return "no account " + identity;
            try { account.data.put("theme", theme); } catch (Exception e) { throw new IllegalStateException(e); }
            return "theme of " + identity + " set";
        }
    }

    /** Approves the newest waiting application of this e-mail or phone: its account is made. */
    public String approve(String identity) {
        synchronized (server) {
            Application application = waiting(identity);
            if (application == null) return "no application for " + identity;
            application.account = create(application.method, application.identity, application.displayName);
            application.status = "approved";
            server.say("application of " + identity + " approved");
            return "approved " + identity;
        }
    }

    public String reject(String identity) {
        synchronized (server) {
            Application application = waiting(identity);
            if (application == null) return "no application for " + identity;
            application.status = "rejected";
            server.say("application of " + identity + " rejected");
            return "rejected " + identity;
        }
    }

    /** A staff post in a support thread. */
    public String answer(String thread, String text) throws Exception {
        synchronized (server) {
            JSONObject item = threads.get(thread);
            if (item == null || text.isBlank()) return "no thread " + thread;
            item.getJSONArray("posts").put(post(1, text.trim()));
            item.put("status", ANSWERED).put("updated", System.currentTimeMillis());
            return "answered " + thread;
        }
    }

    @Override public String command(String[] words) throws Exception {
        switch (words[0]) {
            case "approval":
                if (words.length != 2 || !List.of("on", "off").contains(words[1])) return "approval on|off";
                requireApproval(words[1].equals("on"));
                return "approval " + words[1];
            case "applications": {
                StringBuilder out = new StringBuilder();
                for (Application application : applications.values())
                    out.append(application.method).append(' ').append(application.identity).append(' ').append(application.status).append('\n');
                return out.length() == 0 ? "no applications" : out.toString().trim();
            }
            case "approve": return words.length == 2 ? approve(words[1]) : "approve <e-mail or phone>";
            case "reject": return words.length == 2 ? reject(words[1]) : "reject <e-mail or phone>";
            case "resend":
                if (words.length != 2 || !words[1].matches("[0-9]{1,4}")) return "resend <seconds>";
                resendAfter(Integer.parseInt(words[1]));
                return "resend after " + words[1] + " s";
            case "theme":
                if (words.length < 3) return "theme <e-mail or phone> <theme JSON>";
                return theme(words[1], new JSONObject(String.join(" ", java.util.Arrays.copyOfRange(words, 2, words.length))));
            case "answer":
                if (words.length < 3) return "answer <thread id> <text>";
                return answer(words[1], String.join(" ", java.util.Arrays.copyOfRange(words, 2, words.length)));
            default: return null;
        }
    }

    // ----- codes -----

    private MessengerServer.Reply requestEmail(MessengerServer.Call call) throws Exception {
        JSONObject body = call.body();
        String email = body.optString("email").trim().toLowerCase(Locale.ROOT), name = body.optString("displayName").trim();
        if (email.length() > 254 || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new MessengerServer.Failure(422, "invalid_email");
        // The older screen names a new account when it asks for the code; onboarding names it later.
        if (find("email", email) == null && !body.optBoolean("onboarding")) {
            if (name.isEmpty()) return MessengerServer.ok(new JSONObject().put("needsName", true));
            if (name.length() < 2 || name.length() > 80) throw new MessengerServer.Failure(422, "auth_name_required");
        }
        limit(email, "auth_code_rate", "auth_rate_limited");
        Code code = issue(email, null, EMAIL_CODE_MS);
        code.displayName = name;
        emailCodes.put(email, code);
        server.say("e-mail to " + email + ": code " + code.value);
        return MessengerServer.ok(new JSONObject().put("codeSent", true).put("expiresIn", EMAIL_CODE_MS / 1000).put("retryAfter", resendMs / 1000));
    }

    private MessengerServer.Reply verifyEmail(MessengerServer.Call call) throws Exception {
        JSONObject body = call.body();
        String email = body.optString("email").trim().toLowerCase(Locale.ROOT);
        Code code = check(emailCodes, email, body.optString("code"));
        return enter("email", email, code.displayName);
    }

    private MessengerServer.Reply requestPhone(MessengerServer.Call call) throws Exception {
        String phone = phone(call.body());
        limit(phone, "sms_try_later", "sms_try_later");
        Code code = issue(phone, null, SMS_CODE_MS);
        server.say("SMS to " + phone + ": code " + code.value);
        return MessengerServer.ok(new JSONObject().put("challengeId", code.challenge).put("retryAfter", resendMs / 1000).put("expiresIn", SMS_CODE_MS / 1000));
    }

    private MessengerServer.Reply verifyPhone(MessengerServer.Call call) throws Exception {
        JSONObject body = call.body();
        Code found = challenges.get(body.optString("challengeId"));
        if (found == null || found.account != null) throw new MessengerServer.Failure(422, "invalid_code");
        Code code = check(challenges, found.challenge, body.optString("code"));
        return enter("phone", code.identity, "");
    }

    /** The normalised phone number of a request; only +7 and +374 numbers get codes. */
    private static String phone(JSONObject body) {
        String phone = body.optString("phone").replaceAll("[ ().-]", "");
        if (!phone.matches("\\+[1-9][0-9]{7,14}")) throw new MessengerServer.Failure(422, "invalid_phone");
        if (!phone.startsWith("+7") && !phone.startsWith("+374")) throw new MessengerServer.Failure(422, "phone_country_disabled");
        return phone;
    }

    /** One code a minute per identity, and REQUESTS_PER_HOUR an hour. */
    private void limit(String identity, String soon, String hourly) {
        long now = System.currentTimeMillis();
        List<Long> times = requests.computeIfAbsent(identity, key -> new ArrayList<>());
        times.removeIf(time -> time < now - HOUR_MS);
        if (!times.isEmpty() && now - times.get(times.size() - 1) < resendMs) throw new MessengerServer.Failure(429, soon);
        if (times.size() >= REQUESTS_PER_HOUR) throw new MessengerServer.Failure(429, hourly);
        times.add(now);
    }

    /** A new six-digit code; it replaces any earlier phone challenge for the same number and purpose. */
    private Code issue(String identity, MessengerServer.Account account, long lifetime) {
        Code code = new Code();
        code.identity = identity;
        code.account = account;
        code.value = String.format(Locale.ROOT, "%06d", MessengerServer.RANDOM.nextInt(1_000_000));
        code.expires = System.currentTimeMillis() + lifetime;
        code.challenge = UUID.randomUUID().toString();
        if (identity.startsWith("+")) {
            challenges.values().removeIf(old -> old.identity.equals(identity) && old.account == account);
            challenges.put(code.challenge, code);
        }
        lastCodes.put(identity, code.value);
        return code;
    }

    /** The code under key if value matches; a wrong value counts a try, and TRIES wrong ones drop the code. */
    private static Code check(Map<String, Code> codes, String key, String value) {
        Code code = codes.get(key);
        if (code == null || code.expires < System.currentTimeMillis()) {
            codes.remove(key);
            throw new MessengerServer.Failure(422, "invalid_code");
        }
        if (!code.value.equals(value)) {
            if (++code.tries >= TRIES) codes.remove(key);
            throw new MessengerServer.Failure(422, "invalid_code");
        }
        codes.remove(key);
        return code;
    }

    // ----- accounts and applications -----

    /** A confirmed e-mail or phone: the account's new session, or, for a new account while approval is on, its application. */
    private MessengerServer.Reply enter(String method, String identity, String displayName) throws Exception {
        MessengerServer.Account account = find(method, identity);
        if (account == null) {
            Application application = null;
            for (Application item : applications.values())
                if (item.method.equals(method) && item.identity.equals(identity) && item.expires > System.currentTimeMillis()) application = item;
            if (application == null && approval) {
                application = new Application();
                application.token = MessengerServer.token();
                application.method = method;
                application.identity = identity;
                application.displayName = displayName;
                application.expires = System.currentTimeMillis() + APPLICATION_MS;
                applications.put(application.token, application);
                server.say("application of " + identity + " waits for approval");
            }
            if (application != null && !application.status.equals("approved"))
                return MessengerServer.ok(new JSONObject().put("pending", true).put("applicationToken", application.token)
                        .put("applicationStatus", application.status));
            account = application != null ? application.account : create(method, identity, displayName);
            if (application != null) applications.remove(application.token);
        }
        return session(account);
    }

    private MessengerServer.Reply session(MessengerServer.Account account) throws Exception {
        MessengerServer.Device device = server.signIn(account);
        server.say("signed in " + label(account) + " on device " + device.id);
        return MessengerServer.ok(new JSONObject().put("token", device.token).put("profileRequired", account.profileRequired));
    }

    /** POST /api/auth/phone/claim and /api/auth/application/claim, with the application token as bearer. */
    private MessengerServer.Reply claim(MessengerServer.Call call) throws Exception {
        Application application = current(call);
        if (!application.status.equals("approved"))
            return MessengerServer.ok(new JSONObject().put("pending", true).put("applicationStatus", application.status));
        applications.remove(application.token);
        return session(application.account);
    }

    private MessengerServer.Reply application(MessengerServer.Call call) throws Exception {
        return MessengerServer.ok(new JSONObject().put("status", current(call).status));
    }

    private Application current(MessengerServer.Call call) {
        Application application = applications.get(String.valueOf(call.bearer()));
        if (application == null || application.expires < System.currentTimeMillis()) {
            if (application != null) applications.remove(application.token);
            throw new MessengerServer.Failure(410, "application_expired");
        }
        return application;
    }

    private Application waiting(String identity) {
        Application found = null;
        for (Application application : applications.values())
            if (application.identity.equals(identity) && application.status.equals("pending")) found = application;
        return found;
    }

    private MessengerServer.Account find(String method, String identity) {
        for (MessengerServer.Account account : server.accounts.values())
            if ((method.equals("email") ? account.email : account.phone).equals(identity)) return account;
        return null;
    }

    private MessengerServer.Account create(String method, String identity, String displayName) {
        MessengerServer.Account account = new MessengerServer.Account();
        if (method.equals("email")) account.email = identity; else account.phone = identity;
        account.name = displayName == null ? "" : displayName;
        account.profileRequired = account.name.isEmpty();
        // The automatic nick: "user" and six digits, free among the accounts.
        do account.username = String.format(Locale.ROOT, "user%06d", MessengerServer.RANDOM.nextInt(1_000_000));
        while (taken(account.username, account));
        server.accounts.put(account.id, account);
        server.say("new account " + label(account) + " " + account.id);
        return account;
    }

    private boolean taken(String username, MessengerServer.Account except) {
        for (MessengerServer.Account account : server.accounts.values())
            if (account != except && account.username.equals(username)) return true;
        return false;
    }

    private static String label(MessengerServer.Account account) { return account.email.isEmpty() ? account.phone : account.email; }

    // ----- session and profile -----

    private MessengerServer.Reply me(MessengerServer.Call call) throws Exception {
        MessengerServer.Device device = call.device();
        return MessengerServer.ok(new JSONObject().put("userId", device.account.id).put("deviceId", device.id)
                .put("expires", device.expires).put("user", user(device.account)));
    }

    /** Sliding expiry: the same token lives SESSION_MS from now. */
    private MessengerServer.Reply renew(MessengerServer.Call call) throws Exception {
        MessengerServer.Device device = call.device();
        device.expires = System.currentTimeMillis() + MessengerServer.SESSION_MS;
        return MessengerServer.ok(new JSONObject().put("expires", device.expires));
    }

    private static JSONObject user(MessengerServer.Account account) throws Exception {
        return new JSONObject().put("id", account.id).put("name", account.name).put("username", account.username)
                .put("avatar", account.avatar).put("email", account.email).put("phone", account.phone)
                .put("profileRequired", account.profileRequired);
    }

    /** {name (1..80), username (empty: keep the current one), avatar (Base64 JPEG up to 9000 bytes, or "")}. */
    private MessengerServer.Reply saveProfile(MessengerServer.Call call) throws Exception {
        MessengerServer.Account account = call.account();
        JSONObject body = call.body();
        String name = body.optString("name").trim(), username = body.optString("username").trim().toLowerCase(Locale.ROOT);
        String avatar = body.optString("avatar");
        if (name.isEmpty() || name.length() > 80) throw new MessengerServer.Failure(422, "invalid_name");
        if (!username.isEmpty() && !username.matches("[a-z0-9_.]{3,32}")) throw new MessengerServer.Failure(422, "invalid_username");
        if (!username.isEmpty() && taken(username, account)) throw new MessengerServer.Failure(409, "username_taken");
        if (!avatar.isEmpty()) {
            byte[] image;
            try { image = Base64.getDecoder().decode(avatar); } catch (IllegalArgumentException e) { throw new MessengerServer.Failure(422, "invalid_avatar"); }
            if (image.length == 0 || image.length > 9000) throw new MessengerServer.Failure(422, "invalid_avatar");
        }
        account.name = name;
        if (!username.isEmpty()) account.username = username;
        account.avatar = avatar;
        account.profileRequired = false;
        return MessengerServer.ok(new JSONObject().put("user", user(account)));
    }

    /** Confirms a phone number for the signed-in account; a number of another account is refused. */
    private MessengerServer.Reply requestLink(MessengerServer.Call call) throws Exception {
        MessengerServer.Account account = call.account();
        String phone = phone(call.body());
        MessengerServer.Account owner = find("phone", phone);
        if (owner != null && owner != account) throw new MessengerServer.Failure(409, "phone_in_use");
        limit(account.id + ":" + phone, "sms_try_later", "sms_try_later");
        Code code = issue(phone, account, SMS_CODE_MS);
        server.say("SMS to " + phone + ": code " + code.value);
        return MessengerServer.ok(new JSONObject().put("challengeId", code.challenge).put("retryAfter", resendMs / 1000).put("expiresIn", SMS_CODE_MS / 1000));
    }

    private MessengerServer.Reply verifyLink(MessengerServer.Call call) throws Exception {
        MessengerServer.Account account = call.account();
        JSONObject body = call.body();
        Code found = challenges.get(body.optString("challengeId"));
        if (found == null || found.account != account) throw new MessengerServer.Failure(422, "invalid_code");
        Code code = check(challenges, found.challenge, body.optString("code"));
        MessengerServer.Account owner = find("phone", code.identity);
        if (owner != null && owner != account) throw new MessengerServer.Failure(409, "phone_in_use");
        account.phone = code.identity;
        server.say("phone " + code.identity + " confirmed for " + account.id);
        return MessengerServer.ok(new JSONObject().put("phone", account.phone));
    }

    // ----- support -----

    private MessengerServer.Reply threads(MessengerServer.Call call) throws Exception {
        MessengerServer.Account account = call.account();
        List<JSONObject> own = new ArrayList<>();
        for (JSONObject thread : threads.values()) if (thread.getString("account").equals(account.id)) own.add(thread);
        own.sort((left, right) -> Long.compare(right.optLong("updated"), left.optLong("updated")));
        JSONArray out = new JSONArray();
        for (JSONObject thread : own) out.put(summary(thread));
        return MessengerServer.ok(new JSONObject().put("threads", out));
    }

    /** {id: request id, subject (1..160), body (1..4000)}; a repeated request id gives the same thread. */
    private MessengerServer.Reply newThread(MessengerServer.Call call) throws Exception {
        MessengerServer.Account account = call.account();
        JSONObject body = call.body();
        String request = body.optString("id"), subject = body.optString("subject").trim(), text = body.optString("body").trim();
        if (request.isEmpty() || subject.isEmpty() || subject.length() > 160 || text.isEmpty() || text.length() > 4000)
            throw new MessengerServer.Failure(422, "invalid_help");
        String done = handled.get(account.id + ":" + request);
        if (done != null) return MessengerServer.ok(new JSONObject().put("id", done));
        long now = System.currentTimeMillis();
        JSONObject thread = new JSONObject().put("id", UUID.randomUUID().toString()).put("account", account.id).put("subject", subject)
                .put("status", WAITING).put("updated", now).put("posts", new JSONArray().put(post(0, text)));
        threads.put(thread.getString("id"), thread);
        handled.put(account.id + ":" + request, thread.getString("id"));
        server.say("support thread " + thread.getString("id") + " from " + label(account) + ": " + subject);
        return MessengerServer.ok(new JSONObject().put("id", thread.getString("id")));
    }

    private MessengerServer.Reply thread(MessengerServer.Call call) throws Exception {
        JSONObject thread = own(call.account(), call.query.get("id"));
        return MessengerServer.ok(new JSONObject().put("thread", summary(thread)).put("posts", thread.getJSONArray("posts")));
    }

    /** {id: request id, thread, body (1..4000)}; a repeated request id is not posted twice. */
    private MessengerServer.Reply reply(MessengerServer.Call call) throws Exception {
        MessengerServer.Account account = call.account();
        JSONObject body = call.body();
        JSONObject thread = own(account, body.optString("thread"));
        String request = body.optString("id"), text = body.optString("body").trim();
        if (request.isEmpty() || text.isEmpty() || text.length() > 4000) throw new MessengerServer.Failure(422, "invalid_help");
        if (handled.putIfAbsent(account.id + ":" + request, thread.getString("id")) == null) {
            thread.getJSONArray("posts").put(post(0, text));
            thread.put("status", WAITING).put("updated", System.currentTimeMillis());
        }
        return MessengerServer.ok();
    }

    private JSONObject own(MessengerServer.Account account, String id) {
        JSONObject thread = id == null ? null : threads.get(id);
        if (thread == null || !thread.optString("account").equals(account.id)) throw new MessengerServer.Failure(404, "not_found");
        return thread;
    }

    private static JSONObject summary(JSONObject thread) throws Exception {
        return new JSONObject().put("id", thread.getString("id")).put("subject", thread.getString("subject")).put("status", thread.getString("status"));
    }

    private static JSONObject post(int staff, String text) throws Exception {
        return new JSONObject().put("staff", staff).put("created", System.currentTimeMillis()).put("body", text);
    }

    // ----- device reports -----

    /** {platform, build, events[≤50]}: kept per account, each event once by its id. */
    private MessengerServer.Reply diagnostics(MessengerServer.Call call) throws Exception {
        MessengerServer.Account account = call.account();
        JSONArray events = call.body().optJSONArray("events");
        if (events == null || events.length() > 50) throw new MessengerServer.Failure(422, "invalid_diagnostics");
        Map<String, JSONObject> stored = diagnostics.computeIfAbsent(account.id, key -> new LinkedHashMap<>());
        int added = 0;
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event == null || event.optString("id").isEmpty()) continue;
            if (stored.putIfAbsent(event.getString("id"), event.put("build", call.body().optString("build"))) == null) added++;
        }
        return MessengerServer.ok(new JSONObject().put("stored", added));
    }

    private MessengerServer.Reply appVersion(MessengerServer.Call call) throws Exception {
        MessengerServer.Device device = call.device();
        JSONObject body = call.body();
        device.data.put("appVersion", new JSONObject().put("platform", body.optString("platform"))
                .put("version", body.optString("version")).put("build", body.optString("build")));
        return MessengerServer.ok();
    }

    /**
     * {provider:"fcm", environment, token} keeps the device's push token; {enabled:false} drops it.
     * Pushes go out through Firebase's stand-in, so providerConfigured is true.
     */
    private MessengerServer.Reply registerPush(MessengerServer.Call call) throws Exception {
        MessengerServer.Device device = call.device();
        JSONObject body = call.body();
        boolean registered = false;
        if (body.has("enabled") && !body.optBoolean("enabled")) device.data.remove("push");
        else {
            String token = body.optString("token");
            if (!"fcm".equals(body.optString("provider")) || token.isEmpty() || token.length() > 4096)
                throw new MessengerServer.Failure(422, "invalid_push_token");
            device.data.put("push", new JSONObject().put("provider", "fcm").put("environment", body.optString("environment")).put("token", token));
            registered = true;
        }
        return MessengerServer.ok(new JSONObject().put("registered", registered).put("providerConfigured", true));
    }

    /**
     * A data push to the device, when it has a push token and no open /api/live socket: data
     * (string values) with the device and a receipt proof that /api/push/received takes once.
     */
    void push(MessengerServer.Device device, JSONObject data) throws Exception {
        JSONObject push = device.data.optJSONObject("push");
        if (push == null || server.live(device)) return;
        String proof = MessengerServer.token();
        proofs.put(proof, new JSONObject().put("device", device.id).put("event", data.optString("iri_event")));
        Map<String, String> message = new HashMap<>();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            message.put(key, data.getString(key));
        }
        message.put("iri_receipt_device", device.id);
        message.put("iri_receipt_proof", proof);
        FirebaseMessaging.send(push.getString("token"), message);
        server.say("push to device " + device.id);
    }

    /** A device confirms that a push arrived: {device, proof}; a proof not sent to that device is refused. */
    private MessengerServer.Reply received(MessengerServer.Call call) throws Exception {
        JSONObject body = call.body();
        String device = body.optString("device"), proof = body.optString("proof");
        if (!device.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}") || proof.isEmpty() || proof.length() > 4096)
            throw new MessengerServer.Failure(422, "invalid_receipt");
        JSONObject sent = proofs.get(proof);
        if (sent == null || !sent.getString("device").equals(device)) throw new MessengerServer.Failure(403, "invalid_receipt");
        proofs.remove(proof);
        arrivals.add(new JSONObject().put("device", device).put("proof", proof).put("event", sent.getString("event"))
                .put("at", System.currentTimeMillis()));
        return MessengerServer.ok();
    }

    private JSONObject features() throws Exception {
        return new JSONObject().put("desktop", desktop).put("phones", phones).put("history", history).put("accountCalls", accountCalls);
    }
}
