package am.iri.next;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * The application token of a sign-up that waits for approval, kept between launches. It is a
 * bearer secret, so it is sealed with the session key like the session itself. "" means none.
 */
final class PhonePending {
    private static final String BINDING = "phone-pending-v1";

    private PhonePending() {}

    static String load(Context context) throws Exception {
        String sealed = context.getSharedPreferences("phone-auth", Context.MODE_PRIVATE).getString("pending", null);
        if (sealed == null) return "";
        var keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        var key = (SecretKey) keyStore.getKey(StageSession.ALIAS, null);
        if (key == null) throw new IOException("Session key unavailable");
        return StageSession.open402(key, sealed, BINDING);
    }

    /** An empty token removes the stored one. */
    static void save(Context context, String token) throws Exception {
        var editor = context.getSharedPreferences("phone-auth", Context.MODE_PRIVATE).edit();
        if (token.isEmpty()) editor.remove("pending");
        else editor.putString("pending", StageSession.seal(key(), token, BINDING));
        if (!editor.commit()) throw new IOException("Application persistence failed");
    }

    /** The session key, created the way StageSession.save creates it when it is missing. */
    static SecretKey key() throws Exception {
        var keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        var key = (SecretKey) keyStore.getKey(StageSession.ALIAS, null);
        if (key != null) return key;
        var generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(StageSession.ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
