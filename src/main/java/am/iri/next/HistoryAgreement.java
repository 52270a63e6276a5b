/*
 * Performs an elliptic-curve key agreement with a key pair generated anew on each call, returning
 * the new public key bytes together with the shared secret computed against the peer's key.
 */
package am.iri.next;

import org.signal.libsignal.protocol.ecc.ECPrivateKey;
import org.signal.libsignal.protocol.ecc.ECPublicKey;

final class HistoryAgreement implements HistoryKey.Agreement {
    @Override
    public HistoryKey.Result derive(byte[] peerPublicKey) throws Exception {
        ECPrivateKey privateKey = ECPrivateKey.generate();
        ECPublicKey publicKey = privateKey.publicKey();
        ECPublicKey peer = ECPublicKey.fromPublicKeyBytes(peerPublicKey);
        return new HistoryKey.Result(publicKey.getPublicKeyBytes(), privateKey.calculateAgreement(peer));
    }
}
