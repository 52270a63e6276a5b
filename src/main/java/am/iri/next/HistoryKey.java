package am.iri.next;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONArray;

/** The key agreement of history transfer and the check of a pairing key fingerprint. */
final class HistoryKey {
    /** The X.509 header of a raw 32-byte Ed25519 key. */
    private static final byte[] ED_PREFIX = {48, 42, 48, 5, 6, 3, 43, 101, 112, 3, 33, 0};

    private HistoryKey() {}

    /** One fresh X25519 agreement with a peer's raw 32-byte public key. */
    interface Agreement { Result derive(byte[] peerPublicKey) throws Exception; }

    /** publicKey: this side's raw 32-byte public key; secret: the 32-byte shared secret. */
    static final class Result {
        final byte[] publicKey;
        final byte[] secret;

        Result(byte[] publicKey, byte[] secret) {
            this.publicKey = publicKey;
            this.secret = secret;
        }
    }

    /**
     * The fingerprint is the SHA-256 hex of ["iri-computer-v1", signing, encryption] as
     * PhoneLink.json writes it. signing must be an Ed25519 and encryption an X25519 public key
     * (44-byte X.509, standard Base64). A mismatch throws SecurityException.
     */
    static void verify(String signingPublicKey, String encryptionPublicKey, String fingerprint) throws Exception {
        byte[] signing = PhoneLink.bytes(signingPublicKey, 44, 44);
        PhoneLink.need(Arrays.equals(Arrays.copyOf(signing, 12), ED_PREFIX), "invalid_link_key");
        PhoneLink.xRaw(encryptionPublicKey);
        String expected = PhoneLink.hash(PhoneLink.json(new JSONArray().put("iri-computer-v1").put(signingPublicKey).put(encryptionPublicKey)));
        if (fingerprint == null || !fingerprint.matches("[a-f0-9]{64}")
                || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), fingerprint.getBytes(StandardCharsets.US_ASCII)))
            throw new SecurityException("phone_link_fingerprint_mismatch");
    }
}
