/*
 * Checks the desktop-pairing keys and the chat-history transfer. The first test stores and reloads
 * a pairing identity and rejects an altered fingerprint. It then verifies the Ed25519 claim
 * signature and plays the approving phone: deriving a secret with `HistoryAgreement`, sealing a
 * session with AES-GCM, and checking that `openResult` opens it. The second test projects a chat
 * with `HistoryExport`, packs it into a manifest and chunks, and feeds them to a `PhoneHistory`
 * whose store is an in-memory map.
 */
package am.iri.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pairing identity and the history envelope as PhoneLink and PhoneHistory open them. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLinkKeysTest {
    /** The server and its origin setting exist before NextApplication loads StageSession. */
    @BeforeClass
    public static void origin() throws Exception { StandIn.server(); }

    @Test
    public void aStoredIdentitySignsItsClaimAndOpensTheResultSealedForIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The link is built from the identity as reloaded from storage, so both the save and the
        // load are exercised.
        PhoneLinkIdentity.save(app, "pending", PhoneLinkIdentity.create(), null);
        PhoneLink link = new PhoneLink(PhoneLinkIdentity.load(app, "pending").identity, System::currentTimeMillis);
        JSONObject request = link.request("Pixel", "android");
        String signing = request.getString("publicKey"), encryption = request.getString("encryptionKey");
        // The expected fingerprint is the hash of the canonical JSON array holding the version
        // label and both public keys.
        String id = UUID.randomUUID().toString(), fingerprint = PhoneLink.hash(PhoneLink.json(new JSONArray().put("iri-computer-v1").put(signing).put(encryption)));
        try {
            // Replaces every occurrence of the first character with 'a', or with 'b' when it
            // already is 'a', so the first character always differs. `verify` must then throw.
            HistoryKey.verify(signing, encryption, fingerprint.replace(fingerprint.charAt(0), fingerprint.charAt(0) == 'a' ? 'b' : 'a'));
            fail();
        } catch (SecurityException expected) { }
        // A ticket carrying the correct fingerprint and expiring a minute from now.
        link.acceptTicket(new JSONObject().put("id", id).put("nonce", "n".repeat(43)).put("fingerprint", fingerprint)
                .put("expires", System.currentTimeMillis() + 60_000));

        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(signing))));
        // The signed message is the pairing label, the ticket id and the nonce, joined by
        // newlines.
        verifier.update(("iri-desktop-pairing-v1\n" + id + "\n" + "n".repeat(43)).getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.getDecoder().decode(link.claimRequest().getString("signature"))));

        // The approving phone's side: a fresh agreement with the key the QR code vouched for.
        HistoryKey.Result agreed = new HistoryAgreement().derive(PhoneLink.xRaw(encryption));
        String token = standin.MessengerServer.token();
        JSONObject session = new JSONObject().put("token", token).put("userId", UUID.randomUUID().toString())
                .put("expires", System.currentTimeMillis() + 86_400_000L).put("sourceDevice", UUID.randomUUID().toString());
        // A fresh 12-byte GCM nonce, with the AES key derived from the agreed secret, the ticket
        // id and the result label.
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(PhoneLink.derive(agreed.secret, id, "iri-computer-result-v1"), "AES"), new GCMParameterSpec(128, nonce));
        // The ticket id is bound as associated data, so a result sealed for another id would fail
        // to open.
        cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(session.toString().getBytes(StandardCharsets.UTF_8));
        // Keeps the 12-byte header of the link's own 44-byte encoded key and puts the agreement's
        // 32-byte public key after it, giving a key in the same encoding.
        byte[] spki = Arrays.copyOf(Base64.getDecoder().decode(encryption), 44);
        System.arraycopy(agreed.publicKey, 0, spki, 12, 32);
        // `doFinal` appends the 16-byte tag after the ciphertext, so the two are split into
        // separate fields here.
        JSONObject opened = link.openResult(new JSONObject().put("id", id).put("publicKey", Base64.getEncoder().encodeToString(spki))
                .put("nonce", Base64.getEncoder().encodeToString(nonce))
                .put("ciphertext", Base64.getEncoder().encodeToString(Arrays.copyOf(sealed, sealed.length - 16)))
                .put("tag", Base64.getEncoder().encodeToString(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length))));
        assertEquals(token, opened.getString("token"));
        // `openResult` adds the ticket id to the opened session as `linkId`.
        assertEquals(id, opened.getString("linkId"));

        PhoneLinkIdentity.remove(app, "pending");
        assertNull(PhoneLinkIdentity.load(app, "pending"));
    }

    @Test
    public void aProjectedChatIsPackedSoPhoneHistoryTakesEveryChunk() throws Exception {
        String account = UUID.randomUUID().toString(), peer = UUID.randomUUID().toString();
        JSONArray chat = new JSONArray();
        long now = System.currentTimeMillis();
        // 150 ordinary messages; even indexes are outgoing.
        for (int i = 0; i < 150; i++) chat.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("text", "сообщение " + i).put("outgoing", i % 2 == 0).put("created", now + i));
        // An empty text, a deleted message and the id "42" make the three messages the projection
        // leaves out.
        chat.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("text", "").put("created", now));
        chat.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("text", "удалено").put("deleted", true).put("created", now));
        chat.put(new JSONObject().put("id", "42").put("text", "без id").put("created", now));
        JSONObject projected = HistoryExport.project(account, peer, chat);
        assertEquals(3, projected.getInt("excluded"));

        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        JSONObject frame = new JSONObject().put("account", account).put("source", UUID.randomUUID().toString())
                .put("target", UUID.randomUUID().toString()).put("transfer", UUID.randomUUID().toString());
        // Returns a binding, a manifest and the chunks. The 150 messages fill two chunks.
        JSONObject prepared = HistoryExport.make(projected.getJSONArray("messages"), frame, key);
        assertEquals(2, prepared.getJSONArray("chunks").length());

        Map<String, JSONObject> stored = new HashMap<>();
        // Each transaction runs straight against the map, with no isolation.
        PhoneHistory.Store store = work -> work.run(new PhoneHistory.Tx() {
            public JSONObject get(String name) { return stored.get(name); }
            public void put(String name, JSONObject value) { stored.put(name, value); }
            public void remove(String name) { stored.remove(name); }
        });
        try (PhoneHistory receiver = new PhoneHistory(store, key, prepared.getJSONObject("binding"))) {
            // The manifest goes in before any chunk, and the last chunk's progress reports
            // completion.
            receiver.accept(prepared.getJSONObject("manifest"));
            JSONObject progress = null;
            for (int i = 0; i < 2; i++) progress = receiver.accept(prepared.getJSONArray("chunks").getJSONObject(i));
            assertTrue(progress.getBoolean("complete"));
            assertEquals(150, progress.getInt("received"));
        }
        JSONObject first = chat.getJSONObject(0);
        // Message 0 is outgoing, so it is stored under `history:<peer>:out:<id>`.
        assertEquals("сообщение 0", stored.get("history:" + peer + ":out:" + first.getString("id")).getString("text"));
    }
}
