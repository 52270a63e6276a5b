/*
 * Keeps the signed-in session and sends the app's HTTP requests with it. The session token is
 * sealed with an AES-GCM key that is created once in the Android keystore under ALIAS, and it is
 * stored in the "next-signal-session" preferences. The cached account id and any phone-link
 * descriptor are sealed with that token as associated data, so they open only with the same token.
 * phonePost sends a fixed set of auth routes, and apiRaw sends an allow-list of API routes through
 * the shared OkHttp client. Both refuse redirects, cap the response size and hand the body to
 * NativeAuthProtocol. Deletions queued by queueDeletion are carried out by finishDeletions, which
 * save and saveLinked run before they write a new session.
 */
package am.iri.next;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class StageSession {
    static final String ORIGIN = "https://messenger.example";
    static final String ALIAS = "am.iri.next.session.v2";
    /**
     * Volatile, so a reset by resetEmulatorFixture is seen by every thread that calls origin402.
     * It starts from the system property of that name, and null means requests go to ORIGIN.
     */
    private static volatile String emulatorOrigin402 = System.getProperty("am.iri.next.origin");
    /**
     * Shared by application and apiRaw. The client does not follow redirects, so a 3xx comes back
     * as a plain status for the caller to reject. Retry on connection failure is off, so a POST is
     * not silently resent. The call timeout caps the whole exchange at 25 seconds.
     */
    static final OkHttpClient API_CLIENT = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(25, TimeUnit.SECONDS).build();

    static String origin402() {
        // Reads the volatile field once, so the null check and the return use the same value.
        String emulatorOrigin = emulatorOrigin402;
        return emulatorOrigin == null ? ORIGIN : emulatorOrigin;
    }

    static synchronized void useEmulatorFixture(
            Context context,
            int port
    ) throws Exception {
        if (!(Build.FINGERPRINT.contains("generic") || Build.MODEL.contains("sdk_gphone"))) {
            throw new SecurityException("Clean preview emulator required");
        }
        throw new SecurityException("Clean preview emulator required");
    }

    /**
     * Refuses to reset while present reports a stored session. After the reset, every request goes
     * to ORIGIN.
     */
    static synchronized void resetEmulatorFixture(Context context) {
        if (present(context)) throw new SecurityException(
                "Clear fixture session first"
        );
        emulatorOrigin402 = null;
    }

    static JSONObject post(String route, JSONObject payload) throws Exception {
        // Same as phonePost with no bearer token, for the routes used before sign-in.
        return phonePost(route, payload, null);
    }

    static JSONObject phonePost(String route, JSONObject payload,
                                String sessionToken) throws Exception {
        // The route must be one of these six auth paths. Any other route fails before a connection
        // is opened.
        if (!java.util.Arrays.asList("/api/auth/request-code", "/api/auth/verify-code",
                "/api/auth/phone/request", "/api/auth/phone/verify",
                "/api/auth/phone/claim", "/api/auth/application/claim").contains(route))
            throw new IOException("Unknown auth route");
        HttpURLConnection connection =
                (HttpURLConnection) new URL(origin402() + route).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Origin", origin402());
        connection.setDoOutput(true);
        // A token, when given, must pass valid, or an IOException with no message is thrown before
        // anything is sent.
        if (sessionToken != null) {
            if (!valid(sessionToken)) throw new IOException();
            connection.setRequestProperty("Authorization", "Bearer " + sessionToken);
        }
        try {
            try (var output = connection.getOutputStream()) {
                output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode is called only after the output stream is closed, so the server has
            // the whole JSON body.
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) throw new IOException("Redirect rejected");
            // For 4xx and 5xx the error stream holds the server's reply, so decode still gets the
            // error payload along with its status. A null stream becomes "Missing response".
            InputStream source = status >= 400 ? connection.getErrorStream()
                    : connection.getInputStream();
            if (source == null) throw new IOException("Missing response");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (source) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    // The check runs before each write, so the body never holds more than 65536
                    // bytes. For example, with 65000 bytes held, a read of 600 throws instead of
                    // being appended.
                    if (body.size() + read > 65536)
                        throw new IOException("Oversized response");
                    body.write(buffer, 0, read);
                }
            }
            return NativeAuthProtocol.decode(
                    status,
                    body.toString("UTF-8")
            );
        } finally {
            // Runs on success and on every exception, so the connection is released either way.
            connection.disconnect();
        }
    }

    /**
     * Sends a GET, since no body is set, with the bearer token. Only status 200 with a body is
     * accepted. Any other status throws a plain IOException with no code, unlike apiRaw, which
     * throws AuthFailure.
     */
    static JSONObject application(String sessionToken) throws Exception {
        if (!valid(sessionToken)) throw new IOException();
        Request request = new Request.Builder().url(origin402() + "/api/auth/application")
                .header("Authorization", "Bearer " + sessionToken).build();
        try (Response response = API_CLIENT.newCall(request).execute()) {
            if (response.code() != 200 || response.body() == null) throw new IOException();
            try (InputStream source = response.body().byteStream();
                 ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read; while ((read = source.read(buffer)) != -1) {
                    // Same 65536-byte cap as phonePost, checked before each write.
                    if (body.size() + read > 65536) throw new IOException();
                    body.write(buffer, 0, read);
                }
                return NativeAuthProtocol.decode(response.code(), body.toString("UTF-8"));
            }
        }
    }

    static String friendly(Exception cause) {
        return NativeAuthProtocol.failure(cause);
    }

    /**
     * Accepts exactly 43 characters drawn from letters, digits, underscore and hyphen. A 42- or
     * 44-character token fails, as does one with '+' or '/'. Null fails without calling matches.
     */
    static boolean valid(String token) {
        return token != null && token.matches("[A-Za-z0-9_-]{43}");
    }

    static void queueDeletion(Context context, String owner) throws Exception {
        // Throws IllegalArgumentException for text that is not a UUID, before anything is stored.
        UUID.fromString(owner);
        // Copied into a new HashSet because the set returned by getStringSet must not be modified
        // in place. Adding an owner who is already queued leaves the set unchanged.
        java.util.Set<String> owners = new java.util.HashSet<>(context.getSharedPreferences(
                "account-deletion", Context.MODE_PRIVATE).getStringSet("owners", java.util.Collections.emptySet()));
        owners.add(owner);
        // commit writes synchronously. A false result becomes an IOException, so the caller knows
        // the owner was not queued.
        if (!context.getSharedPreferences("account-deletion", Context.MODE_PRIVATE).edit()
                .putStringSet("owners", owners).commit()) throw new IOException();
    }

    /**
     * For each queued owner, collects directory names: the owner itself, owner-link for each link
     * indexed under the owner, matching names found in signal-v1 and media-v1, and matching
     * keystore aliases. It then deletes each name's two file trees, its keystore entry and, for
     * linked names, the link's state. An owner leaves the queue only when every step succeeded.
     * Any exception is swallowed and the owner stays queued, so the next call retries it.
     */
    static void finishDeletions(Context context) {
        java.util.Set<String> owners = new java.util.HashSet<>(context.getSharedPreferences("account-deletion", Context.MODE_PRIVATE)
                .getStringSet("owners", java.util.Collections.emptySet()));
        for (String owner : new java.util.HashSet<>(owners)) try {
            // A malformed queued entry throws here. The catch below keeps it in the set.
            UUID.fromString(owner);
            java.util.Set<String> directories = new java.util.HashSet<>();
            directories.add(owner);
            for (String link : context.getSharedPreferences(
                    "phone-link-owners402",
                    Context.MODE_PRIVATE
            ).getStringSet(owner, java.util.Collections.emptySet())) {
                // Only lowercase, hyphenated UUID text is accepted as a link id. Other entries are
                // skipped.
                if (link.matches(
                        "[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}"
                )) directories.add(owner + "-" + link);
            }
            for (String root : new String[] {"signal-v1", "media-v1"}) {
                var children = new File(context.getNoBackupFilesDir(), root)
                        .listFiles();
                if (children != null) for (var child : children) {
                    String name = child.getName();
                    // 73 characters is a 36-character owner UUID, a hyphen and a 36-character link
                    // UUID. substring(37) is then the link part, which must match the UUID
                    // pattern.
                    if (name.startsWith(owner + "-")
                            && name.length() == 73
                            && name.substring(37).matches(
                            "[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}"
                    )) directories.add(name);
                }
            }
            var keys = KeyStore.getInstance("AndroidKeyStore");
            keys.load(null);
            var aliases = keys.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Keystore entries for owner-link names use this prefix. The suffix after it must
                // be a UUID to be collected, which also finds keys whose files or index entries
                // are already gone.
                String prefix = "am.iri.next.signal.v1." + owner + "-";
                if (alias.startsWith(prefix) && alias.substring(
                        prefix.length()
                ).matches(
                        "[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}"
                )) directories.add(owner + "-" + alias.substring(
                        prefix.length()
                ));
            }
            // The set holds each name once, however many of the three sources found it.
            for (String directory : directories) {
                // removeTree returns quietly for paths that do not exist, so names found only in
                // the keystore or the index get past these calls.
                removeTree(new File(context.getNoBackupFilesDir(), "signal-v1/" + directory));
                removeTree(new File(context.getNoBackupFilesDir(), "media-v1/" + directory));
                keys.deleteEntry("am.iri.next.signal.v1." + directory);
                // Every name other than the owner has the form owner-link, so substring(37) yields
                // the link id used by the link's own identity and progress state.
                if (!directory.equals(owner)) {
                    String link = directory.substring(37);
                    PhoneLinkIdentity.remove(context, link);
                    if (!context.getSharedPreferences(
                            "phone-link-progress402",
                            Context.MODE_PRIVATE
                    ).edit().remove(link).commit()) throw new IOException();
                }
            }
            // The owner's link index is dropped only after every directory is handled, so a
            // failure above leaves the links findable on the retry.
            if (!context.getSharedPreferences(
                    "phone-link-owners402",
                    Context.MODE_PRIVATE
            ).edit().remove(owner).commit()) throw new IOException();
            // The only place an owner leaves the queue.
            owners.remove(owner);
        } catch (Exception ignored) {}
        // Writes back whatever is still queued, which holds the owners that failed. The commit
        // result is not checked.
        context.getSharedPreferences("account-deletion", Context.MODE_PRIVATE).edit()
                .putStringSet("owners", owners).commit();
    }

    /**
     * Deletes depth-first: children go before their directory, since File.delete fails on a
     * non-empty directory. A missing path returns at once. A directory whose listing fails, or any
     * failed delete, throws.
     */
    private static void removeTree(File file) throws IOException {
        if (!file.exists()) return;
        if (file.isDirectory()) {
            var children = file.listFiles();
            if (children == null) throw new IOException();
            for (var child : children) removeTree(child);
        }
        if (!file.delete()) throw new IOException();
    }

    static synchronized void save(Context context, String token) throws Exception {
        // The token is checked before any state changes, so an invalid token leaves the old
        // session and the deletion queue as they were.
        if (!valid(token)) throw new IOException("Wrong session realm");
        // A signed-out account's data goes before the new session opens a store, as at the start.
        finishDeletions(context);
        context.getSharedPreferences("push", Context.MODE_PRIVATE)
                .edit().remove("contacts").commit();
        var keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // A null key means no key exists under ALIAS yet. It is generated once for GCM without
        // padding and then reused by every later save, load and seal.
        var key = (SecretKey) keyStore.getKey(ALIAS, null);
        if (key == null) {
            var generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            key = generator.generateKey();
        }
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher picks a fresh one, which getIV returns. The stored form
        // is "base64(IV).base64(ciphertext with tag)", and load splits it on the dot. The Base64
        // alphabet has no dot, so the split always gives exactly two parts.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        String encrypted = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "."
                + Base64.encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP);
        // The old account and phoneLink402 values are removed in the same commit, because both
        // were sealed with the previous token as associated data and could not be opened with the
        // new one.
        if (!context.getSharedPreferences("next-signal-session", Context.MODE_PRIVATE)
                .edit().putString("encrypted", encrypted).remove("account").remove("phoneLink402").commit())
            throw new IOException("Session persistence failed");
    }

    /**
     * Uses the same format as save. A non-null binding becomes associated data. A value sealed
     * with a null binding has no associated data, which is how load reads the token.
     */
    static String seal(SecretKey key, String value, String binding) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        if (binding != null) cipher.updateAAD(binding.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "." +
                Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    static String open402(SecretKey key, String value, String binding) throws Exception {
        // Anything other than exactly one dot rejects the value before the key is used.
        String[] parts = value.split("\\.");
        if (parts.length != 2) throw new IOException("Invalid linked session");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128,
                Base64.decode(parts[0], Base64.NO_WRAP)));
        // The binding must equal the one given to seal. A different binding makes doFinal fail
        // GCM tag verification.
        cipher.updateAAD(binding.getBytes(StandardCharsets.UTF_8));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
    }

    static synchronized void saveLinked(
            Context context,
            JSONObject claim
    ) throws Exception {
        // Calls the server's feature list first. The claim is refused unless its "phones" flag is
        // true.
        if (!new PhoneLinkHttp().features().getBoolean("phones"))
            throw new IOException("Phone linking unavailable");
        String token = claim.getString("token");
        String userId = claim.getString("userId");
        String linkId = claim.getString("linkId");
        String sourceDevice = claim.getString("sourceDevice");
        // getString throws on a missing field, and these parses throw on text that is not a UUID,
        // all before any state is written.
        UUID.fromString(userId);
        UUID.fromString(linkId);
        UUID.fromString(sourceDevice);
        // The expiry is in milliseconds since the epoch, like currentTimeMillis. A claim whose
        // expiry equals the current time is already rejected.
        if (!valid(token)
                || claim.getLong("expires") <= System.currentTimeMillis()) {
            throw new IOException("Invalid linked session");
        }
        // Before the link is indexed under its user, so a queued user's deletion leaves it alone.
        finishDeletions(context);
        var keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        var key = (SecretKey) keyStore.getKey(ALIAS, null);
        if (key == null) {
            var generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore"
            );
            generator.init(new KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT
                            | KeyProperties.PURPOSE_DECRYPT
            )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_NONE
                    ).build());
            key = generator.generateKey();
        }
        // The descriptor keeps the claim's expiry, so linked can refuse the session once that time
        // passes.
        JSONObject descriptor = new JSONObject()
                .put("userId", userId)
                .put("linkId", linkId)
                .put("sourceDevice", sourceDevice)
                .put("expires", claim.getLong("expires"));
        // The link is added to the user's index before the session is written, so a later deletion
        // of userId collects this link's directories and keys through the index.
        var owners = new java.util.HashSet<>(context.getSharedPreferences(
                "phone-link-owners402",
                Context.MODE_PRIVATE
        ).getStringSet(userId, java.util.Collections.emptySet()));
        owners.add(linkId);
        if (!context.getSharedPreferences(
                "phone-link-owners402",
                Context.MODE_PRIVATE
        ).edit().putStringSet(userId, owners).commit()) {
            throw new IOException("Linked account index failed");
        }
        if (!context.getSharedPreferences(
                "next-signal-session",
                Context.MODE_PRIVATE
        ).edit()
                .putString("encrypted", seal(key, token, null))
                .putString("account", seal(key, userId, token))
                .putString(
                        "phoneLink402",
                        seal(key, descriptor.toString(), "phone-link-v1:" + token)
                ).commit()) throw new IOException(
                "Session persistence failed"
        );
        context.getSharedPreferences("push", Context.MODE_PRIVATE)
                .edit().remove("contacts").commit();
    }

    /**
     * Returns null when no descriptor is stored. Otherwise the descriptor is opened with the
     * current token, so it fails if the token has changed. Its ids must be UUIDs, and an expired
     * descriptor throws rather than returning null.
     */
    static JSONObject linked(Context context) throws Exception {
        String encrypted = context.getSharedPreferences(
                "next-signal-session",
                Context.MODE_PRIVATE
        ).getString("phoneLink402", null);
        if (encrypted == null) return null;
        String token = load(context);
        var keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        var key = (SecretKey) keyStore.getKey(ALIAS, null);
        if (key == null) throw new IOException("Session key unavailable");
        JSONObject descriptor = new JSONObject(open402(
                key,
                encrypted,
                "phone-link-v1:" + token
        ));
        for (String field : new String[] {"userId", "linkId", "sourceDevice"}) {
            UUID.fromString(descriptor.getString(field));
        }
        if (descriptor.getLong("expires")
                <= System.currentTimeMillis()) {
            throw new IOException("Linked session expired");
        }
        return descriptor;
    }

    /**
     * Without a link, the owner is the account id. With a link, the account must equal the
     * descriptor's userId, and the owner becomes accountId-linkId. For example, account A with
     * link L gives "A-L", the same owner-link form that finishDeletions collects.
     */
    static String storageOwner(
            Context context,
            String accountId
    ) throws Exception {
        JSONObject descriptor = linked(context);
        if (descriptor == null) return accountId;
        if (!accountId.equals(descriptor.getString("userId")))
            throw new IOException("Linked account mismatch");
        return accountId + "-" + descriptor.getString("linkId");
    }

    /**
     * Carries the HTTP status and the protocol code from a failed apiRaw call. api reports the
     * status to Technical.
     */
    static final class AuthFailure extends IOException {
        final int status;
        final String code;

        AuthFailure(int status, String code) {
            this.status = status;
            this.code = code;
        }
    }

    /**
     * An exact-match list used by apiRaw's allow-list. Query strings never match here.
     */
    static boolean computerRoute(String route) {
        return java.util.Arrays.asList(
                "/api/calls/device",
                "/api/calls/targets",
                "/api/computers/inspect",
                "/api/computers/disconnect",
                "/api/computers/approve",
                "/api/computers/list",
                "/api/computers/revoke",
                "/api/computers/capabilities",
                "/api/computers/directory",
                "/api/computers/inbox",
                "/api/computers/read",
                "/api/computers/receipts",
                "/api/computers/send",
                "/api/computers/history/start",
                "/api/computers/history/upload",
                "/api/computers/history/read",
                "/api/computers/history/pending",
                "/api/computers/history/acknowledge",
                "/api/computers/history/finish",
                "/api/computers/history/cancel",
                "/api/computers/accounting/pending",
                "/api/computers/accounting/reply"
        ).contains(route);
    }

    static JSONObject linkEligibility(
            Context context
    ) throws Exception {
        return eligibility(context, false);
    }

    static JSONObject routingEligibility(
            Context context
    ) throws Exception {
        return eligibility(context, true);
    }

    /**
     * Fetches the capabilities with the current token. A 404 is treated as all features disabled,
     * and any other AuthFailure propagates. The token is reloaded afterward: if it changed during
     * the call, the result is refused, so the answer never mixes two sessions.
     */
    private static JSONObject eligibility(
            Context context,
            boolean routing
    ) throws Exception {
        String token = load(context);
        JSONObject capabilities;
        try {
            capabilities = api(
                    context,
                    "/api/computers/capabilities",
                    null,
                    token
            );
        } catch (AuthFailure failure) {
            if (failure.status != 404) throw failure;
            capabilities = DeviceFeatures.disabled();
        }
        if (!token.equals(load(context))) {
            throw new IOException("Session changed");
        }
        return routing
                ? DeviceFeatures.routing(capabilities)
                : DeviceFeatures.read(capabilities, true);
    }

    /**
     * Joins the stored token and descriptor strings, with "" for either one that is missing.
     * Neither value can contain a newline, so two markers are equal only when both stored strings
     * are equal.
     */
    static String marker402(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "next-signal-session",
                Context.MODE_PRIVATE
        );
        return preferences.getString("encrypted", "")
                + "\n"
                + preferences.getString("phoneLink402", "");
    }

    /**
     * Passes SessionRevocation a port over this session's storage. token loads the current token,
     * clear wipes the session preferences and the push contacts, and linked reports whether a
     * descriptor is stored.
     */
    static synchronized boolean rejectLinked(
            Context context,
            String inspected
    ) throws Exception {
        var preferences = context.getSharedPreferences(
                "next-signal-session",
                Context.MODE_PRIVATE
        );
        return SessionRevocation.clearCurrent(
                inspected,
                new SessionRevocation.Port() {
                    public String token() throws Exception {
                        return load(context);
                    }

                    public void clear() throws Exception {
                        // clear removes every key in "next-signal-session", including "encrypted",
                        // so present returns false afterward.
                        if (!preferences.edit().clear().commit()) {
                            throw new IOException(
                                    "Session persistence failed"
                            );
                        }
                        context.getSharedPreferences(
                                "push",
                                Context.MODE_PRIVATE
                        ).edit().remove("contacts").commit();
                    }

                    public boolean linked() {
                        return preferences.contains("phoneLink402");
                    }
                }
        );
    }

    /**
     * Reverses save: split, fetch the keystore key, then decrypt with no associated data. A
     * missing value means no session. A tampered value fails the GCM tag check in doFinal. The
     * decrypted token must still pass valid.
     */
    static String load(Context context) throws Exception {
        String encrypted = context.getSharedPreferences("next-signal-session",
                Context.MODE_PRIVATE).getString("encrypted", null);
        if (encrypted == null) throw new IOException("Sign in required");
        String[] parts = encrypted.split("\\.");
        if (parts.length != 2) throw new IOException("Invalid saved session");
        var keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        var key = (SecretKey) keyStore.getKey(ALIAS, null);
        if (key == null) throw new IOException("Session key unavailable");
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128,
                Base64.decode(parts[0], Base64.NO_WRAP)));
        String session = new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
        if (!valid(session)) throw new IOException("Invalid saved session");
        return session;
    }

    static synchronized void saveAccount(Context context, String account, String expectedSession) throws Exception {
        // The account must be a UUID. It is saved only if the stored session still equals
        // expectedSession, so an account is never written against a session that was replaced in
        // the meantime.
        UUID.fromString(account);
        String session = load(context);
        if (!session.equals(expectedSession)) throw new IOException("Session changed");
        var keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        var key = (SecretKey) keyStore.getKey(ALIAS, null);
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The session token is the associated data, so this value opens only while the same token
        // is stored.
        cipher.updateAAD(session.getBytes(StandardCharsets.UTF_8));
        String encrypted = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "." +
                Base64.encodeToString(cipher.doFinal(account.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        if (!context.getSharedPreferences("next-signal-session", Context.MODE_PRIVATE)
                .edit().putString("account", encrypted).commit()) throw new IOException("Account persistence failed");
    }

    /**
     * Returns null when no account is cached. Otherwise the account is opened with the current
     * token as associated data, so a value cached under another token fails in doFinal. The result
     * must parse as a UUID.
     */
    static String savedAccount(Context context) throws Exception {
        String encrypted = context.getSharedPreferences("next-signal-session", Context.MODE_PRIVATE)
                .getString("account", null);
        if (encrypted == null) return null;
        String session = load(context);
        String[] parts = encrypted.split("\\.");
        if (parts.length != 2) throw new IOException("Invalid account cache");
        var keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        var key = (SecretKey) keyStore.getKey(ALIAS, null);
        if (key == null) throw new IOException("Session key unavailable");
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        cipher.updateAAD(session.getBytes(StandardCharsets.UTF_8));
        String account = new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        UUID.fromString(account);
        return account;
    }

    static JSONObject api(Context context, String route, JSONObject payload) throws Exception {
        // Loads the stored token, so this overload throws when no session is saved.
        return api(context, route, payload, load(context));
    }

    /**
     * Times the call with elapsedRealtime, which keeps counting through deep sleep and is not
     * changed by wall-clock adjustments. Technical gets status 0 on success, the HTTP status on an
     * AuthFailure and -1 on any other failure. The same exception is then rethrown.
     */
    static JSONObject api(Context context, String route, JSONObject payload,
                          String sessionToken) throws Exception {
        long started = android.os.SystemClock.elapsedRealtime();
        try {
            JSONObject response = apiRaw(context, route, payload, sessionToken);
            Technical.request(
                    context, route, payload, 0,
                    android.os.SystemClock.elapsedRealtime() - started);
            return response;
        } catch (Exception failure) {
            Technical.request(
                    context, route, payload,
                    failure instanceof AuthFailure ? ((AuthFailure) failure).status : -1,
                    android.os.SystemClock.elapsedRealtime() - started);
            throw failure;
        }
    }

    static JSONObject apiRaw(Context context, String route, JSONObject payload,
                                String originalSession) throws Exception {
        // The token the request was sent with is kept, so a rejection clears only that session.
        String session = originalSession;
        if (!valid(session)) throw new IOException("Sign in required");
        // String.matches must cover the whole route. "/api/profile" passes, but "/api/profile/x"
        // does not unless one of the listed prefixes or computerRoute admits it. Query strings are
        // allowed only through the prefixes that end in "?name=".
        if (!route.matches("/api/(typing|technical|diagnostics|account/phone/request|account/phone/verify|location/status|location/consent|location/stop|location/update|groups/notices|groups/notices/ack|app-version|push/badge|account/request-action|account/confirm-action|staff/access|appearance|help|help/reply|phones|phones/find|profile|contacts|blocks|calls/history|calls|calls/rooms|calls/rooms/change|calls/rooms/event|calls/config|calls/start|calls/event|calls/register|push/register|push/status|groups|groups/change|groups/send|auth/me|auth/renew|devices|devices/relink-challenge|devices/relink|prekeys/claim|messages|messages/ack|messages/read|receipts|media/(begin|put|status|finish|get|cancel))")
                && !route.equals("/api/official-channel")
                && !route.equals("/api/official-channel/publish")
                && !route.startsWith("/api/official-channel?before=")
                && !computerRoute(route)
                && !route.startsWith("/api/group-archive/")
                && !route.startsWith("/api/business/v1/")
                && !route.startsWith("/api/location/map?groupId=")
                && !route.startsWith("/api/calls/rooms?call=")
                && !route.startsWith("/api/help/thread?id=")
                && !route.startsWith("/api/users/find?email="))
            throw new IOException("Unknown route");
        var request = new Request.Builder().url(origin402() + route)
                .header("Authorization", "Bearer " + session)
                .header("Origin", origin402())
                .header("Accept", "application/json");
        // A null payload sends a GET. Otherwise the JSON is posted as UTF-8.
        if (payload != null) {
            request.post(RequestBody.create(payload.toString(),
                    MediaType.get("application/json; charset=utf-8")));
        }
        try (Response response = API_CLIENT.newCall(request.build()).execute()) {
            int status = response.code();
            if (status >= 300 && status < 400) throw new IOException("Redirect rejected");
            if (response.body() == null) throw new IOException("Missing response");
            var body = new ByteArrayOutputStream();
            try (var source = response.body().byteStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    // The inbox can be large, so the cap here is 18,000,000 bytes, checked before
                    // each write as in phonePost.
                    if (body.size() + read > 18_000_000) throw new IOException("Oversized inbox");
                    body.write(buffer, 0, read);
                }
            }
            if (status < 200 || status >= 300) {
                // Phone-number routes return their error to NativeAuthProtocol, like the auth
                // routes in phonePost, rather than as an AuthFailure.
                if (route.startsWith("/api/account/phone/")) {
                    return NativeAuthProtocol.decode(
                            status,
                            body.toString("UTF-8")
                    );
                }
                // Stays "request_failed" when the error body is not JSON or has no usable code.
                String code = "request_failed";
                try {
                    code = ProtocolFailure.code(
                            new JSONObject(body.toString("UTF-8")),
                            "request_failed"
                    );
                } catch (Exception ignored) {}
                // When the status and code mark the session as rejected, rejectLinked runs with
                // the token that was sent. The AuthFailure is thrown afterward in every case.
                if (SessionRevocation.rejected(status, code)) {
                    rejectLinked(
                            context,
                            originalSession
                    );
                }
                throw new AuthFailure(status, code);
            }
            return NativeAuthProtocol.decode(status, body.toString("UTF-8"));
        }
    }

    /**
     * Checks only that the key exists, without decrypting. A stored value that load would reject
     * still counts as present.
     */
    static boolean present(Context context) {
        return context.getSharedPreferences("next-signal-session", Context.MODE_PRIVATE)
                .contains("encrypted");
    }
}
