/*
 * Holds this phone's two key pairs, Ed25519 for signing and X25519 for key agreement, and serves
 * them to PhoneLink through sign and agree. create makes fresh pairs; save writes all four keys as
 * Base64 JSON, with the ticket when given, sealed with the session key and committed
 * synchronously; load opens that entry and rebuilds the pairs with pair. save obtains the key
 * through PhonePending.key(), which creates it when missing, while load only reads it, so a stored
 * entry with no key fails instead of being opened under a new one.
 */
package am.iri.next;

import android.content.Context;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * This phone's pairing identity: an Ed25519 key that signs the claim and an X25519 key that opens
 * the session result and history keys. Stored sealed under a name, "pending" while pairing and
 * the link id afterwards, together with the pairing ticket when there is one.
 */
final class PhoneLinkIdentity implements PhoneLink.Identity {
    /** The X.509 header of a raw 32-byte X25519 key (the same bytes as PhoneLink's). */
    private static final byte[] X_PREFIX = {48, 42, 48, 5, 6, 3, 43, 101, 110, 3, 33, 0};
    private static final String PREFS = "phone-link-identity402";

    static final class Saved {
        final PhoneLinkIdentity identity;
        /** The ticket of /api/computers/request, or null when none was saved. */
        final JSONObject ticket;

        Saved(PhoneLinkIdentity identity, JSONObject ticket) {
            this.identity = identity;
            this.ticket = ticket;
        }
    }

    private final KeyPair signing;
    private final KeyPair encryption;

    private PhoneLinkIdentity(KeyPair signing, KeyPair encryption) {
        this.signing = signing;
        this.encryption = encryption;
    }

    static PhoneLinkIdentity create() throws Exception {
        return new PhoneLinkIdentity(KeyPairGenerator.getInstance("Ed25519").generateKeyPair(),
                KeyPairGenerator.getInstance("X25519").generateKeyPair());
    }

    /** Returns null when nothing is stored under name. */
    static Saved load(Context context, String name) throws Exception {
        // A missing entry is the only case that returns null; a stored entry that cannot be opened
        // throws instead.
        String sealed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(name, null);
        if (sealed == null) return null;
        var keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        var key = (SecretKey) keyStore.getKey(StageSession.ALIAS, null);
        if (key == null) throw new IOException("Session key unavailable");
        // The binding string includes the name, the same string save uses for that name, so an
        // entry copied to another name is opened with a different binding.
        JSONObject stored = new JSONObject(StageSession.open402(key, sealed, "phone-link-identity-v1:" + name));
        PhoneLinkIdentity identity = new PhoneLinkIdentity(
                pair("Ed25519", stored.getString("signingPublic"), stored.getString("signingPrivate")),
                pair("X25519", stored.getString("encryptionPublic"), stored.getString("encryptionPrivate")));
        // optJSONObject yields null when no ticket was stored, which start() treats as a pending
        // entry to begin again.
        return new Saved(identity, stored.optJSONObject("ticket"));
    }

    static void save(Context context, String name, PhoneLinkIdentity identity, JSONObject ticket) throws Exception {
        // Public keys are stored in their X.509 encoding and private keys in PKCS#8, the formats
        // pair decodes them from.
        JSONObject stored = new JSONObject()
                .put("signingPublic", encode(identity.signing.getPublic().getEncoded()))
                .put("signingPrivate", encode(identity.signing.getPrivate().getEncoded()))
                .put("encryptionPublic", encode(identity.encryption.getPublic().getEncoded()))
                .put("encryptionPrivate", encode(identity.encryption.getPrivate().getEncoded()));
        if (ticket != null) stored.put("ticket", ticket);
        // A false commit throws, so callers never go on as if the keys were persisted.
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(name, StageSession.seal(PhonePending.key(), stored.toString(), "phone-link-identity-v1:" + name)).commit())
            throw new IOException("phone_link_save_failed");
    }

    static void remove(Context context, String name) throws Exception {
        // Removing a name that is not stored still commits and succeeds.
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(name).commit())
            throw new IOException("phone_link_save_failed");
    }

    @Override public String signingPublicKey() {
        return encode(signing.getPublic().getEncoded());
    }

    @Override public String encryptionPublicKey() {
        return encode(encryption.getPublic().getEncoded());
    }

    @Override public byte[] sign(byte[] message) throws Exception {
        // A new Signature per call keeps no state between messages.
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(signing.getPrivate());
        signature.update(message);
        return signature.sign();
    }

    /** X25519 with the peer's raw 32-byte public key. */
    @Override public byte[] agree(byte[] peerRaw) throws Exception {
        if (peerRaw == null || peerRaw.length != 32) throw new IllegalArgumentException("invalid_link_key");
        // The 12-byte header is copied into a 44-byte array whose tail is zero; the 32 peer bytes
        // then fill offsets 12 to 43, since 12 + 32 = 44.
        byte[] der = Arrays.copyOf(X_PREFIX, 44);
        System.arraycopy(peerRaw, 0, der, 12, 32);
        PublicKey peer = KeyFactory.getInstance("X25519").generatePublic(new X509EncodedKeySpec(der));
        KeyAgreement agreement = KeyAgreement.getInstance("X25519");
        agreement.init(encryption.getPrivate());
        // A single phase marked last completes the agreement, so generateSecret returns the shared
        // secret.
        agreement.doPhase(peer, true);
        return agreement.generateSecret();
    }

    /**
     * Reverses save's encoding: Base64 text back to X.509 and PKCS#8 bytes, then keys of the given
     * algorithm.
     */
    private static KeyPair pair(String algorithm, String publicKey, String privateKey) throws Exception {
        KeyFactory factory = KeyFactory.getInstance(algorithm);
        PublicKey open = factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        PrivateKey secret = factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
        return new KeyPair(open, secret);
    }

    private static String encode(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }
}
