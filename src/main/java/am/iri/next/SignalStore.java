/*
 * Stores Signal protocol state (local identity, registration id, one-time, signed and Kyber
 * prekeys, peer identities, sessions and sender keys) plus app-defined outbox and app records in
 * one per-owner SQLite table, sealing every value with AES-GCM under an Android Keystore key. Each
 * accessor maps its arguments to a bucket/id pair and goes through get and put, which bind owner,
 * bucket and id into the associated data so that a blob moved to another row fails to decrypt.
 * Decrypted "app" values are kept in a bounded LRU cache that is checked against the stored sealed
 * bytes. All access is synchronized on the instance, atomic groups calls into one SQLite
 * transaction, and close ends use of the store.
 */
package am.iri.next;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ReusedBaseKeyException;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord;
import org.signal.libsignal.protocol.state.IdentityKeyStore;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.protocol.state.SignalProtocolStore;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;

public final class SignalStore implements SignalProtocolStore, AutoCloseable {
    /**
     * Unit of work for atomic; it may throw any exception, which atomic propagates after rolling
     * back.
     */
    public interface Operation<T> { T run() throws Exception; }
    /**
     * The cache holds at most 256 entries and 2 MiB counted as sealed plus plain bytes, and a
     * plaintext over 64 KiB is never cached.
     */
    private static final int APP_CACHE_LIMIT = 256;
    private static final int APP_CACHE_BYTES = 2 * 1024 * 1024;
    private static final int APP_ENTRY_LIMIT = 64 * 1024;
    /**
     * Keeps its own copies of both arrays, so callers changing arrays they passed in or got back
     * cannot alter the cache; sealed identifies the row version the plaintext came from.
     */
    private static final class AppCacheEntry {
        final byte[] sealed;
        final byte[] plain;
        AppCacheEntry(byte[] sealed, byte[] plain) {
            this.sealed = sealed.clone();
            this.plain = plain.clone();
        }
    }
    private final SQLiteDatabase db;
    private final SecretKey key;
    private final String owner;
    /**
     * Access order is on, so each get moves an entry to the end and the first key in iteration is
     * the least recently used one, which rememberApp evicts.
     */
    private final LinkedHashMap<String, AppCacheEntry> appCache = new LinkedHashMap<>(32, .75f, true);
    /**
     * Sum of sealed and plain lengths over all cache entries, changed only by forgetApp and
     * rememberApp and reset by close.
     */
    private int appCacheBytes;

    public SignalStore(Context context, String owner) throws Exception {
        // The owner is part of a file path, a keystore alias and the associated data, so only
        // letters, digits and hyphens are accepted; no "/" or "." can leave the per-owner
        // directory.
        if (!owner.matches("[a-zA-Z0-9-]{1,80}")) throw new IllegalArgumentException("Invalid owner");
        this.owner = owner;
        File directory = new File(context.getNoBackupFilesDir(), "signal-v1/" + owner);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Storage unavailable");
        File database = new File(directory, "records.sqlite");
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        String alias = "am.iri.next.signal.v1." + owner;
        SecretKey key = (SecretKey) ks.getKey(alias, null);
        if (key == null) {
            // A database without its key cannot be decrypted, and a newly generated key would
            // leave every existing row unreadable, so construction fails instead.
            if (database.exists()) throw new IOException("Existing store key unavailable");
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // 256-bit AES key limited to GCM with no padding, for encrypt and decrypt only.
            generator.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256).build());
            key = generator.generateKey();
        }
        this.key = key;
        db = SQLiteDatabase.openOrCreateDatabase(database, null);
        try {
            // Makes SQLite sync to disk at every commit, so a committed transaction survives a
            // crash or power loss.
            db.execSQL("PRAGMA synchronous=FULL");
            // All data shares one table keyed by (bucket,id); the primary key is what lets put
            // overwrite with INSERT OR REPLACE.
            db.execSQL("CREATE TABLE IF NOT EXISTS records(bucket TEXT NOT NULL,id TEXT NOT NULL,value BLOB NOT NULL,PRIMARY KEY(bucket,id))");
            // Identity and registration id are written in one transaction, so either both exist or
            // neither does.
            atomic(() -> {
                if (get("local", "identity") == null) {
                    try (Cursor c = db.rawQuery("SELECT count(*) FROM records", null)) {
                        c.moveToFirst();
                        // Rows without an identity mean the store is inconsistent, so no fresh
                        // identity is generated over them.
                        if (c.getInt(0) != 0) throw new IOException("Incomplete identity");
                    }
                    ECKeyPair keyPair = ECKeyPair.generate();
                    put("local", "identity", new IdentityKeyPair(new IdentityKey(keyPair.getPublicKey()), keyPair.getPrivateKey()).serialize());
                    // nextInt(16383) yields 0 to 16382, so the id is 1 to 16383; it is stored as
                    // decimal UTF-8 text and parsed back by getLocalRegistrationId.
                    int id = new SecureRandom().nextInt(16383) + 1;
                    put("local", "registration", Integer.toString(id).getBytes(StandardCharsets.UTF_8));
                }
                return null;
            });
        } catch (Exception e) {
            // Closing on any setup failure keeps the database handle from leaking before the
            // exception is rethrown.
            db.close();
            throw e;
        }
    }

    /**
     * Drops one cache entry, subtracts its bytes and zeroes its plaintext; callers only ever hold
     * copies, so zeroing affects the cache alone.
     */
    private void forgetApp(String id) {
        AppCacheEntry old = appCache.remove(id);
        if (old != null) {
            appCacheBytes -= old.sealed.length + old.plain.length;
            Arrays.fill(old.plain, (byte) 0);
        }
    }

    private void rememberApp(String id, byte[] sealed, byte[] plain) {
        // Forgetting first keeps a replaced entry from being counted twice; oversized plaintexts
        // are then simply left out of the cache.
        forgetApp(id);
        if (plain.length > APP_ENTRY_LIMIT) return;
        appCache.put(id, new AppCacheEntry(sealed, plain));
        appCacheBytes += sealed.length + plain.length;
        // Evicts from the least-recently-used end until both limits hold; for example, adding a
        // 257th entry removes the oldest one.
        while (appCache.size() > APP_CACHE_LIMIT || appCacheBytes > APP_CACHE_BYTES) {
            forgetApp(appCache.keySet().iterator().next());
        }
    }

    public synchronized <T> T atomic(Operation<T> operation) throws Exception {
        // A call made inside a running transaction joins it, so its writes commit or roll back
        // with the outer one.
        if (db.inTransaction()) return operation.run();
        db.beginTransaction();
        try {
            // If run throws, setTransactionSuccessful is skipped and endTransaction rolls back
            // every write made during the operation.
            T result = operation.run();
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * NUL-separated owner, bucket and id; owner "a", bucket "app", id "x" gives the bytes of
     * "a\0app\0x".
     */
    private byte[] aad(String bucket, String id) {
        return (owner + '\0' + bucket + '\0' + id).getBytes(StandardCharsets.UTF_8);
    }

    // Sealed layout: version byte (1), 12-byte IV, then AES-GCM ciphertext with tag.
    private synchronized byte[] get(String bucket, String id) {
        // Returns null for a missing row and otherwise decrypts, serving "app" rows from the cache
        // when possible.
        try (Cursor c = db.rawQuery("SELECT value FROM records WHERE bucket=? AND id=?",
                new String[]{bucket, id})) {
            if (!c.moveToFirst()) {
                // A missing row also clears any stale cached plaintext for that id.
                if (bucket.equals("app")) forgetApp(id);
                return null;
            }
            byte[] sealed = c.getBlob(0);
            // 29 is the 1 version byte, 12-byte IV and 16-byte tag of an empty plaintext; a 5-byte
            // plaintext seals to 34 bytes.
            if (sealed.length < 29 || sealed[0] != 1) throw new IllegalStateException("Invalid sealed record");
            if (bucket.equals("app")) {
                AppCacheEntry cached = appCache.get(id);
                // A hit needs the stored sealed bytes to equal the cached ones; put always draws a
                // fresh IV, so any rewrite misses and is decrypted afresh.
                if (cached != null && Arrays.equals(cached.sealed, sealed)) return cached.plain.clone();
                forgetApp(id);
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Bytes 1 to 12 are the IV, and the tag is 128 bits.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOfRange(sealed, 1, 13)));
            cipher.updateAAD(aad(bucket, id));
            // doFinal checks the tag and throws on a wrong key, altered bytes or mismatched
            // associated data.
            byte[] plain = cipher.doFinal(sealed, 13, sealed.length - 13);
            if (bucket.equals("app")) rememberApp(id, sealed, plain);
            return plain;
        } catch (Exception e) {
            // Every failure, a bad tag included, becomes an IllegalStateException, so a corrupt
            // row is never reported as missing.
            throw new IllegalStateException("Cannot read protected record", e);
        }
    }

    private synchronized void put(String bucket, String id, byte[] plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed; the provider generates a fresh one for each encryption, read back
            // with getIV after doFinal.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cipher.updateAAD(aad(bucket, id));
            byte[] body = cipher.doFinal(plain);
            byte[] iv = cipher.getIV();
            byte[] sealed = new byte[13 + body.length];
            sealed[0] = 1;
            // The layout reserves exactly 12 IV bytes, matching the range get reads.
            System.arraycopy(iv, 0, sealed, 1, 12);
            System.arraycopy(body, 0, sealed, 13, body.length);
            // put leaves the app cache alone; the next get notices that the sealed bytes changed.
            db.execSQL("INSERT OR REPLACE INTO records VALUES(?,?,?)", new Object[]{bucket, id, sealed});
        } catch (Exception e) {
            throw new IllegalStateException("Cannot save protected record", e);
        }
    }

    private synchronized void remove(String bucket, String id) {
        // Deleting a row that does not exist changes nothing.
        db.delete("records", "bucket=? AND id=?", new String[]{bucket, id});
    }

    private synchronized List<String> ids(String bucket) {
        ArrayList<String> result = new ArrayList<>();
        // There is no ORDER BY, so the order of the returned ids is not defined.
        try (Cursor c = db.rawQuery("SELECT id FROM records WHERE bucket=?", new String[]{bucket})) {
            while (c.moveToNext()) {
                result.add(c.getString(0));
            }
        }
        return result;
    }

    /**
     * The name is Base64-encoded because the Base64 alphabet has no ':', so the separator before
     * the device id stays unambiguous; name "bob" with device 2 gives "Ym9i:2".
     */
    private String address(SignalProtocolAddress address) {
        return Base64.encodeToString(address.getName().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                + ':' + address.getDeviceId();
    }

    /**
     * Turns a missing row into InvalidKeyIdException for the load methods.
     */
    private byte[] required(String bucket, int id) throws InvalidKeyIdException {
        byte[] value = get(bucket, Integer.toString(id));
        if (value == null) throw new InvalidKeyIdException("Key not found");
        return value;
    }

    @Override
    public synchronized IdentityKeyPair getIdentityKeyPair() {
        try {
            return new IdentityKeyPair(get("local", "identity"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized int getLocalRegistrationId() {
        // The constructor writes this row together with the identity, so it exists once
        // construction succeeds.
        return Integer.parseInt(new String(get("local", "registration"), StandardCharsets.UTF_8));
    }

    @Override
    public synchronized IdentityKeyStore.IdentityChange saveIdentity(SignalProtocolAddress address, IdentityKey identityKey) {
        // A different key for a known address throws instead of replacing it, so the only value
        // ever returned is NEW_OR_UNCHANGED; the same key is rewritten with a new IV.
        IdentityKey known = getIdentity(address);
        if (known != null && !known.equals(identityKey))
            throw new IllegalStateException("Identity change requires verification");
        put("identity", address(address), identityKey.serialize());
        return IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED;
    }

    @Override
    public synchronized boolean isTrustedIdentity(SignalProtocolAddress address, IdentityKey identityKey, IdentityKeyStore.Direction direction) {
        IdentityKey known = getIdentity(address);
        // Trust on first use: an unknown address is trusted, a known one only with the same key,
        // and direction is not considered.
        return known == null || known.equals(identityKey);
    }

    @Override
    public synchronized IdentityKey getIdentity(SignalProtocolAddress address) {
        byte[] value = get("identity", address(address));
        try {
            return value == null ? null : new IdentityKey(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized PreKeyRecord loadPreKey(int preKeyId) throws InvalidKeyIdException {
        byte[] value = required("prekey", preKeyId);
        try {
            return new PreKeyRecord(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void storePreKey(int preKeyId, PreKeyRecord record) {
        put("prekey", Integer.toString(preKeyId), record.serialize());
    }

    @Override
    public synchronized boolean containsPreKey(int preKeyId) {
        return get("prekey", Integer.toString(preKeyId)) != null;
    }

    @Override
    public synchronized void removePreKey(int preKeyId) {
        remove("prekey", Integer.toString(preKeyId));
    }

    @Override
    public synchronized SignedPreKeyRecord loadSignedPreKey(int signedPreKeyId) throws InvalidKeyIdException {
        byte[] value = required("signed", signedPreKeyId);
        try {
            return new SignedPreKeyRecord(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void storeSignedPreKey(int signedPreKeyId, SignedPreKeyRecord record) {
        put("signed", Integer.toString(signedPreKeyId), record.serialize());
    }

    @Override
    public synchronized boolean containsSignedPreKey(int signedPreKeyId) {
        return get("signed", Integer.toString(signedPreKeyId)) != null;
    }

    @Override
    public synchronized void removeSignedPreKey(int signedPreKeyId) {
        remove("signed", Integer.toString(signedPreKeyId));
    }

    @Override
    public synchronized List<SignedPreKeyRecord> loadSignedPreKeys() {
        ArrayList<SignedPreKeyRecord> records = new ArrayList<>();
        try {
            // Ids are parsed back to ints; one bad id or unreadable record aborts the whole list.
            for (String id : ids("signed")) records.add(loadSignedPreKey(Integer.parseInt(id)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return records;
    }

    @Override
    public synchronized KyberPreKeyRecord loadKyberPreKey(int kyberPreKeyId) throws InvalidKeyIdException {
        byte[] value = required("kyber", kyberPreKeyId);
        try {
            return new KyberPreKeyRecord(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void storeKyberPreKey(int kyberPreKeyId, KyberPreKeyRecord record) {
        put("kyber", Integer.toString(kyberPreKeyId), record.serialize());
    }

    @Override
    public synchronized boolean containsKyberPreKey(int kyberPreKeyId) {
        return get("kyber", Integer.toString(kyberPreKeyId)) != null;
    }

    @Override
    public synchronized List<KyberPreKeyRecord> loadKyberPreKeys() {
        ArrayList<KyberPreKeyRecord> records = new ArrayList<>();
        try {
            for (String id : ids("kyber")) records.add(loadKyberPreKey(Integer.parseInt(id)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return records;
    }

    @Override
    public synchronized void markKyberPreKeyUsed(int kyberPreKeyId, int signedPreKeyId, ECPublicKey baseKey) throws ReusedBaseKeyException {
        // Each (Kyber id, signed id, base key) triple gets one marker row; a second call with the
        // same triple throws ReusedBaseKeyException.
        String id = kyberPreKeyId + ":" + signedPreKeyId + ":"
                + Base64.encodeToString(baseKey.serialize(), Base64.NO_WRAP);
        if (get("used-kyber", id) != null) throw new ReusedBaseKeyException();
        put("used-kyber", id, new byte[]{1});
    }

    @Override
    public synchronized SessionRecord loadSession(SignalProtocolAddress address) {
        byte[] value = get("session", address(address));
        try {
            return value == null ? null : new SessionRecord(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void storeSession(SignalProtocolAddress address, SessionRecord record) {
        put("session", address(address), record.serialize());
    }

    @Override
    public synchronized boolean containsSession(SignalProtocolAddress address) {
        SessionRecord record = loadSession(address);
        // A stored record without a sender chain counts as no session.
        return record != null && record.hasSenderChain();
    }

    @Override
    public synchronized void deleteSession(SignalProtocolAddress address) {
        remove("session", address(address));
    }

    @Override
    public synchronized List<SessionRecord> loadExistingSessions(List<SignalProtocolAddress> addresses) throws NoSessionException {
        ArrayList<SessionRecord> result = new ArrayList<>();
        for (SignalProtocolAddress address : addresses) {
            SessionRecord record = loadSession(address);
            // Fails on the first address without a session, discarding the records already loaded.
            if (record == null) throw new NoSessionException(address, "Missing session");
            result.add(record);
        }
        return result;
    }

    @Override
    public synchronized List<Integer> getSubDeviceSessions(String name) {
        // The prefix is built the way address() builds ids; as Base64 has no ':', "Ym9i:" matches
        // only the sessions for "bob".
        String encodedName = Base64.encodeToString(name.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + ':';
        ArrayList<Integer> devices = new ArrayList<>();
        for (String id : ids("session")) {
            if (!id.startsWith(encodedName)) continue;
            int device = Integer.parseInt(id.substring(encodedName.length()));
            // Device 1 is left out of the result.
            if (device != 1) devices.add(device);
        }
        return devices;
    }

    @Override
    public synchronized void deleteAllSessions(String name) {
        String encodedName = Base64.encodeToString(name.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + ':';
        // ids returns a separate list, so removing rows during the loop does not disturb the
        // iteration.
        for (String id : ids("session"))
            if (id.startsWith(encodedName)) remove("session", id);
    }

    @Override
    public synchronized SenderKeyRecord loadSenderKey(SignalProtocolAddress sender, UUID distributionId) {
        // The id is the peer address, ':' and the UUID text, for example "Ym9i:2:" followed by the
        // UUID.
        byte[] value = get("sender-key", address(sender) + ':' + distributionId);
        try {
            return value == null ? null : new SenderKeyRecord(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void storeSenderKey(SignalProtocolAddress sender, UUID distributionId, SenderKeyRecord record) {
        put("sender-key", address(sender) + ':' + distributionId, record.serialize());
    }

    public synchronized void saveOutbox(String id, byte[] body) {
        byte[] old = get("outbox", id);
        // Outbox entries are write-once: different bytes for an existing id throw, identical bytes
        // just reseal the row.
        if (old != null && !Arrays.equals(old, body)) throw new IllegalStateException("Immutable outbox conflict");
        put("outbox", id, body);
    }

    public synchronized byte[] loadOutbox(String id) { return get("outbox", id); }

    /**
     * Reads go through the app cache and return a copy of the plaintext.
     */
    public synchronized byte[] readApp(String scope) { return get("app", scope); }

    public synchronized void writeApp(String scope, byte[] plain) { put("app", scope, plain); }

    public synchronized void removeApp(String scope) {
        // The cache entry is dropped before the row, so no plaintext for the scope remains after
        // removal.
        forgetApp(scope);
        remove("app", scope);
    }

    public synchronized List<String> appIds() { return ids("app"); }

    public synchronized List<String> outboxIds() { return ids("outbox"); }

    @Override
    public synchronized void close() {
        // Cached plaintexts are zeroed before the map is cleared; the database closes last, after
        // which further calls fail.
        for (AppCacheEntry entry : appCache.values()) Arrays.fill(entry.plain, (byte) 0);
        appCache.clear();
        appCacheBytes = 0;
        db.close();
    }
}
