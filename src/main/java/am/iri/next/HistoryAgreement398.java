package am.iri.next;

import org.signal.libsignal.protocol.ecc.ECPrivateKey;
import org.signal.libsignal.protocol.ecc.ECPublicKey;

final class HistoryAgreement398 implements HistoryKey398.Agreement {
    @Override
    public HistoryKey398.Result derive(byte[] peerPublicKey) throws Exception {
        // A fresh key pair is made on every call, so each result carries its own public key and
        // secret.
        ECPrivateKey privateKey = ECPrivateKey.generate();
        ECPublicKey publicKey = privateKey.publicKey();
        ECPublicKey peer = ECPublicKey.fromPublicKeyBytes(peerPublicKey);
        return new HistoryKey398.Result(publicKey.getPublicKeyBytes(), privateKey.calculateAgreement(peer));
    }
}
