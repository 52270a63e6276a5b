/*
 * Hands requests to a native library, which is loaded once when the class first initializes.
 */
package am.iri.messenger;

public final class NativeCryptoService {
    static {
        // A missing library makes class initialization fail with UnsatisfiedLinkError.
        System.loadLibrary("iri_crypto_core");
    }

    private NativeCryptoService() {
    }

    public static native byte[] apply(Object request, byte[] headerKey, byte[] psk);
}
