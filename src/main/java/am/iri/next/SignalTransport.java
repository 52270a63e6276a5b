/*
 * Wraps one signed-in account's encrypted SignalStore and its server session. The constructor
 * resolves the account and device, opens or joins the store shared by every transport of the same
 * owner, and registers device keys when the store has none for this device. Local records are JSON
 * objects under string keys; write and removeApp go through the store monitor and journal the
 * prior value while an accountingAtomic block is open. Outgoing 1:1 messages move from a queued
 * intent, through seal (encrypted once and cached in the outbox), to /api/messages and an
 * accepted: record. receive pulls queue pages, stores and acknowledges them, then applies receipts
 * and linked read events, while views such as snapshot, peers and forwardPeers are rebuilt from
 * one records() pass. Each transport must be closed, and the last close for an owner closes the
 * shared store.
 */
package am.iri.next;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.SessionBuilder;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.kem.KEMKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyType;
import org.signal.libsignal.protocol.kem.KEMPublicKey;
import org.signal.libsignal.protocol.message.CiphertextMessage;
import org.signal.libsignal.protocol.message.PreKeySignalMessage;
import org.signal.libsignal.protocol.message.SignalMessage;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyBundle;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;

/**
 * The signed-in account's encrypted store (SignalStore under StageSession.storageOwner) and
 * every exchange with the server: device keys, end-to-end 1:1 packets, receipts, contacts, call
 * history, plus the local records the screens keep in the store's JSON bucket.
 */
final class SignalTransport implements AutoCloseable {
    /**
     * A block of record writes for accountingAtomic; unlike Runnable it may throw checked
     * exceptions, which accountingAtomic rethrows after undoing the writes the block made.
     */
    interface Atomic { void run() throws Exception; }

    /**
     * The keys a message body carries besides id, text and senderName. The same list as
     * LinkedOwnCopy's metadata, so a plain and a linked copy store the same fields.
     */
    private static final String[] WIRE = {
            "attachment", "action", "reply", "references", "forwarded",
            "album", "accounting", "accountingShare",
    };
    /**
     * Lowercase hex only, so an uppercase id fails; UUID.randomUUID().toString() yields lowercase
     * and matches. Used for peers, message ids, device ids and the peer segment split out of
     * inbox: and history: keys.
     */
    private static final String UUID_PATTERN = "[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}";
    /**
     * Each register call creates this many one-time prekeys with consecutive ids; the first
     * registration uses ids 1 to 100 and leaves nextPreKeyId at 101, the next batch uses 101 to
     * 200.
     */
    private static final int PREKEY_BATCH = 100;
    /**
     * replenish registers a new batch when the server's preKeyCount is below this: a count of 19
     * triggers it, a count of 20 does not.
     */
    private static final int PREKEY_LOW = 20;

    /**
     * One store per owner and process. Every transport of the owner shares it, so all protocol and
     * record work is serialised on its monitor, and the accounting journal lives beside it.
     */
    private static final class Shared {
        /**
         * The absolute store path; it is the key in OPEN and is removed from there by the last
         * release.
         */
        final String path;
        final SignalStore store;
        /**
         * Number of open transports on this store; changed only under the OPEN monitor in open and
         * release.
         */
        int references;
        /**
         * A stack of undo maps, one per nested accountingAtomic block, with the innermost on top.
         * Each map holds, per key, the bytes before the block's first change, or null when the key
         * did not exist, which the undo turns into a removal.
         */
        final ArrayDeque<LinkedHashMap<String, byte[]>> journals = new ArrayDeque<>();
        /**
         * Held for a whole receive, so only one receive loop per owner fetches and acknowledges
         * queue pages at a time.
         */
        final Object receiving = new Object();
        /**
         * Guards the check-then-register of device keys in device() and replenish, so a second
         * transport sees the device-v1 record the first one wrote instead of registering again.
         */
        final Object registering = new Object();
        Shared(String path, SignalStore store) { this.path = path; this.store = store; }
    }
    /**
     * Shared stores by absolute path; its own monitor guards lookups, the reference counts and
     * removal.
     */
    private static final Map<String, Shared> OPEN = new HashMap<>();
    /**
     * One RoutingEligibility per owner and device, created on first use in routing() and kept for
     * the process, so its refresh timing holds across transports.
     */
    private static final Map<String, RoutingEligibility> ROUTING = new HashMap<>();

    /**
     * The server-issued device id, checked against UUID_PATTERN; it is the sender of outgoing rows
     * and the recipient every incoming call packet must name.
     */
    final String deviceId;
    private final Context context;
    private final String token;
    /**
     * Read in the constructor and compared in validateSession, which fails once the stored session
     * marker differs.
     */
    private final String marker;
    private final String accountId;
    /**
     * Storage owner derived from the account; it names the store directory and the history spool
     * directory.
     */
    private final String owner;
    private final Shared shared;
    final SignalStore store;
    /**
     * Makes release idempotent: a second close or a failed constructor followed by close does not
     * decrement the reference count twice.
     */
    private boolean closed;

    SignalTransport(Context context) throws Exception { this(context, true); }

    SignalTransport(Context context, boolean flag) throws Exception {
        // Keeps the application context when there is one, falling back to the given context
        // otherwise, so the transport does not hold on to a screen.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        // The marker is taken before the token is read, so a session replaced in between makes
        // validateSession fail rather than pass for the wrong account.
        marker = StageSession.marker402(this.context);
        token = StageSession.load(this.context);
        // With no saved account, /api/auth/me supplies the user id and the answer is kept in me,
        // so device() can use it without a second request.
        String account = StageSession.savedAccount(this.context);
        JSONObject me = null;
        if (account == null) {
            me = StageSession.api(this.context, "/api/auth/me", null, token);
            account = me.getString("userId");
            StageSession.saveAccount(this.context, account, token);
        }
        accountId = account;
        // The owner, and from it the store, can be resolved only after the account id is known.
        owner = StageSession.storageOwner(this.context, account);
        shared = open(this.context, owner);
        store = shared.store;
        // If the device cannot be resolved or registered, the store reference taken by open is
        // given back before the exception propagates, so a failed constructor leaves the reference
        // count unchanged.
        try {
            deviceId = device(me);
        } catch (Exception failure) {
            release();
            throw failure;
        }
    }

    /**
     * Stores live under the no-backup files directory in signal-v1/<owner>. A path opened for the
     * first time gets a new SignalStore; every call counts one more reference, which the caller
     * must give back through release.
     */
    private static Shared open(Context context, String owner) throws Exception {
        String path = new File(context.getNoBackupFilesDir(), "signal-v1/" + owner).getAbsolutePath();
        synchronized (OPEN) {
            Shared shared = OPEN.get(path);
            if (shared == null) {
                shared = new Shared(path, new SignalStore(context, owner));
                OPEN.put(path, shared);
            }
            shared.references++;
            return shared;
        }
    }

    /**
     * Only the release that brings the count to zero closes the store and forgets the path, so a
     * later open of the same owner creates a fresh SignalStore.
     */
    private void release() {
        synchronized (OPEN) {
            if (closed) return;
            closed = true;
            if (--shared.references == 0) {
                OPEN.remove(shared.path);
                shared.store.close();
            }
        }
    }

    @Override public void close() { release(); }

    /**
     * This device's id for the session: remembered per token, so only the first transport of a
     * session asks the server. The device keys are registered for it before it is handed out.
     */
    private String device(JSONObject me) throws Exception {
        // session-v1 keeps a SHA-256 hex of the token rather than the token itself; a new token (a
        // new login) does not match, so the server is asked for the device again.
        String tokenHash = sha256(token);
        JSONObject session = read("session-v1");
        String device;
        // A token seen before reuses the remembered device without any request.
        if (session != null && tokenHash.equals(session.optString("token"))) device = session.getString("deviceId");
        else {
            if (me == null) me = StageSession.api(context, "/api/auth/me", null, token);
            // The server's user must still be the account this transport was built for; otherwise
            // the session belongs to someone else and nothing is written.
            if (!accountId.equals(me.optString("userId"))) throw new IOException("Session changed");
            device = me.getString("deviceId");
            if (!device.matches(UUID_PATTERN)) throw new IOException("Invalid device");
            // The token hash and device, then the account profile, are cached so later transports
            // of this session skip /api/auth/me.
            write("session-v1", new JSONObject().put("token", tokenHash).put("deviceId", device));
            write("account-v1", profile(me));
        }
        synchronized (shared.registering) {
            JSONObject keys = read("device-v1");
            // Keys are registered when device-v1 is missing or belongs to another device id, for
            // example after the server issued a new device for a new login.
            if (keys == null || !device.equals(keys.optString("deviceId"))) register(device, null);
        }
        return device;
    }

    void validateSession() throws Exception {
        // Only the stored marker is compared, so this is safe on the UI thread and after close.
        if (!marker.equals(StageSession.marker402(context))) throw new IOException("Session changed");
    }

    /**
     * Every server call of this class goes through here with the token read at construction, so a
     * replaced session still uses the old token until validateSession catches it.
     */
    JSONObject sessionRequest(String route, JSONObject body) throws Exception {
        return StageSession.api(context, route, body, token);
    }

    // ---------------------------------------------------------------- local records

    JSONObject read(String key) throws Exception {
        // Returns null for an absent key; values are stored as UTF-8 JSON text.
        byte[] value = store.readApp(key);
        return value == null ? null : new JSONObject(new String(value, StandardCharsets.UTF_8));
    }

    /**
     * The JSON text is built outside the lock; journaling and the write happen together under the
     * store monitor, so the journal records the value just before this write.
     */
    void write(String key, JSONObject value) throws Exception {
        byte[] plain = value.toString().getBytes(StandardCharsets.UTF_8);
        synchronized (store) {
            journal(key);
            store.writeApp(key, plain);
        }
    }

    /**
     * A sorted copy of the stored keys, so scan, records() and the prefix loops all walk keys in
     * lexicographic order.
     */
    List<String> keys() throws Exception {
        ArrayList<String> keys = new ArrayList<>(store.appIds());
        Collections.sort(keys);
        return keys;
    }

    /**
     * Removals are journaled like writes, so undoing an accounting block brings a removed key
     * back.
     */
    void removeApp(String key) throws Exception {
        synchronized (store) {
            journal(key);
            store.removeApp(key);
        }
    }

    /** Records the value a key held before its first change inside an accounting block. */
    private void journal(String key) {
        // Only the innermost journal is touched and only for a key's first change inside it, so
        // the saved value is the one from before the block began.
        LinkedHashMap<String, byte[]> journal = shared.journals.peek();
        if (journal != null && !journal.containsKey(key)) journal.put(key, store.readApp(key));
    }

    /**
     * Reads every key with the prefix in sorted key order, skipping keys whose value reads as
     * null.
     */
    private List<JSONObject> scan(String prefix) throws Exception {
        ArrayList<JSONObject> items = new ArrayList<>();
        for (String key : keys()) if (key.startsWith(prefix)) {
            JSONObject item = read(key);
            if (item != null) items.add(item);
        }
        return items;
    }

    /**
     * Media transfer state lives under media:<id>; stored() shows such records as pending outgoing
     * rows and conversations() counts their recipients.
     */
    JSONObject mediaRead(String id) throws Exception { return read("media:" + id); }

    void mediaWrite(String id, JSONObject state) throws Exception { write("media:" + id, state); }

    File mediaRoot() throws Exception { return MediaTransfer.root(context); }

    // ---------------------------------------------------------------- device keys

    /**
     * Uploads this device's identity, a signed prekey, a signed Kyber prekey (the last-resort key
     * that PQXDH needs in every bundle) and a batch of one-time prekeys. With keys given, only a
     * new batch of one-time prekeys is added to the registered ones.
     */
    private void register(String device, JSONObject keys) throws Exception {
        // The identity key pair is read once and signs both the signed EC prekey and the Kyber
        // prekey below.
        IdentityKeyPair identity = store.getIdentityKeyPair();
        long now = System.currentTimeMillis();
        // A first registration starts at one-time prekey id 1 and draws a signed prekey id from 1
        // to 0xFFFFFF; a replenish reuses the stored state with its counter and signed id.
        JSONObject state = keys == null ? new JSONObject().put("deviceId", device).put("nextPreKeyId", 1)
                .put("signedId", 1 + new java.security.SecureRandom().nextInt(0xFFFFFF)) : keys;
        int signedId = state.getInt("signedId");
        int first = state.getInt("nextPreKeyId");
        // All new key records are stored inside one store.atomic call, which also builds the
        // upload body from them.
        JSONObject body = store.atomic(() -> {
            SignedPreKeyRecord signed;
            KyberPreKeyRecord kyber;
            if (keys == null) {
                ECKeyPair pair = ECKeyPair.generate();
                // The EC and Kyber prekeys share signedId, and each is signed with the identity
                // private key over its serialized public key.
                signed = new SignedPreKeyRecord(signedId, now, pair,
                        identity.getPrivateKey().calculateSignature(pair.getPublicKey().serialize()));
                store.storeSignedPreKey(signedId, signed);
                KEMKeyPair kem = KEMKeyPair.generate(KEMKeyType.KYBER_1024);
                kyber = new KyberPreKeyRecord(signedId, now, kem,
                        identity.getPrivateKey().calculateSignature(kem.getPublicKey().serialize()));
                store.storeKyberPreKey(signedId, kyber);
            } else {
                // Replenishing uploads the already stored signed and Kyber prekeys again, so only
                // the one-time prekeys are new.
                signed = store.loadSignedPreKey(signedId);
                kyber = store.loadKyberPreKey(signedId);
            }
            JSONArray preKeys = new JSONArray();
            // Ids run from first to first + 99; the records are stored before upload, so the
            // private halves exist for any key the server hands out.
            for (int id = first; id < first + PREKEY_BATCH; id++) {
                PreKeyRecord record = new PreKeyRecord(id, ECKeyPair.generate());
                store.storePreKey(id, record);
                preKeys.put(new JSONObject().put("id", id).put("publicKey", b64(record.getKeyPair().getPublicKey().serialize())));
            }
            return new JSONObject().put("registrationId", store.getLocalRegistrationId())
                    .put("identityKey", b64(identity.getPublicKey().serialize()))
                    .put("signedPreKey", new JSONObject().put("id", signedId)
                            .put("publicKey", b64(signed.getKeyPair().getPublicKey().serialize()))
                            .put("signature", b64(signed.getSignature())))
                    .put("kyberPreKey", new JSONObject().put("id", signedId)
                            .put("publicKey", b64(kyber.getKeyPair().getPublicKey().serialize()))
                            .put("signature", b64(kyber.getSignature())))
                    .put("preKeys", preKeys);
        });
        // The server must answer for the same device; a different id aborts before the counter
        // moves.
        JSONObject answer = sessionRequest("/api/devices", body);
        if (!device.equals(answer.optString("deviceId"))) throw new IOException("Device changed");
        // The counter moves on only after the server took the batch; an unsent batch is simply
        // replaced next time.
        write("device-v1", state.put("nextPreKeyId", first + PREKEY_BATCH).put("registered", now));
    }

    /** Adds one-time prekeys when the server reports that few are left. */
    private void replenish(JSONObject answer) throws Exception {
        // A page without preKeyCount, or with 20 or more keys left, changes nothing.
        if (!answer.has("preKeyCount") || answer.getInt("preKeyCount") >= PREKEY_LOW) return;
        synchronized (shared.registering) {
            // Passing the stored keys selects the replenish path of register; a device-v1 of
            // another device is left alone.
            JSONObject keys = read("device-v1");
            if (keys != null && deviceId.equals(keys.optString("deviceId"))) register(deviceId, keys);
        }
    }

    // ---------------------------------------------------------------- end-to-end packets

    private static SignalProtocolAddress address(String device) {
        // Each server device id is its own protocol name, always paired with libsignal device id
        // 1, which bundle() uses as well.
        return new SignalProtocolAddress(device, 1);
    }

    /**
     * The one-time prekey is optional: without it the bundle carries NULL_PRE_KEY_ID and no key.
     * The signed and Kyber prekeys are required, and getJSONObject throws if either is missing.
     */
    private PreKeyBundle bundle(JSONObject claimed) throws Exception {
        JSONObject preKey = claimed.optJSONObject("preKey");
        JSONObject signed = claimed.getJSONObject("signedPreKey");
        JSONObject kyber = claimed.getJSONObject("kyberPreKey");
        return new PreKeyBundle(claimed.getInt("registrationId"), 1,
                preKey == null ? PreKeyBundle.NULL_PRE_KEY_ID : preKey.getInt("id"),
                preKey == null ? null : new ECPublicKey(un64(preKey.getString("publicKey"))),
                signed.getInt("id"), new ECPublicKey(un64(signed.getString("publicKey"))), un64(signed.getString("signature")),
                new IdentityKey(un64(claimed.getString("identityKey"))),
                kyber.getInt("id"), new KEMPublicKey(un64(kyber.getString("publicKey"))), un64(kyber.getString("signature")));
    }

    /**
     * Each claim carries a fresh random request id.
     */
    private JSONObject claim(String device, String requestId) throws Exception {
        return sessionRequest("/api/prekeys/claim", new JSONObject().put("deviceId", device).put("requestId", requestId));
    }

    /**
     * Encrypts once per id: the packet is kept in the outbox in the same transaction as the
     * ratchet step, so a retry sends the very same ciphertext. A bundle is claimed (outside the
     * store lock) only while no session with the device exists.
     */
    private JSONObject seal(String device, String id, JSONObject plaintext) throws Exception {
        // A packet already in the outbox is returned before any network claim, so a retry never
        // claims a bundle it does not need.
        byte[] saved = store.loadOutbox(id);
        if (saved != null) return checkedPacket(saved, device);
        SignalProtocolAddress address = address(device);
        // The claim is a network call, made before store.atomic; the session check is repeated
        // inside, since another thread may create the session in between.
        JSONObject claimed = store.containsSession(address) ? null : claim(device, UUID.randomUUID().toString());
        return store.atomic(() -> {
            // A second outbox check inside the atomic block covers another thread sealing the same
            // id after the first check.
            byte[] again = store.loadOutbox(id);
            if (again != null) return checkedPacket(again, device);
            // If a session appeared since the first check, the claimed bundle is simply not used;
            // if none exists and nothing was claimed, sealing fails with No session.
            if (!store.containsSession(address)) {
                if (claimed == null) throw new IllegalStateException("No session");
                new SessionBuilder(store, address).process(bundle(claimed));
            }
            CiphertextMessage message = new SessionCipher(store, address)
                    .encrypt(plaintext.toString().getBytes(StandardCharsets.UTF_8));
            // The packet names its id and recipient device, so checkedPacket can tell a reused id
            // for another device.
            JSONObject packet = new JSONObject().put("id", id).put("recipient", device)
                    .put("type", message.getType()).put("body", b64(message.serialize()));
            store.saveOutbox(id, packet.toString().getBytes(StandardCharsets.UTF_8));
            return packet;
        });
    }

    /**
     * The outbox is keyed by message id alone; a saved packet for a different device is refused as
     * a reused id.
     */
    private static JSONObject checkedPacket(byte[] saved, String device) throws Exception {
        JSONObject packet = new JSONObject(new String(saved, StandardCharsets.UTF_8));
        if (!device.equals(packet.getString("recipient"))) throw new IllegalStateException("Message id reused");
        return packet;
    }

    /** Decrypts one packet from a device; the caller holds the store transaction. */
    private JSONObject open(String sender, int type, String body) throws Exception {
        // A prekey message can set up the session on this side; any other type needs a session
        // that already exists.
        SessionCipher cipher = new SessionCipher(store, address(sender));
        byte[] plain = type == CiphertextMessage.PREKEY_TYPE
                ? cipher.decrypt(new PreKeySignalMessage(un64(body)))
                : cipher.decrypt(new SignalMessage(un64(body)));
        return new JSONObject(new String(plain, StandardCharsets.UTF_8));
    }

    /**
     * The call signal is wrapped in a v1 body carrying its id and sealed through the outbox, so
     * resending the same signal id reuses the same ciphertext.
     */
    JSONObject callSeal(String recipient, String id, JSONObject signal) throws Exception {
        return seal(recipient, id, new JSONObject().put("v", 1).put("id", id).put("call", signal));
    }

    /**
     * A packet is decrypted once; its plaintext is kept under its id, so the same event read again
     * on a later poll opens to the same signal instead of failing as a replay.
     */
    JSONObject callOpen(String sender, JSONObject packet) throws Exception {
        // A packet addressed to another device is rejected before any decryption.
        if (!deviceId.equals(packet.optString("recipient"))) throw new IllegalArgumentException("wrong_call_recipient");
        String id = packet.getString("id");
        // The opened plaintext is cached per sender and packet id under call-open:<sender>:<id>.
        String key = "call-open:" + sender + ":" + id;
        return store.atomic(() -> {
            JSONObject opened = read(key);
            if (opened == null) {
                opened = open(sender, packet.getInt("type"), packet.getString("body"));
                // The id inside the plaintext must match the packet id, so a packet cannot be
                // replayed under another id.
                if (!id.equals(opened.optString("id"))) throw new IllegalArgumentException("wrong_call_packet");
                write(key, opened);
            }
            return opened.getJSONObject("call");
        });
    }

    // ---------------------------------------------------------------- outgoing 1:1 messages

    private static void uuid(String value) {
        // Null counts as invalid, so callers get IllegalArgumentException rather than a
        // NullPointerException.
        if (value == null || !value.matches(UUID_PATTERN)) throw new IllegalArgumentException("Invalid id");
    }

    JSONObject queue(String peer, String id, String text) throws Exception {
        uuid(peer);
        uuid(id);
        // The cap is 32,000 UTF-8 bytes, not characters: 16,000 Cyrillic letters at 2 bytes each
        // pass, 16,001 are rejected.
        if (text.getBytes(StandardCharsets.UTF_8).length > 32_000) throw new IllegalArgumentException("Message too long");
        // Queuing is idempotent per id: the same id for the same peer returns the stored intent
        // unchanged, even with different text, and the same id for another peer throws.
        synchronized (store) {
            JSONObject intent = read("intent:" + id);
            if (intent != null) {
                if (!peer.equals(intent.optString("recipient"))) throw new IllegalStateException("Message id reused");
                return intent;
            }
            // A new intent starts in state queued; send and the receipts move it on through
            // state().
            intent = new JSONObject().put("id", id).put("recipient", peer).put("text", text)
                    .put("created", GroupChat.queuedTime()).put("state", "queued");
            write("intent:" + id, intent);
            return intent;
        }
    }

    void queueDecorated(String peer, String id, String text, JSONObject metadata) throws Exception {
        // fresh is checked under the same store monitor that queue re-enters, so the metadata is
        // added only when this call created the intent.
        synchronized (store) {
            boolean fresh = read("intent:" + id) == null;
            JSONObject intent = queue(peer, id, text);
            if (!fresh) return;
            Iterator<String> names = metadata.keys();
            while (names.hasNext()) {
                String name = names.next();
                // Metadata never overrides the fields queue set (id, recipient, text, created,
                // state).
                if (!intent.has(name)) intent.put(name, metadata.get(name));
            }
            write("intent:" + id, intent);
        }
    }

    /** The plaintext of an intent: text, send time, this account's name and the metadata keys it carries. */
    private JSONObject body(JSONObject intent) throws Exception {
        // senderName comes from account(false), which asks the server only when account-v1 is
        // absent.
        JSONObject body = new JSONObject().put("v", 1).put("id", intent.getString("id")).put("created", intent.getLong("created"))
                .put("text", intent.optString("text")).put("senderName", account(false).optString("name"));
        // Only the WIRE keys are copied, so local fields such as state or recipient never go into
        // the plaintext.
        for (String key : WIRE) if (intent.has(key)) body.put(key, intent.get(key));
        return body;
    }

    JSONObject preparePacket(String peer, String id, String text) throws Exception {
        // The intent must exist and name this peer; the text argument is not used.
        JSONObject intent = read("intent:" + id);
        if (intent == null || !peer.equals(intent.optString("recipient"))) throw new IllegalStateException("Unknown message");
        JSONObject body = body(intent);
        // A group message carries its send time (its group intent's), so every member orders it as
        // the sender does, whatever order the server relays the members' copies in.
        if (intent.has("group")) body.put("group", intent.get("group"))
                .put("created", read("group-intent:" + intent.getJSONObject("group").getString("root")).getLong("created"));
        return seal(peer, id, body);
    }

    /**
     * Sends the stored intent (the text argument is what the screen showed; the stored intent
     * wins). Accepted messages are not sent again.
     */
    JSONObject send(String peer, String id, String text) throws Exception {
        // Group children are sent by preparePacket instead, so send refuses them.
        JSONObject intent = read("intent:" + id);
        if (intent == null || !peer.equals(intent.optString("recipient"))) throw new IllegalStateException("Unknown message");
        if (intent.has("group")) throw new IllegalStateException("Group message");
        JSONObject accepted = read("accepted:" + id);
        // An accepted message returns the stored server answer without contacting the server
        // again.
        if (accepted != null) return accepted;
        JSONObject response;
        try {
            // In the routing branch the delivery object encrypts through LinkedPort and this
            // method writes no accepted: record; the state still becomes accepted below.
            if (routing()) {
                response = new LinkedPhoneDelivery(new LinkedPort(), deviceId).send(peer, body(intent), account(false).optString("name"));
            } else {
                JSONObject packet = seal(peer, id, body(intent));
                JSONObject request = new JSONObject().put("id", id).put("recipient", peer)
                        .put("packets", new JSONArray().put(packet));
                // Accounting messages are marked silent in the request.
                if (intent.has("accounting") || intent.has("accountingShare")) request.put("silent", true);
                response = sessionRequest("/api/messages", request);
                // The server must both accept and echo this message id; anything else throws
                // before accepted: is written.
                if (!response.optBoolean("accepted") || !id.equals(response.optString("messageId")))
                    throw new IOException("Message not accepted");
                // accepted: is written before the state changes, so a later send stops at the
                // early return even if the state update is lost.
                write("accepted:" + id, response);
            }
        } catch (StageSession.AuthFailure refused) {
            // A refusal for good (blocked, unknown device) marks the message failed, so the
            // background retries stop; an explicit send still tries again.
            if (refused.status == 403 || refused.status == 404) state(id, "failed");
            throw refused;
        }
        // Reached after either branch; state() moves the intent forward only.
        state(id, "accepted");
        return response;
    }

    /**
     * The forward order of delivery states; failed and cancelled are not listed, so indexOf gives
     * -1 for them.
     */
    private static final List<String> STATES = List.of("queued", "accepted", "delivered", "read");

    /** Moves an intent's state on; it never moves back, and failed never replaces an accepted state. */
    private void state(String id, String state) throws Exception {
        synchronized (store) {
            JSONObject intent = read("intent:" + id);
            if (intent == null) return;
            int current = STATES.indexOf(intent.optString("state", "queued"));
            // Example: an intent at delivered (index 2) ignores accepted (index 1). failed is
            // applied only below accepted, so a queued intent becomes failed. A failed intent has
            // index -1, so any listed state, even queued, replaces it.
            if (state.equals("failed") ? current >= STATES.indexOf("accepted") : STATES.indexOf(state) <= current) return;
            write("intent:" + id, intent.put("state", state));
        }
    }

    String action(String peer, String target, String author, String kind, String value) throws Exception {
        // One revision counter per peer, author, target and kind; the first action gets revision
        // 1, the next for the same key gets 2.
        String key = "action-revision:" + peer + ":" + author + ":" + target + ":" + kind;
        synchronized (store) {
            JSONObject previous = read(key);
            long revision = 1 + (previous == null ? 0 : previous.optLong("revision"));
            JSONObject action = new JSONObject().put("v", 1).put("target", target).put("author", author)
                    .put("kind", kind).put("value", value).put("revision", revision);
            // MessageActions.valid decides; a rejected action throws before anything is queued.
            if (!MessageActions.valid(action)) throw new IllegalArgumentException();
            String id = UUID.randomUUID().toString();
            // The action goes out as an empty-text intent with a fresh random id, carrying the
            // action as metadata.
            queueDecorated(peer, id, "", new JSONObject().put("action", action));
            // The revision is stored after the action is queued, both under the store monitor, so
            // concurrent actions on the same key get distinct revisions.
            write(key, new JSONObject().put("revision", revision));
            return id;
        }
    }

    /** Unaccepted 1:1 intents in creation order; group children and accounting shares have their own senders. */
    private List<JSONObject> pending(String peer) throws Exception {
        ArrayList<JSONObject> pending = new ArrayList<>();
        for (String key : keys()) if (key.startsWith("intent:")) {
            JSONObject intent = read(key);
            // Skips group children, accounting shares, other peers (a null peer takes all), failed
            // or cancelled intents and anything already accepted.
            if (intent == null || intent.has("group") || intent.has("accountingShare")
                    || peer != null && !peer.equals(intent.optString("recipient"))
                    || List.of("failed", "cancelled").contains(intent.optString("state"))
                    || read("accepted:" + intent.getString("id")) != null) continue;
            pending.add(intent);
        }
        // Keys are sorted by id, not time, so the intents are sorted by created to send the oldest
        // first.
        pending.sort((left, right) -> Long.compare(left.optLong("created"), right.optLong("created")));
        return pending;
    }

    /**
     * Every pending message is tried; the first failure is kept and rethrown at the end, so one
     * failure does not hold back later messages.
     */
    void retryPending(String peer) throws Exception {
        Exception failure = null;
        for (JSONObject intent : pending(peer)) {
            try { send(peer, intent.getString("id"), intent.optString("text")); }
            catch (Exception exception) { if (failure == null) failure = exception; }
        }
        if (failure != null) throw failure;
    }

    /**
     * Share queues run first, then 1:1 intents, then group retries, each step tried whatever the
     * previous one threw; only the first failure is rethrown.
     */
    void retryAllPending() throws Exception {
        Exception failure = null;
        // The key suffix after share-queue152: is the draft id that share expects.
        for (String key : keys()) if (key.startsWith("share-queue152:")) {
            try { share(key.substring("share-queue152:".length())); }
            catch (Exception exception) { if (failure == null) failure = exception; }
        }
        for (JSONObject intent : pending(null)) {
            try { send(intent.getString("recipient"), intent.getString("id"), intent.optString("text")); }
            catch (Exception exception) { if (failure == null) failure = exception; }
        }
        try { GroupChat.retry(context, this); }
        catch (Exception exception) { if (failure == null) failure = exception; }
        if (failure != null) throw failure;
    }

    /**
     * Keeps the operations first, then turns each into a queued message; every operation gets a
     * file of its own, as all of them name the same shared source file.
     */
    void queueShare(String draftId, JSONArray operations) throws Exception {
        synchronized (store) {
            // The queue record is created only once per draft; calling again keeps its done list,
            // and share resumes from it.
            if (read("share-queue152:" + draftId) == null)
                write("share-queue152:" + draftId, new JSONObject().put("id", draftId)
                        .put("operations", operations).put("done", new JSONArray()));
            // The draft is removed in the same locked step that makes sure the queue exists.
            removeApp("share-draft152:" + draftId);
        }
        share(draftId);
    }

    private void share(String draftId) throws Exception {
        String key = "share-queue152:" + draftId;
        JSONObject queue = read(key);
        // No queue record means the draft is already fully shared, and nothing is done.
        if (queue == null) return;
        JSONArray operations = queue.getJSONArray("operations");
        Set<String> done = new HashSet<>();
        // Operation ids already in done are skipped, so a share interrupted by an exception
        // resumes after its last finished operation.
        for (int i = 0; i < queue.getJSONArray("done").length(); i++) done.add(queue.getJSONArray("done").getString(i));
        for (int i = 0; i < operations.length(); i++) {
            JSONObject operation = operations.getJSONObject(i);
            String id = operation.getString("id");
            if (done.contains(id)) continue;
            String remote = operation.getString("remote");
            String text = operation.optString("text");
            JSONObject attachment = operation.optJSONObject("attachment");
            // Each operation gets its own copy of the attachment through ConversationFiles.copy.
            JSONObject copy = attachment == null ? null : ConversationFiles.copy(context, attachment);
            // Group operations go to GroupChat, attachments through MediaTransfer, and plain text
            // is queued under the operation id with forwarded set to false.
            if (operation.optBoolean("group")) GroupChat.queueRich(this, remote, text, new JSONObject(), copy);
            else if (copy != null) MediaTransfer.enqueue(context, this, copy, remote, text);
            else queueDecorated(remote, id, text, new JSONObject().put("forwarded", false));
            synchronized (store) {
                // The record is read again under the lock before its id is appended, so the done
                // list is built on the latest stored version.
                JSONObject latest = read(key);
                latest.getJSONArray("done").put(id);
                write(key, latest);
            }
        }
        // The queue is removed only after every operation finished; an exception leaves it for
        // retryAllPending.
        removeApp(key);
    }

    // ---------------------------------------------------------------- receiving

    JSONArray receive() throws Exception { return receive(null); }

    /**
     * Fetches this device's queue page by page, decrypts each packet, stores it as
     * inbox:<sender>:<id> and acknowledges the page; then applies delivery and read receipts.
     * changed runs after each stored page. Returns the message bodies stored by this call.
     */
    JSONArray receive(Runnable changed) throws Exception {
        // Rows returned by every page of this call accumulate here.
        JSONArray received = new JSONArray();
        synchronized (shared.receiving) {
            boolean more = true;
            while (more) {
                // A null body asks for the next page of this device's queue.
                JSONObject page = sessionRequest("/api/messages", null);
                JSONArray events = page.getJSONArray("messages");
                // The loop also stops on an empty page, even one that reports more.
                more = page.optBoolean("more") && events.length() > 0;
                JSONArray sequences = new JSONArray();
                List<JSONObject> notify = new ArrayList<>();
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    // inbound returns null for repeats, failures and own linked copies; their
                    // sequences are acknowledged all the same.
                    JSONObject row = inbound(event);
                    if (row != null) {
                        received.put(row);
                        // Action rows are returned but never notified.
                        if (!row.has("action")) notify.add(row);
                    }
                    sequences.put(event.getLong("sequence"));
                }
                // Acknowledging only after every event of the page was stored means a crash before
                // the ack brings the page back, which inbound answers with the stored rows.
                if (sequences.length() > 0) sessionRequest("/api/messages/ack", new JSONObject().put("sequences", sequences));
                // The page may report the remaining one-time prekeys, which replenish checks.
                replenish(page);
                // Notifications are posted after the ack.
                for (JSONObject row : notify) PushNotifications.received(context, row);
                if (events.length() > 0 && changed != null) changed.run();
            }
            // Receipts are fetched after the queue is empty, and linked reads only when routing is
            // on; changed runs once more when either changed anything.
            if (receipts() && changed != null) changed.run();
            if (routing() && linkedReads() && changed != null) changed.run();
        }
        return received;
    }

    /**
     * One queue event to one stored row. A repeat of a stored message, or a packet that cannot be
     * opened, is only acknowledged: the failure is kept so the queue never stalls on it. The same
     * event again (its sequence) is no repeat: the round that stored it ended before its ack, so
     * no receive has returned the row yet, and this one does.
     */
    private JSONObject inbound(JSONObject event) throws Exception {
        String sender = event.getString("sender");
        String id = event.getString("id");
        // Malformed ids yield null without a failed-inbox record; the caller still acknowledges
        // the sequence.
        if (!sender.matches(UUID_PATTERN) || !id.matches(UUID_PATTERN)) return null;
        try {
            return store.atomic(() -> {
                JSONObject stored = read("inbox:" + sender + ":" + id);
                // Same sequence as the stored row: the earlier round stored it but never
                // acknowledged it, so it is returned again.
                if (stored != null && stored.optLong("notificationSequence") == event.getLong("sequence")) return stored;
                // A stored row with another sequence, an own linked copy or a recorded failure is
                // a repeat and yields null.
                if (stored != null || read("linked-copy402:" + sender + ":" + id) != null
                        || read("failed-inbox:" + sender + ":" + id) != null) return null;
                JSONObject body = open(sender, event.getInt("type"), event.getString("body"));
                // The id inside the plaintext must match the event id, so a packet cannot be filed
                // under another id.
                if (!id.equals(body.optString("id"))) throw new IllegalArgumentException("Message id mismatch");
                if (event.has("linked")) return linked(event, body);
                JSONObject row = new JSONObject().put("id", id).put("sender", sender)
                        .put("senderName", body.optString("senderName")).put("text", body.optString("text"))
                        .put("created", body.optLong("created", event.optLong("created", System.currentTimeMillis())))
                        .put("notificationSequence", event.getLong("sequence"));
                for (String key : WIRE) if (body.has(key)) row.put(key, body.get(key));
                // Accounting messages are marked control, which stored() skips and storedPackets
                // counts as seen.
                if (body.has("accountingShare") || body.has("accounting")) row.put("control", true);
                // Group messages go through GroupChat.accept before the row is written.
                if (body.has("group") || event.has("group")) GroupChat.accept(this, body, event, row);
                write("inbox:" + sender + ":" + id, row);
                return row;
            });
        } catch (Exception failure) {
            // Any failure inside the block is recorded once under failed-inbox, with "null" for a
            // message-less exception, and the event counts as handled.
            write("failed-inbox:" + sender + ":" + id, new JSONObject().put("id", id).put("sender", sender)
                    .put("error", String.valueOf(failure.getMessage())).put("created", System.currentTimeMillis()));
            return null;
        }
    }

    /**
     * Delivery and read receipts for this device's packets: the intent's state moves on, and a
     * read receipt leaves read:<id>, which group messages look up per child.
     */
    private boolean receipts() throws Exception {
        // A response with no receipts returns false without any acknowledgement.
        JSONArray receipts = sessionRequest("/api/receipts", null).getJSONArray("receipts");
        if (receipts.length() == 0) return false;
        JSONArray ack = new JSONArray();
        synchronized (store) {
            for (int i = 0; i < receipts.length(); i++) {
                JSONObject receipt = receipts.getJSONObject(i);
                String id = receipt.getString("id");
                // A receipt is read when read_at is present, not null and positive.
                boolean read = !receipt.isNull("read_at") && receipt.optLong("read_at") > 0;
                JSONObject stored = read("receipt:" + id);
                if (stored == null) stored = new JSONObject().put("id", id);
                // recipient and delivered are overwritten from each receipt, while read_at in the
                // stored record is only ever added.
                stored.put("recipient", receipt.optString("recipient")).put("delivered", receipt.optLong("delivered"));
                if (read) stored.put("read_at", receipt.getLong("read_at"));
                write("receipt:" + id, stored);
                // read:<id> is written once, so it keeps the first reported read time.
                if (read && read("read:" + id) == null) write("read:" + id, new JSONObject().put("id", id).put("read_at", receipt.getLong("read_at")));
                // state() only moves forward, so a late delivered receipt cannot undo read.
                state(id, read ? "read" : "delivered");
                ack.put(new JSONObject().put("id", id).put("read", read));
            }
        }
        // All receipts are acknowledged together after they are stored, each with the read flag it
        // was applied with.
        sessionRequest("/api/receipts", new JSONObject().put("ack", ack));
        return true;
    }

    boolean deliveryConfirmed(String id) throws Exception {
        JSONObject receipt = read("receipt:" + id);
        // Delivered means the stored receipt has a positive delivered time.
        return receipt != null && receipt.optLong("delivered") > 0;
    }

    /**
     * Marks incoming rows of peer seen and reports them to their senders (the wire sender of a
     * linked copy). A report the server has not taken yet is repeated by the next call.
     */
    void markSeen(String peer, JSONArray ids) throws Exception {
        LinkedHashMap<String, JSONArray> bySender = new LinkedHashMap<>();
        // Unknown rows are skipped; seen: is written with its first time, and rows not yet
        // reported are grouped by their wire sender from LinkedOwnCopy.readSender.
        synchronized (store) {
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.getString(i);
                JSONObject row = read("inbox:" + peer + ":" + id);
                if (row == null) continue;
                JSONObject seen = read("seen:" + peer + ":" + id);
                if (seen == null) write("seen:" + peer + ":" + id, seen = new JSONObject().put("id", id).put("at", System.currentTimeMillis()));
                if (!seen.optBoolean("reported")) bySender.computeIfAbsent(LinkedOwnCopy.readSender(row), s -> new JSONArray()).put(id);
            }
        }
        // Reports are sent after the store monitor is released, one request per sender.
        for (Map.Entry<String, JSONArray> entry : bySender.entrySet()) report(peer, entry.getKey(), entry.getValue());
    }

    private void report(String peer, String sender, JSONArray ids) throws Exception {
        // The server is told the sender (peer in the request) while the seen: keys below stay
        // under the chat peer.
        sessionRequest("/api/messages/read", new JSONObject().put("peer", sender).put("ids", ids));
        synchronized (store) {
            for (int i = 0; i < ids.length(); i++) {
                String key = "seen:" + peer + ":" + ids.getString(i);
                JSONObject seen = read(key);
                // reported is set only after the request returned, so a failed request leaves the
                // ids for the next markSeen.
                if (seen != null) write(key, seen.put("reported", true));
            }
        }
    }

    /** Reports displayed group messages (by the root ids shown) to each of their senders once. */
    void markGroupVisible(String group, Set<String> ids) throws Exception {
        LinkedHashMap<String, JSONArray> bySender = new LinkedHashMap<>();
        synchronized (store) {
            // Every inbox row is checked; only rows whose group marker names this group and one of
            // the shown root ids are marked.
            for (String key : keys()) if (key.startsWith("inbox:")) {
                JSONObject row = read(key);
                JSONObject marker = row == null ? null : row.optJSONObject("group");
                if (marker == null || !group.equals(marker.optString("id")) || !ids.contains(marker.optString("root"))) continue;
                String sender = row.getString("sender");
                JSONObject seen = read("seen:" + sender + ":" + row.getString("id"));
                if (seen == null) write("seen:" + sender + ":" + row.getString("id"), seen = new JSONObject().put("id", row.getString("id")).put("at", System.currentTimeMillis()));
                if (!seen.optBoolean("reported")) bySender.computeIfAbsent(sender, s -> new JSONArray()).put(row.getString("id"));
            }
        }
        // Group rows are keyed by their own sender, so the sender serves as both the seen: key and
        // the reported peer.
        for (Map.Entry<String, JSONArray> entry : bySender.entrySet()) report(entry.getKey(), entry.getKey(), entry.getValue());
    }

    // ---------------------------------------------------------------- conversations

    /** Every record, read once, in key order. */
    private LinkedHashMap<String, JSONObject> records() throws Exception {
        // Each key is read once in sorted order; callers pass this map around instead of reading
        // again.
        LinkedHashMap<String, JSONObject> records = new LinkedHashMap<>();
        for (String key : keys()) {
            JSONObject value = read(key);
            if (value != null) records.put(key, value);
        }
        return records;
    }

    /** The 1:1 rows of peer before the actions are applied: sent, pending media, received, imported. */
    private JSONArray stored(String peer, Map<String, JSONObject> records) throws Exception {
        // A deleted chat hides rows created at or before its cut; with no cut Long.MIN_VALUE lets
        // every row through.
        JSONObject deleted = records.get("chat-deleted245:" + peer);
        long before = deleted == null ? Long.MIN_VALUE : deleted.optLong("before");
        ArrayList<JSONObject> rows = new ArrayList<>();
        Set<String> sent = new HashSet<>();
        for (Map.Entry<String, JSONObject> record : records.entrySet()) {
            String key = record.getKey();
            JSONObject row = null;
            if (key.startsWith("intent:")) {
                // Records are copied before being changed, so the shared records map keeps the
                // stored values.
                JSONObject intent = new JSONObject(record.getValue().toString());
                // Group children and accounting intents are not 1:1 chat rows.
                if (!peer.equals(intent.optString("recipient")) || intent.has("group")
                        || intent.has("accountingShare") || intent.has("accounting")) continue;
                String id = intent.getString("id");
                // Ids of sent intents let the media pass below skip transfers that already became
                // intents.
                sent.add(id);
                JSONObject receipt = records.get("receipt:" + id);
                String state = intent.optString("state", "queued");
                // The shown state is upgraded from the separate receipt records: an intent at
                // accepted with a delivered receipt shows delivered, and one with a read: record
                // shows read.
                String confirmed = records.containsKey("read:" + id) ? "read"
                        : receipt != null && receipt.optLong("delivered") > 0 ? "delivered"
                        : records.containsKey("accepted:" + id) ? "accepted" : null;
                if (confirmed != null && STATES.indexOf(confirmed) > STATES.indexOf(state)) state = confirmed;
                row = intent.put("outgoing", true).put("sender", deviceId).put("state", state);
            } else if (key.startsWith("inbox:" + peer + ":")) {
                JSONObject inbox = new JSONObject(record.getValue().toString());
                // Group and control rows in a peer's inbox are left out.
                if (inbox.has("group") || inbox.optBoolean("control")) continue;
                row = inbox.put("outgoing", false).put("state", "received");
            } else if (key.startsWith("history:" + peer + ":")) {
                // Archived history rows get the peer as sender when incoming.
                row = historyRow(record.getValue());
                if (!row.optBoolean("outgoing")) row.put("sender", peer);
            }
            // A row created exactly at the cut is hidden, since only later rows pass.
            if (row != null && row.optLong("created") > before) rows.add(row);
        }
        // A second pass because it needs the complete set of sent ids from the first.
        for (Map.Entry<String, JSONObject> record : records.entrySet()) if (record.getKey().startsWith("media:")) {
            JSONObject media = new JSONObject(record.getValue().toString());
            if (media.optBoolean("groupStage") || !peer.equals(media.optString("recipient"))
                    || sent.contains(media.optString("id")) || media.optLong("created") <= before) continue;
            rows.add(media.put("outgoing", true).put("sender", deviceId).put("text", media.optString("text"))
                    .put("state", media.optString("state", "queued")));
        }
        // Intents, inbox, history and media rows merge by created time.
        rows.sort((left, right) -> Long.compare(left.optLong("created"), right.optLong("created")));
        return new JSONArray(rows);
    }

    /**
     * Hidden entries are author:id strings, as hide writes them.
     */
    private static Set<String> hidden(String peer, Map<String, JSONObject> records) throws Exception {
        JSONObject hidden = records.get("hidden:" + peer);
        Set<String> keys = new HashSet<>();
        JSONArray list = hidden == null ? null : hidden.optJSONArray("keys");
        for (int i = 0; list != null && i < list.length(); i++) keys.add(list.getString(i));
        return keys;
    }

    JSONArray snapshot(String peer) throws Exception {
        return snapshot(peer, records());
    }

    private JSONArray snapshot(String peer, Map<String, JSONObject> records) throws Exception {
        // MessageActions.project applies actions and hidden entries to the stored rows.
        return MessageActions.project(stored(peer, records), deviceId, peer, hidden(peer, records));
    }

    void hide(String peer, String id, String author) throws Exception {
        synchronized (store) {
            JSONObject hidden = read("hidden:" + peer);
            if (hidden == null) hidden = new JSONObject().put("keys", new JSONArray());
            // Each hide appends one author:id entry to the peer's list.
            hidden.getJSONArray("keys").put(author + ":" + id);
            write("hidden:" + peer, hidden);
        }
    }

    void deleteConversation(String peer) throws Exception {
        uuid(peer);
        // The cut is at least the current time and at least the newest row's created time, so a
        // row stamped later by a sender's clock is hidden too: now 1000 and a row at 1200 give a
        // cut of 1200.
        long before = System.currentTimeMillis();
        JSONArray rows = stored(peer, records());
        for (int i = 0; i < rows.length(); i++) before = Math.max(before, rows.getJSONObject(i).optLong("created"));
        write("chat-deleted245:" + peer, new JSONObject().put("peer", peer).put("before", before));
    }

    JSONObject historyRow(JSONObject archived) throws Exception {
        // A copy flagged archived; missing text becomes an empty string.
        JSONObject row = new JSONObject(archived.toString()).put("archived", true);
        if (!row.has("text")) row.put("text", "");
        // The locator PhoneHistoryFiles opens a history attachment by (it has no key or sha256).
        JSONObject attachment = row.optJSONObject("attachment");
        // peer, id and outgoing must be present, and sender is added only when the row has one.
        if (attachment != null) attachment.put("historyFile402", new JSONObject().put("peer", row.getString("peer")).put("id", row.getString("id"))
                .put("group", row.optBoolean("group")).put("outgoing", row.getBoolean("outgoing")).putOpt("sender", row.opt("sender")));
        // Archived outgoing rows show delivered and incoming ones received.
        return row.put("state", row.optBoolean("outgoing") ? "delivered" : "received");
    }

    /** Ids of the 1:1 conversations that have any record. */
    private static Set<String> conversations(Map<String, JSONObject> records) throws Exception {
        // A TreeSet gives sorted peer ids without duplicates.
        Set<String> peers = new TreeSet<>();
        for (Map.Entry<String, JSONObject> record : records.entrySet()) {
            String key = record.getKey();
            JSONObject row = record.getValue();
            if (key.startsWith("inbox:") || key.startsWith("history:")) {
                // inbox: and history: keys carry the peer as their second segment; only UUID
                // segments count.
                String peer = key.split(":")[1];
                if (peer.matches(UUID_PATTERN)) peers.add(peer);
            } else if ((key.startsWith("intent:") || key.startsWith("media:")) && !row.has("group")
                    && !row.optBoolean("groupStage") && row.optString("recipient").matches(UUID_PATTERN))
                peers.add(row.getString("recipient"));
        }
        return peers;
    }

    /**
     * The chat list: every 1:1 chat with a visible message and every group, newest first. Also
     * publishes the share targets and the unread counts of posted notifications.
     */
    JSONArray peers() throws Exception {
        ArrayList<JSONObject> chats = new ArrayList<>();
        JSONObject unreadCounts = new JSONObject();
        LinkedHashMap<String, JSONObject> records = records();
        for (String peer : conversations(records)) {
            // Chats whose projected rows are all gone, for example after deleteConversation, are
            // not listed.
            JSONArray rows = snapshot(peer, records);
            if (rows.length() == 0) continue;
            int unread = 0;
            String senderName = "";
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // Only incoming, non-archived rows count as unread or supply a fallback name; the
                // last non-empty sender name wins.
                if (row.optBoolean("outgoing") || row.optBoolean("archived")) continue;
                if (!row.optString("senderName").isEmpty()) senderName = row.getString("senderName");
                // Unread means no seen: record for that row.
                if (!records.containsKey("seen:" + peer + ":" + row.getString("id"))) unread++;
            }
            JSONObject last = rows.getJSONObject(rows.length() - 1);
            JSONObject contact = records.getOrDefault("contact:" + peer, new JSONObject());
            // A contact name wins over the sender name, and Переписка is used when both are empty.
            String name = contact.optString("name").isEmpty() ? senderName : contact.getString("name");
            chats.add(new JSONObject().put("id", peer).put("name", name.isEmpty() ? "Переписка" : name)
                    .put("avatar", contact.optString("avatar")).put("phone", contact.optString("phone"))
                    .put("email", contact.optString("email")).put("username", contact.optString("username"))
                    .put("businessKind", contact.optString("businessKind")).put("blocked", contact.optBoolean("blocked"))
                    .put("unread", unread).put("preview", MessageActions.preview(last)).put("time", last.optLong("created"))
                    .put("group", false));
            unreadCounts.put(peer, unread);
        }
        JSONArray groups = GroupChat.list(this);
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i).put("group", true);
            if (group.optString("name").isEmpty()) group.put("name", "Группа");
            chats.add(group);
            // Groups take their name default and unread count from GroupChat.list.
            unreadCounts.put(group.getString("id"), group.optInt("unread"));
        }
        // Newest first by time of the last row, groups and 1:1 chats mixed.
        chats.sort((left, right) -> Long.compare(right.optLong("time"), left.optLong("time")));
        JSONArray list = new JSONArray(chats);
        ShareTargets.refresh(context, list);
        PushNotifications.updateUnread(context, unreadCounts);
        // Building the list also refreshes share targets, notification unread counts and the
        // stored packet set.
        storedPackets(records);
        return list;
    }

    /**
     * Tells PushNotifications which pushed events are already stored and read: the stored
     * sequences, and the highest sequence up to which every stored incoming message is seen.
     */
    private void storedPackets(Map<String, JSONObject> records) throws Exception {
        TreeSet<Long> stored = new TreeSet<>();
        long through = 0;
        TreeSet<Long> unseen = new TreeSet<>();
        for (Map.Entry<String, JSONObject> record : records.entrySet()) if (record.getKey().startsWith("inbox:")) {
            JSONObject row = record.getValue();
            long sequence = row.optLong("notificationSequence");
            // Rows without a positive sequence were not pushed and are ignored.
            if (sequence <= 0) continue;
            stored.add(sequence);
            JSONObject group = row.optJSONObject("group");
            // Control and action rows count as seen; a 1:1 row needs its seen: record and a group
            // row needs the group-seen: record of its root, or a control group marker.
            boolean seen = row.optBoolean("control") || row.has("action")
                    || (group == null ? records.containsKey("seen:" + row.optString("sender") + ":" + row.optString("id"))
                    : group.optBoolean("control") || records.containsKey("group-seen:" + group.optString("id") + ":" + group.optString("root")));
            if (!seen) unseen.add(sequence);
        }
        // through is the highest sequence below the first unseen one: stored 3, 5, 8 with 8 unseen
        // gives 5, and with 3 unseen it stays 0.
        for (long sequence : stored) {
            if (unseen.contains(sequence)) break;
            through = sequence;
        }
        Set<String> packets = new HashSet<>();
        // At most the 500 highest stored sequences are published, as strings.
        for (long sequence : stored.descendingSet()) {
            if (packets.size() >= 500) break;
            packets.add(Long.toString(sequence));
        }
        // The owner is written with the sets, so the push side can tell whose packets they are.
        context.getSharedPreferences("push", Context.MODE_PRIVATE).edit()
                .putString("stored-owner263", accountId).putStringSet("stored-packets263", packets)
                .putLong("unread-through", through).apply();
    }

    JSONArray forwardPeers() throws Exception {
        LinkedHashMap<String, JSONObject> targets = new LinkedHashMap<>();
        // peers() also runs its side effects here.
        JSONArray chats = peers();
        for (int i = 0; i < chats.length(); i++) targets.put(chats.getJSONObject(i).getString("id"), chats.getJSONObject(i));
        for (String key : keys()) if (key.startsWith("contact:")) {
            JSONObject contact = read(key);
            // Only remembered contacts that are not already a chat are added, with time 0.
            if (contact == null || targets.containsKey(contact.optString("id")) || !contact.optBoolean("remembered")) continue;
            targets.put(contact.getString("id"), new JSONObject().put("id", contact.getString("id"))
                    .put("name", contact.optString("name", "Контакт")).put("avatar", contact.optString("avatar"))
                    .put("email", contact.optString("email")).put("username", contact.optString("username"))
                    .put("phone", contact.optString("phone")).put("blocked", contact.optBoolean("blocked"))
                    .put("group", false).put("time", 0));
        }
        Map<String, Integer> frequency = new HashMap<>();
        for (String key : keys()) {
            // Counts messages per target: intent: records by recipient and group-intent: records
            // by gid, skipping those with group, accountingShare or control.
            if (!key.startsWith("intent:") && !key.startsWith("group-intent:")) continue;
            JSONObject intent = read(key);
            if (intent == null || intent.has("group") || intent.has("accountingShare") || intent.optBoolean("control")) continue;
            String target = key.startsWith("intent:") ? intent.optString("recipient") : intent.optString("gid");
            frequency.merge(target, 1, Integer::sum);
        }
        JSONArray out = new JSONArray();
        // The notes target always comes first with frequency 0.
        out.put(new JSONObject().put("id", "notes").put("name", "Мои заметки").put("notes", true).put("frequency", 0));
        for (JSONObject target : targets.values()) {
            // Blocked chats and contacts are not offered.
            if (target.optBoolean("blocked")) continue;
            out.put(target.put("frequency", frequency.getOrDefault(target.getString("id"), 0)));
        }
        return out;
    }

    JSONObject organizer() throws Exception {
        JSONObject organizer = read("organizer-v1");
        if (organizer == null) organizer = new JSONObject();
        // Missing chats or folders are filled with empty containers, so callers can read them
        // directly.
        if (organizer.optJSONObject("chats") == null) organizer.put("chats", new JSONObject());
        if (organizer.optJSONArray("folders") == null) organizer.put("folders", new JSONArray());
        return organizer;
    }

    /**
     * pin and archive set a chat's flag; folderFor files a chat into a folder ("" takes it out);
     * folder creates or renames a folder; removeFolder deletes it and empties it.
     */
    void organize(String op, String id, String value) throws Exception {
        synchronized (store) {
            JSONObject organizer = organizer();
            JSONObject chats = organizer.getJSONObject("chats");
            JSONArray folders = organizer.getJSONArray("folders");
            switch (op) {
                case "pin":
                case "archive": {
                    JSONObject chat = chats.optJSONObject(id);
                    if (chat == null) chats.put(id, chat = new JSONObject());
                    // Boolean.parseBoolean makes anything but true (ignoring case) false.
                    chat.put(op, Boolean.parseBoolean(value));
                    break;
                }
                case "folderFor": {
                    // An empty value is always allowed and takes the chat out of its folder; any
                    // other value must be an existing folder id.
                    boolean known = value.isEmpty();
                    for (int i = 0; i < folders.length(); i++) known |= value.equals(folders.getJSONObject(i).optString("id"));
                    if (!known) throw new IllegalArgumentException("Unknown folder");
                    JSONObject chat = chats.optJSONObject(id);
                    if (chat == null) chats.put(id, chat = new JSONObject());
                    chat.put("folder", value);
                    break;
                }
                case "folder": {
                    uuid(id);
                    // A name must have non-blank text and at most 40 characters counted before
                    // trimming.
                    if (value.trim().isEmpty() || value.length() > 40) throw new IllegalArgumentException("Invalid folder name");
                    JSONObject folder = null;
                    for (int i = 0; i < folders.length(); i++) if (id.equals(folders.getJSONObject(i).optString("id"))) folder = folders.getJSONObject(i);
                    // An unknown id creates the folder, a known one renames it.
                    if (folder == null) folders.put(folder = new JSONObject().put("id", id));
                    folder.put("name", value);
                    break;
                }
                case "removeFolder": {
                    JSONArray kept = new JSONArray();
                    // Chats filed in the removed folder are moved out; an unknown id removes
                    // nothing but still rewrites the record.
                    for (int i = 0; i < folders.length(); i++) if (!id.equals(folders.getJSONObject(i).optString("id"))) kept.put(folders.getJSONObject(i));
                    organizer.put("folders", kept);
                    for (Iterator<String> names = chats.keys(); names.hasNext(); ) {
                        JSONObject chat = chats.getJSONObject(names.next());
                        if (id.equals(chat.optString("folder"))) chat.put("folder", "");
                    }
                    break;
                }
                default:
                    // Throws before the write, so an unknown operation changes nothing.
                    throw new IllegalArgumentException("Unknown change");
            }
            write("organizer-v1", organizer);
        }
    }

    // ---------------------------------------------------------------- notes

    JSONArray notes() throws Exception {
        List<JSONObject> notes = scan("note:");
        // Notes are ordered by creation time, not by key.
        notes.sort((left, right) -> Long.compare(left.optLong("created"), right.optLong("created")));
        return new JSONArray(notes);
    }

    void note(String id, String text, boolean delete) throws Exception {
        uuid(id);
        synchronized (store) {
            // Deletion ignores the text and needs no existing note.
            if (delete) { removeApp("note:" + id); return; }
            if (text.getBytes(StandardCharsets.UTF_8).length > 32_000) throw new IllegalArgumentException("Note too long");
            JSONObject note = read("note:" + id);
            // An existing note keeps its created time; only text and updated change.
            if (note == null) note = new JSONObject().put("id", id).put("created", System.currentTimeMillis());
            write("note:" + id, note.put("text", text).put("updated", System.currentTimeMillis()));
        }
    }

    void saveNoteMessage(String text, JSONObject draft, JSONObject noteSource) throws Exception {
        // Each call makes a new note with a random id; there is no size check here.
        String id = UUID.randomUUID().toString();
        JSONObject note = new JSONObject().put("id", id).put("text", text == null ? "" : text).put("created", System.currentTimeMillis());
        if (draft != null) note.put("attachment", draft);
        if (noteSource != null) note.put("noteSource", noteSource);
        write("note:" + id, note);
    }

    // ---------------------------------------------------------------- contacts

    private static JSONObject profile(JSONObject me) throws Exception {
        // A missing user object yields empty strings for every profile field.
        JSONObject user = me.optJSONObject("user");
        if (user == null) user = new JSONObject();
        return new JSONObject().put("id", me.getString("userId")).put("name", user.optString("name"))
                .put("email", user.optString("email")).put("phone", user.optString("phone"))
                .put("username", user.optString("username")).put("avatar", user.optString("avatar"));
    }

    JSONObject account(boolean network) throws Exception {
        JSONObject cached = read("account-v1");
        // The cache answers unless network is asked for; with no cache the server is asked even
        // then.
        if (cached != null && !network) return cached;
        JSONObject me = sessionRequest("/api/auth/me", null);
        // The answer must be for this transport's account before it replaces the cache.
        if (!accountId.equals(me.optString("userId"))) throw new IOException("Session changed");
        JSONObject account = profile(me);
        write("account-v1", account);
        return account;
    }

    /** Stores a contact from the server beside what this device already knew of it. */
    private JSONObject keep(JSONObject server) throws Exception {
        String id = server.getString("id");
        synchronized (store) {
            JSONObject contact = read("contact:" + id);
            if (contact == null) contact = new JSONObject();
            // Server fields overwrite the same local fields, while fields only this device keeps,
            // such as remembered, stay.
            for (Iterator<String> names = server.keys(); names.hasNext(); ) {
                String name = names.next();
                contact.put(name, server.get(name));
            }
            write("contact:" + id, contact);
            return contact;
        }
    }

    JSONObject contact(String peer, boolean network) throws Exception {
        // With network the server's contact is merged into the local one and returned.
        if (network) return keep(sessionRequest("/api/contacts", new JSONObject().put("id", peer)).getJSONObject("contact"));
        JSONObject contact = read("contact:" + peer);
        if (contact == null) contact = new JSONObject().put("id", peer);
        // A peer known only from its messages is named as they name the sender, as peers() names it.
        JSONArray rows = contact.optString("name").isEmpty() ? snapshot(peer) : new JSONArray();
        // Walks rows newest first until a name is found, taking the sender name of incoming rows.
        for (int i = rows.length() - 1; i >= 0 && contact.optString("name").isEmpty(); i--)
            if (!rows.getJSONObject(i).optBoolean("outgoing")) contact.put("name", rows.getJSONObject(i).optString("senderName"));
        return contact;
    }

    /** The contacts and this account's own profile (whose name goes out with every message). */
    void refreshContacts() throws Exception {
        // The own profile is refreshed first, since its name goes out as senderName.
        account(true);
        JSONArray contacts = sessionRequest("/api/contacts", null).getJSONArray("contacts");
        for (int i = 0; i < contacts.length(); i++) keep(contacts.getJSONObject(i));
        PushNotifications.cache(context, contacts);
    }

    /** Keeps the peer as a contact here (forwardPeers offers it) and in the account's contacts on the server. */
    void rememberContact(JSONObject peer) throws Exception {
        String id = peer.getString("id");
        uuid(id);
        // The local copy and then the server's contact are both marked remembered, so the server
        // merge keeps the flag.
        keep(new JSONObject(peer.toString()).put("remembered", true));
        keep(sessionRequest("/api/contacts", new JSONObject().put("id", id)).getJSONObject("contact").put("remembered", true));
    }

    private JSONArray users(JSONObject answer) throws Exception {
        JSONArray users = answer.optJSONArray("users");
        if (users == null) users = new JSONArray();
        // Answers carry either a users array or a single user; both become one array.
        if (users.length() == 0 && answer.optJSONObject("user") != null) users.put(answer.getJSONObject("user"));
        return users;
    }

    /** The server's matches for a query; a 404 is no match. */
    private JSONArray lookup(String route, JSONObject body) throws Exception {
        try {
            return users(sessionRequest(route, body));
        } catch (StageSession.AuthFailure failure) {
            // Only 404 becomes an empty result; other refusals propagate.
            if (failure.status == 404) return new JSONArray();
            throw failure;
        }
    }

    JSONArray findMatches(String query) throws Exception {
        JSONArray found = lookup("/api/users/find?email=" + java.net.URLEncoder.encode(query, "UTF-8"), null);
        // A @nick or a name (the directory's search and "Новый контакт" send them too) is answered as found.
        if (query.startsWith("@") || !query.contains("@")) return found;
        // An address lookup: only the account holding exactly that address counts.
        JSONArray exact = new JSONArray();
        // Addresses compare ignoring case.
        for (int i = 0; i < found.length(); i++)
            if (found.getJSONObject(i).optString("email").equalsIgnoreCase(query)) exact.put(found.getJSONObject(i));
        return exact;
    }

    JSONArray findMatches298(String query) throws Exception {
        // The unfiltered server result for the query, with no exact-address step.
        return lookup("/api/users/find?email=" + java.net.URLEncoder.encode(query, "UTF-8"), null);
    }

    JSONArray findPhone(String phone) throws Exception {
        return lookup("/api/phones/find", new JSONObject().put("phone", phone));
    }

    JSONObject find(String email) throws Exception {
        // The query is trimmed and lowercased with Locale.ROOT; the first match must have a UUID
        // id and is stored as a contact before it is returned.
        JSONArray found = findMatches(email.trim().toLowerCase(java.util.Locale.ROOT));
        if (found.length() == 0) throw new IOException("User not found");
        JSONObject user = found.getJSONObject(0);
        uuid(user.getString("id"));
        keep(new JSONObject(user.toString()));
        return user;
    }

    // ---------------------------------------------------------------- calls

    JSONArray callHistory(boolean network) throws Exception {
        if (network) {
            // A network fetch replaces the cached history.
            JSONArray calls = sessionRequest("/api/calls/history", null).getJSONArray("calls");
            write("calls-v1", new JSONObject().put("calls", calls));
            return calls;
        }
        JSONObject cached = read("calls-v1");
        // No cache gives an empty list.
        return cached == null ? new JSONArray() : cached.getJSONArray("calls");
    }

    int missedCallBadge(JSONArray history, boolean viewing) throws Exception {
        synchronized (store) {
            JSONObject seen = read("calls-seen");
            // The watermark is the newest call time already seen; missed counts incoming missed
            // calls after it.
            long watermark = seen == null ? 0 : seen.optLong("created");
            int missed = 0;
            long newest = watermark;
            for (int i = 0; i < history.length(); i++) {
                JSONObject call = history.getJSONObject(i);
                newest = Math.max(newest, call.optLong("created"));
                // Example: watermark 100 with incoming missed calls at 90 and 150 and an outgoing
                // missed call at 160 counts 1.
                if (call.optBoolean("missed") && !"outgoing".equals(call.optString("direction"))
                        && call.optLong("created") > watermark) missed++;
            }
            if (!viewing) return missed;
            // When viewing, the watermark moves to the newest call time of any kind (160 in that
            // example) and the badge reads 0.
            if (newest > watermark) write("calls-seen", new JSONObject().put("created", newest));
            return 0;
        }
    }

    // ---------------------------------------------------------------- accounting

    /**
     * One transaction: the block's writes commit together or not at all. A nested block joins the
     * outer transaction but is undone on its own when it fails, so the outer block may go on. The
     * block's own exception is rethrown unchanged.
     */
    void accountingAtomic(Atomic block) throws Exception {
        store.atomic(() -> {
            LinkedHashMap<String, byte[]> journal = new LinkedHashMap<>();
            // A new journal goes on top, so write and removeApp inside the block record into it.
            shared.journals.push(journal);
            try {
                block.run();
            } catch (Exception | Error failure) {
                // On failure the journal is popped first, so the restoring writes are not
                // journaled themselves.
                shared.journals.pop();
                ArrayList<Map.Entry<String, byte[]>> changes = new ArrayList<>(journal.entrySet());
                Collections.reverse(changes);
                // Saved values are put back in reverse order; a null value means the key did not
                // exist and is removed.
                for (Map.Entry<String, byte[]> change : changes) {
                    if (change.getValue() == null) store.removeApp(change.getKey());
                    else store.writeApp(change.getKey(), change.getValue());
                }
                throw failure;
            }
            shared.journals.pop();
            LinkedHashMap<String, byte[]> outer = shared.journals.peek();
            // On success the inner changes join the outer journal only for keys the outer has not
            // seen. Example: outer wrote A (saved old0), inner wrote A and B; after the inner
            // succeeds the outer holds A:old0 and B:null, so an outer failure restores A and
            // removes B.
            if (outer != null) for (Map.Entry<String, byte[]> change : journal.entrySet())
                if (!outer.containsKey(change.getKey())) outer.put(change.getKey(), change.getValue());
            return null;
        });
    }

    String accountingQueue(String peer, JSONObject payload) throws Exception {
        String id = UUID.randomUUID().toString();
        uuid(peer);
        // The share intent is written directly with the current time and state queued; pending()
        // leaves such intents out.
        write("intent:" + id, new JSONObject().put("id", id).put("recipient", peer).put("text", "")
                .put("accountingShare", payload).put("created", System.currentTimeMillis()).put("state", "queued"));
        return id;
    }

    void accountingWrite(String key, JSONObject value, JSONObject previous, String key2, JSONObject value2) throws Exception {
        // key2 and value2 must be given together or both left null.
        if ((key2 == null) != (value2 == null)) throw new IllegalArgumentException();
        accountingAtomic(() -> {
            // The replaced version is kept beside the record; every scan skips ":revision:" keys.
            if (previous != null) write(key + ":revision:" + System.currentTimeMillis() + ":" + UUID.randomUUID(),
                    new JSONObject().put("key", key).put("value", previous).put("replaced", System.currentTimeMillis()));
            // The revision key includes time and a random UUID, so two replacements in the same
            // millisecond get distinct keys.
            write(key, value);
            if (key2 != null) write(key2, value2);
        });
    }

    void accountingBatch(LinkedHashMap<String, JSONObject> records, String auditKey) throws Exception {
        accountingAtomic(() -> {
            JSONArray keys = new JSONArray();
            for (Map.Entry<String, JSONObject> record : records.entrySet()) {
                write(record.getKey(), record.getValue());
                keys.put(record.getKey());
            }
            // The audit record lists the written keys in the map's insertion order.
            write(auditKey, new JSONObject().put("created", System.currentTimeMillis()).put("keys", keys));
        });
    }

    void accountingCompareBatch(LinkedHashMap<String, JSONObject> expected, LinkedHashMap<String, JSONObject> replacement) throws Exception {
        accountingAtomic(() -> {
            for (Map.Entry<String, JSONObject> entry : expected.entrySet()) {
                // Every expected record must exist and match canonically; the first mismatch
                // throws before any replacement is written.
                JSONObject current = read(entry.getKey());
                if (current == null || !AccountingOwner.canonical(current).equals(AccountingOwner.canonical(entry.getValue())))
                    throw new IllegalStateException("Одна из записей уже изменилась. Откройте форму заново.");
            }
            for (Map.Entry<String, JSONObject> entry : replacement.entrySet()) {
                JSONObject current = read(entry.getKey());
                // Only a replacement whose key already holds a value leaves a revision of it.
                if (current != null) write(entry.getKey() + ":revision:" + System.currentTimeMillis() + ":" + UUID.randomUUID(),
                        new JSONObject().put("key", entry.getKey()).put("value", current).put("replaced", System.currentTimeMillis()));
                write(entry.getKey(), entry.getValue());
            }
        });
    }

    /** True once this device holds the peer's identity key, from a session either way. */
    boolean accountingKnownIdentity(String peer) throws Exception {
        // Non-UUID peers return false without touching the store.
        return peer.matches(UUID_PATTERN) && store.getIdentity(address(peer)) != null;
    }

    // ---------------------------------------------------------------- history transfer

    JSONArray historyJobs() throws Exception {
        JSONArray jobs = new JSONArray();
        // Returns the computer ids, the key suffix after history-job398:.
        for (String key : keys()) if (key.startsWith("history-job398:")) jobs.put(key.substring("history-job398:".length()));
        return jobs;
    }

    JSONObject historyJob(String computer, JSONObject job, boolean clear) throws Exception {
        uuid(computer);
        // clear removes the job and returns null; a null job reads it; otherwise the job is stored
        // and returned.
        if (clear) { removeApp("history-job398:" + computer); return null; }
        if (job == null) return read("history-job398:" + computer);
        write("history-job398:" + computer, job);
        return job;
    }

    void revokeHistoryJob(String computer) throws Exception {
        JSONObject job = historyJob(computer, null, false);
        String transfer = job == null ? "" : job.optString("transfer");
        // The spool is removed only for a valid transfer id with an existing spool directory; the
        // job record is removed in every case.
        if (HistoryExport.uuid(transfer) && new File(historySpoolRoot401(), "history401-" + transfer).exists())
            new HistoryAttachments.PacketSpool(historySpoolRoot401(), transfer, false).remove();
        historyJob(computer, null, true);
    }

    File historySpoolRoot401() throws Exception {
        File root = new File(context.getNoBackupFilesDir(), "history-spool401/" + owner);
        // The directory is created on demand, and a failure to create it throws.
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Storage unavailable");
        return root;
    }

    /** Plain bytes of a chat attachment: a file of this device, or the downloaded and decrypted one. */
    byte[] historyAttachment(JSONObject descriptor) throws Exception {
        File file;
        String local = descriptor.optString("localFile");
        // A local file is used only when its name has no path part; otherwise the attachment is
        // fetched.
        if (!local.isEmpty() && new File(local).getName().equals(local)) file = new File(mediaRoot(), local);
        else file = MediaTransfer.fetch(context, descriptor);
        byte[] plain = Files.readAllBytes(file.toPath());
        // With a declared size, the plain bytes must be 28 fewer: a size of 1028 requires exactly
        // 1000 bytes.
        if (descriptor.has("size") && plain.length != descriptor.getLong("size") - 28) throw new IOException("Attachment size mismatch");
        return plain;
    }

    /** Every 1:1 chat and group as staged history messages, with the groups they need. */
    JSONObject prepareHistorySnapshot() throws Exception {
        String account = account(false).getString("id");
        JSONArray messages = new JSONArray();
        JSONArray groups = new JSONArray();
        int excluded = 0;
        LinkedHashMap<String, JSONObject> records = records();
        for (String peer : conversations(records)) {
            JSONObject projected = HistoryAttachments.project(account, peer, snapshot(peer, records));
            excluded += projected.getInt("excluded");
            JSONArray values = projected.getJSONArray("messages");
            for (int i = 0; i < values.length(); i++) messages.put(values.get(i));
        }
        for (String key : keys()) if (key.startsWith("group:")) {
            JSONObject group = read(key);
            // Purged groups and groups with a blank name are skipped.
            if (group == null || group.optBoolean("purged") || group.optString("name").trim().isEmpty()) continue;
            String id = group.getString("id");
            JSONObject projected = HistoryAttachments.projectGroup(account, id, GroupChat.messages(this, id));
            excluded += projected.getInt("excluded");
            JSONArray values = projected.getJSONArray("messages");
            // A group with no projected messages is not listed among the needed groups.
            if (values.length() == 0) continue;
            for (int i = 0; i < values.length(); i++) messages.put(values.get(i));
            groups.put(new JSONObject().put("id", id).put("name", group.getString("name"))
                    .put("detailsRevision", Math.max(1, group.optLong("detailsRevision", group.optLong("revision", 1)))));
        }
        return new JSONObject().put("messages", messages).put("groups", groups).put("excluded", excluded);
    }

    JSONObject receiveLinkedHistory(PhoneLink.Identity identity, PhoneHistoryInbox.Progress progress) throws Exception {
        JSONObject linked = StageSession.linked(context);
        // Only a linked device has the linked state this sync needs.
        if (linked == null) throw new IllegalStateException("Not a linked device");
        // Each unit of history work runs inside store.atomic, with get, put and remove mapped to
        // read, write and removeApp.
        PhoneHistory.Store history = work -> store.atomic(() -> work.run(new PhoneHistory.Tx() {
            public JSONObject get(String key) throws Exception { return read(key); }
            public void put(String key, JSONObject value) throws Exception { write(key, value); }
            public void remove(String key) throws Exception { removeApp(key); }
        }));
        return new PhoneHistoryInbox(linked.getString("userId"), linked.getString("sourceDevice"), deviceId,
                linked.getString("linkId"), identity, history, this::sessionRequest, this::validateSession, progress).sync();
    }

    // ---------------------------------------------------------------- linked devices

    /**
     * Whether 1:1 messages go through the account's device directory (own linked devices get
     * copies). Checked at most once a minute per owner.
     */
    private boolean routing() throws Exception {
        RoutingEligibility eligibility;
        synchronized (ROUTING) {
            // The eligibility is looked up under the ROUTING monitor, but refreshed outside it.
            eligibility = ROUTING.computeIfAbsent(owner + ":" + deviceId, key -> new RoutingEligibility());
        }
        return eligibility.refresh(false, System.currentTimeMillis(), new RoutingEligibility.Port() {
            public JSONObject eligibility() throws Exception { return StageSession.routingEligibility(context); }
            public JSONObject register() throws Exception {
                // Registering announces protocol 1 to the capabilities route.
                return sessionRequest("/api/computers/capabilities", new JSONObject().put("protocol", 1));
            }
        });
    }

    /** The linked fan-out's access to this store and session. */
    private final class LinkedPort implements LinkedPhoneDelivery.Port {
        /**
         * Fails once the session marker changed.
         */
        public void active() throws Exception { validateSession(); }
        public JSONObject load(String key) throws Exception { return read(key); }
        public void save(String key, JSONObject value) throws Exception { write(key, value); }
        public void remove(String key) throws Exception { removeApp(key); }
        public JSONObject atomic(LinkedPhoneDelivery.Work work) throws Exception { return store.atomic(work::run); }
        public JSONObject request(String path, JSONObject body) throws Exception {
            try {
                return sessionRequest(path, body);
            } catch (StageSession.AuthFailure failure) {
                // A 409 becomes LinkedPhoneDelivery.Rejected carrying the server's code; other
                // failures pass through.
                if (failure.status == 409) throw new LinkedPhoneDelivery.Rejected(failure.code);
                throw failure;
            }
        }
        public boolean needsBundle(String device) { return !store.containsSession(address(device)); }
        /**
         * Like seal, but with no outbox: the prekey bundle is processed only when no session
         * exists yet.
         */
        public JSONObject encrypt(String device, JSONObject linked, JSONObject prekey) throws Exception {
            SignalProtocolAddress address = address(device);
            if (!store.containsSession(address)) {
                if (prekey == null) throw new IllegalStateException("No session");
                new SessionBuilder(store, address).process(bundle(prekey));
            }
            CiphertextMessage message = new SessionCipher(store, address)
                    .encrypt(linked.toString().getBytes(StandardCharsets.UTF_8));
            return new JSONObject().put("id", linked.getString("id")).put("recipient", device)
                    .put("type", message.getType()).put("body", b64(message.serialize()));
        }
        public JSONObject attachment(String messageId, String device, JSONObject metadata, String claimId) {
            // The descriptor holds the blob id and its key; every device of the directory reads the
            // same stored blob.
            return metadata;
        }
    }

    /**
     * A linked copy: an own copy sent from another device of this account becomes an outgoing
     * intent, a copy from the peer an inbox row indexed for read sync.
     */
    private JSONObject linked(JSONObject event, JSONObject body) throws Exception {
        String sender = event.getString("sender");
        String id = event.getString("id");
        JSONObject wire = event.getJSONObject("linked");
        // The devices this store knows (its contacts, with their userId) and the chat that the
        // other account's copies already file into.
        List<JSONObject> devices = scan("contact:");
        // The chat is looked up by peerUser for own copies and by authorUser for copies from the
        // peer.
        JSONObject chat = read("linked-chat:" + wire.optString(wire.optBoolean("own") ? "peerUser" : "authorUser"));
        String selected = chat == null ? null : chat.getString("peer");
        if (wire.optBoolean("own")) {
            LinkedOwnCopy.Plan plan = LinkedOwnCopy.plan(body, event, accountId, devices, selected);
            JSONObject existing = read("intent:" + id);
            LinkedOwnCopy.checkExisting(existing, plan.intent);
            // An existing intent must match the plan; a new one is written directly as accepted.
            if (existing == null) write("intent:" + id, plan.intent.put("state", "accepted"));
            write("accepted:" + id, new JSONObject().put("accepted", true).put("linked", true));
            write("linked-chat:" + plan.peerUser, new JSONObject().put("peer", plan.peer));
            // This marker makes inbound treat the same event as a repeat.
            write("linked-copy402:" + sender + ":" + id, new JSONObject().put("intent", id));
            // Own copies return null, so they are neither returned by receive nor notified.
            return null;
        }
        LinkedOwnCopy.Incoming incoming = LinkedOwnCopy.incoming(body, event, accountId, devices, selected);
        // The row is filed under the chat peer chosen by LinkedOwnCopy, not under the wire sender.
        String key = "inbox:" + incoming.peer + ":" + id;
        JSONObject existing = read(key);
        LinkedOwnCopy.checkIncoming(existing, incoming.message);
        // An existing row is returned only for the same sequence, following inbound's repeat rule.
        if (existing != null) return existing.optLong("notificationSequence") == event.getLong("sequence") ? existing : null;
        JSONObject row = incoming.message.put("senderName", body.optString("senderName"))
                .put("notificationSequence", event.getLong("sequence"));
        write(key, row);
        write("linked-chat:" + incoming.authorUser, new JSONObject().put("peer", incoming.peer));
        // The route lets a notification for this sequence open the chat and message.
        write("notification-route:" + event.getLong("sequence"), new JSONObject().put("chat", incoming.peer)
                .put("message", id).put("group", false).put("wireChat", sender));
        // The new row is passed to LinkedPhoneRead.message through ReadStore.
        LinkedPhoneRead.message(new ReadStore(), row);
        return row;
    }

    /**
     * Gives LinkedPhoneRead get and put on this store's records.
     */
    private final class ReadStore implements LinkedPhoneRead.Store {
        public JSONObject get(String key) throws Exception { return read(key); }
        public void put(String key, JSONObject value) throws Exception { write(key, value); }
    }

    /** Read events that the account's other devices reported, and the linked receipts. */
    private boolean linkedReads() throws Exception {
        boolean changed = false;
        ReadStore reads = new ReadStore();
        JSONObject page;
        do {
            // Each page starts from the cursor stored in the records and is applied inside
            // store.atomic with that cursor.
            long committed = LinkedPhoneRead.cursor(reads);
            page = sessionRequest("/api/computers/read", new JSONObject().put("cursor", committed));
            JSONObject body = page;
            store.atomic(() -> { LinkedPhoneRead.sync(reads, body, committed); return null; });
            // Pages are fetched until the server reports no more; any page with events counts as a
            // change.
            changed |= page.getJSONArray("events").length() > 0;
        } while (page.getBoolean("more"));
        JSONArray receipts = sessionRequest("/api/computers/receipts", new JSONObject()).optJSONArray("receipts");
        for (int i = 0; receipts != null && i < receipts.length(); i++) {
            JSONObject receipt = receipts.getJSONObject(i);
            JSONObject intent = read("intent:" + receipt.optString("id"));
            // LinkedPhoneRead.receipt decides whether the receipt applies to the stored intent and
            // this device.
            if (!LinkedPhoneRead.receipt(receipt, intent, deviceId)) continue;
            boolean read = !receipt.isNull("read_at") && receipt.optLong("read_at") > 0;
            if (read && read("read:" + receipt.getString("id")) == null)
                write("read:" + receipt.getString("id"), new JSONObject().put("id", receipt.getString("id")).put("read_at", receipt.getLong("read_at")));
            // The receipt record is replaced, with delivered as the larger of the delivered and
            // notification times.
            write("receipt:" + receipt.getString("id"), new JSONObject().put("id", receipt.getString("id"))
                    .put("delivered", Math.max(receipt.optLong("delivered"), receipt.optLong("notification_at"))));
            state(receipt.getString("id"), read ? "read" : "delivered");
            changed = true;
        }
        return changed;
    }

    // ---------------------------------------------------------------- encoding

    private static String b64(byte[] data) { return Base64.encodeToString(data, Base64.NO_WRAP); }

    /**
     * Inverse of b64, both without line wrapping.
     */
    private static byte[] un64(String data) { return Base64.decode(data, Base64.NO_WRAP); }

    /**
     * Lowercase hex of the digest, two digits per byte, 64 characters.
     */
    private static String sha256(String value) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)))
            out.append(String.format(java.util.Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }
}
