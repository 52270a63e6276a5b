/*
 * Stand-in for the desktop computer that pairs with the phone (another program: the desktop
 * application of the messenger). It does the computer's side of the linking protocol for real
 * against the server: it makes its Ed25519 and X25519 keys, asks for a pairing and shows the QR
 * text iri://link-computer?v=1&id=...&key=..., claims the pairing with its signature until the
 * phone has approved it, opens the sealed session (X25519, HKDF "iri-computer-result-v1",
 * AES-GCM), registers its device keys, takes the history the phone sends (pending, read, the key
 * envelope "iri-history-key-v1", the sealed manifest and packets, acknowledge, finish) and
 * exchanges accounting commands with the phone through the pairing the phone put in the
 * accounting snapshot ("iri-accounting417").
 *
 * Run alone: java standin.DesktopComputer <origin> [label] [macos|windows]
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyType;

public final class DesktopComputer {
    /** A refusal from the server: HTTP status and the code of its error body. */
    public static final class Refused extends IOException {
        public final int status;
        public final String code;
        Refused(int status, String code) { super(status + " " + code); this.status = status; this.code = code; }
    }

    /** One history transfer being received. */
    private static final class Receiving {
        String id, account, source, target;
        byte[] key;
        JSONObject manifest;
        int next, total;
        boolean complete;
        JSONArray files;
        int file;
        ByteArrayOutputStream part = new ByteArrayOutputStream();
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final String origin, label, platform;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final KeyPair signing, encryption;
    private String pairing, nonce;
    private long pairingExpires;
    /** The session the phone sealed for this computer, once claimed. */
    public String token, userId, sourceDevice, deviceId;
    public long sessionExpires;
    /** Messages of the received history, in the order they came, and its files by id (SHA-256 hex). */
    public final JSONArray messages = new JSONArray();
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Group details the history listed. */
    public final JSONArray groups = new JSONArray();
    /** The latest accounting snapshot from the phone (its books, and channel417: the pairing). */
    public JSONObject accounting;
    private final Map<String, Receiving> receiving = new LinkedHashMap<>();

    public DesktopComputer(String origin, String label, String platform) throws Exception {
        this.origin = origin;
        this.label = label;
        this.platform = platform;
        signing = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        encryption = KeyPairGenerator.getInstance("X25519").generateKeyPair();
    }

    /** Asks for a pairing and returns the text its QR code shows. */
    public String request() throws Exception {
        String publicKey = b64(signing.getPublic().getEncoded()), encryptionKey = b64(encryption.getPublic().getEncoded());
        JSONObject ticket = post("/api/computers/request", new JSONObject().put("label", label).put("platform", platform)
                .put("publicKey", publicKey).put("encryptionKey", encryptionKey), null);
        String fingerprint = hex(sha256(json(new JSONArray().put("iri-computer-v1").put(publicKey).put(encryptionKey))));
        if (!fingerprint.equals(ticket.getString("fingerprint"))) throw new SecurityException("pairing_fingerprint_mismatch");
        pairing = ticket.getString("id");
        nonce = ticket.getString("nonce");
        pairingExpires = ticket.getLong("expires");
        return "iri://link-computer?v=1&id=" + pairing + "&key=" + fingerprint;
    }

    /**
     * Claims the pairing once: false while the phone has not approved it; true when the sealed
     * session is opened.
     */
    public boolean claim() throws Exception {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(signing.getPrivate());
        signer.update(("iri-desktop-pairing-v1\n" + pairing + "\n" + nonce).getBytes(StandardCharsets.UTF_8));
        JSONObject result;
        try {
            result = post("/api/computers/claim", new JSONObject().put("id", pairing).put("signature", b64(signer.sign())), null);
        } catch (Refused refused) {
            if (refused.status == 409 && "pairing_pending".equals(refused.code)) return false;
            throw refused;
        }
        if (!pairing.equals(result.getString("id"))) throw new SecurityException("pairing_result_mismatch");
        byte[] key = hkdf(agree(result.getString("publicKey")), pairing, "iri-computer-result-v1");
        JSONObject session = new JSONObject(new String(open(key, result, pairing.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        if (!session.getString("token").matches("[A-Za-z0-9_-]{43}") || !ComputerRoutes.uuid(session.getString("userId"))
                || !ComputerRoutes.uuid(session.getString("sourceDevice")) || session.getLong("expires") <= now
                || session.getLong("expires") > now + 31L * 86_400_000L) throw new SecurityException("invalid_pairing_session");
        token = session.getString("token");
        userId = session.getString("userId");
        sourceDevice = session.getString("sourceDevice");
        sessionExpires = session.getLong("expires");
        return true;
    }

    /** Claims every second until the phone approves, at most until the QR code expires or timeout. */
    public void awaitClaim(long timeout) throws Exception {
        long until = Math.min(pairingExpires, System.currentTimeMillis() + timeout);
        while (!claim()) {
            if (System.currentTimeMillis() >= until) throw new IOException("pairing_not_approved");
            Thread.sleep(1000);
        }
    }

    /** Registers this computer's device keys with its new session and learns its device id. */
    public String register() throws Exception {
        IdentityKeyPair identity = IdentityKeyPair.generate();
        ECKeyPair signed = ECKeyPair.generate();
        KEMKeyPair kyber = KEMKeyPair.generate(KEMKeyType.KYBER_1024);
        JSONArray preKeys = new JSONArray();
        for (int id = 1; id <= 10; id++) preKeys.put(new JSONObject().put("id", id).put("publicKey", b64(ECKeyPair.generate().getPublicKey().serialize())));
        byte[] signedPublic = signed.getPublicKey().serialize(), kyberPublic = kyber.getPublicKey().serialize();
        JSONObject registered = post("/api/devices", new JSONObject().put("registrationId", 1 + RANDOM.nextInt(16380))
                .put("identityKey", b64(identity.getPublicKey().serialize()))
                .put("signedPreKey", new JSONObject().put("id", 1).put("publicKey", b64(signedPublic))
                        .put("signature", b64(identity.getPrivateKey().calculateSignature(signedPublic))))
                .put("kyberPreKey", new JSONObject().put("id", 1).put("publicKey", b64(kyberPublic))
                        .put("signature", b64(identity.getPrivateKey().calculateSignature(kyberPublic))))
                .put("preKeys", preKeys), token);
        deviceId = registered.getString("deviceId");
        return deviceId;
    }

    /**
     * One pass over the history waiting for this computer: for each transfer, opens the key
     * envelope, reads and acknowledges the packets the phone has uploaded, and finishes it once
     * every packet is in. Returns {transfers:[{id, received, total, complete}]}.
     */
    public JSONObject sync() throws Exception {
        JSONObject pending = post("/api/computers/history/pending", new JSONObject(), token);
        if (!pairing.equals(pending.getString("computer"))) throw new SecurityException("history_route_mismatch");
        JSONArray out = new JSONArray(), list = pending.getJSONArray("transfers");
        for (int i = 0; i < list.length(); i++) {
            JSONObject scope = list.getJSONObject(i);
            String id = scope.getString("id");
            if (!userId.equals(scope.getString("account")) || !sourceDevice.equals(scope.getString("source")) || !deviceId.equals(scope.getString("target")))
                throw new SecurityException("history_route_mismatch");
            Receiving transfer = receiving.get(id);
            for (int page = 0; page < 100; page++) {
                JSONObject read = post("/api/computers/history/read", new JSONObject().put("id", id), token);
                if (transfer == null) transfer = begin(scope, read);
                if (read.has("accounting") && accounting == null) accounting(transfer, read.getJSONObject("accounting"));
                if (transfer.complete) break;
                JSONObject packet = read.optJSONObject("packet");
                if (packet == null) break;
                int index = packet.getInt("index");
                if (index != transfer.next || !"chunk".equals(packet.getString("kind"))) throw new SecurityException("history_chunk_out_of_order");
                apply(transfer, new JSONObject(new String(open(transfer.key, packet, aad(transfer, "chunk", index)), StandardCharsets.UTF_8)));
                JSONObject ack = post("/api/computers/history/acknowledge", new JSONObject().put("id", id).put("index", index), token);
                if (ack.getInt("acknowledged") != index + 1) throw new SecurityException("invalid_history_ack");
                transfer.next = index + 1;
                transfer.complete = transfer.next == transfer.total;
            }
            if (transfer.complete) {
                JSONObject finished = post("/api/computers/history/finish", new JSONObject().put("id", id), token);
                if (!finished.optBoolean("finished")) throw new SecurityException("invalid_history_finish");
            }
            out.put(new JSONObject().put("id", id).put("received", transfer.next).put("total", transfer.total).put("complete", transfer.complete));
        }
        return new JSONObject().put("transfers", out);
    }

    /** Opens the history key sealed to this computer and the manifest. */
    private Receiving begin(JSONObject scope, JSONObject read) throws Exception {
        Receiving transfer = new Receiving();
        transfer.id = scope.getString("id");
        transfer.account = scope.getString("account");
        transfer.source = scope.getString("source");
        transfer.target = scope.getString("target");
        JSONObject envelope = read.getJSONObject("keyEnvelope");
        byte[] key = hkdf(agree(envelope.getString("publicKey")), transfer.id, "iri-history-key-v1");
        transfer.key = open(key, envelope, json(new JSONArray().put("iri-history-key-v1").put(pairing).put(transfer.account)
                .put(transfer.source).put(transfer.target).put(transfer.id)));
        if (transfer.key.length != 32) throw new SecurityException("invalid_history_key");
        JSONObject sealed = read.getJSONObject("manifest");
        transfer.manifest = new JSONObject(new String(open(transfer.key, sealed, aad(transfer, "manifest", 0)), StandardCharsets.UTF_8));
        int version = transfer.manifest.getInt("v");
        String kind = version == 1 ? "text-history" : version == 2 ? "personal-history" : version == 3 ? "mixed-history" : "";
        if (!kind.equals(transfer.manifest.getString("kind"))) throw new SecurityException("invalid_history_manifest");
        transfer.total = transfer.manifest.getInt("chunks");
        transfer.files = transfer.manifest.optJSONArray("files") == null ? new JSONArray() : transfer.manifest.getJSONArray("files");
        JSONArray listed = transfer.manifest.optJSONArray("groups");
        for (int i = 0; listed != null && i < listed.length(); i++) groups.put(listed.getJSONObject(i));
        transfer.complete = transfer.total == 0;
        receiving.put(transfer.id, transfer);
        return transfer;
    }

    /** Keeps the messages of a message packet, or adds a file part and checks a whole file against its id. */
    private void apply(Receiving transfer, JSONObject value) throws Exception {
        JSONArray batch = value.optJSONArray("messages");
        if (batch != null) {
            if (transfer.file > 0 || transfer.part.size() > 0) throw new SecurityException("history_messages_after_files");
            for (int i = 0; i < batch.length(); i++) messages.put(batch.getJSONObject(i));
            return;
        }
        JSONObject part = value.getJSONObject("file");
        JSONObject file = transfer.files.getJSONObject(transfer.file);
        if (!file.getString("id").equals(part.getString("id"))) throw new SecurityException("invalid_history_file");
        transfer.part.write(Base64.getDecoder().decode(part.getString("data")));
        if (part.getInt("index") + 1 < file.getInt("parts")) return;
        byte[] whole = transfer.part.toByteArray();
        if (whole.length != file.getLong("bytes") || !hex(sha256(whole)).equals(file.getString("id"))) throw new SecurityException("history_file_hash_mismatch");
        files.put(file.getString("id"), whole);
        transfer.part = new ByteArrayOutputStream();
        transfer.file++;
    }

    /** The accounting snapshot the phone sealed with the history key. */
    private void accounting(Receiving transfer, JSONObject sealed) throws Exception {
        JSONObject value = new JSONObject(new String(open(transfer.key, sealed, aad(transfer, "accounting", 0)), StandardCharsets.UTF_8));
        snapshot(value.getString("snapshot"));
    }

    private void snapshot(String encoded) throws Exception {
        JSONObject snapshot = new JSONObject(new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8));
        JSONObject channel = snapshot.getJSONObject("channel417");
        if (channel.getInt("v") != 1 || !pairing.equals(channel.getString("computer")) || !userId.equals(channel.getString("account"))
                || !sourceDevice.equals(channel.getString("source")) || !deviceId.equals(channel.getString("target")))
            throw new SecurityException("accounting_channel_mismatch");
        accounting = snapshot;
    }

    /** The book of the latest snapshot with this id, or null. */
    public JSONObject book(String id) throws Exception {
        JSONArray books = accounting == null ? new JSONArray() : accounting.getJSONArray("books");
        for (int i = 0; i < books.length(); i++) if (id.equals(books.getJSONObject(i).optString("id"))) return books.getJSONObject(i);
        return null;
    }

    /**
     * Seals an accounting command {id, computer417, book, action, entry?, basis, values} for the
     * phone and queues it; basis is the book's in the latest snapshot. Returns the command id.
     */
    public String command(String book, String action, String entry, JSONObject values) throws Exception {
        String id = UUID.randomUUID().toString();
        JSONObject command = new JSONObject().put("id", id).put("computer417", pairing).put("book", book).put("action", action).put("values", values);
        if (entry != null) command.put("entry", entry);
        JSONObject current = book(book);
        if (current != null) command.put("basis", current.getString("basis"));
        post("/api/computers/accounting/command", new JSONObject().put("id", id).put("packet", sealAccounting(id, "command", command)), token);
        return id;
    }

    /**
     * The phone's answer to a command {id, ok, error, snapshot}, or null while it has not
     * answered; the snapshot it carries becomes the latest.
     */
    public JSONObject result(String id) throws Exception {
        JSONObject reply = post("/api/computers/accounting/result", new JSONObject().put("id", id), token);
        if (reply.optBoolean("pending")) return null;
        JSONObject result = openAccounting(id, "result", reply.getJSONObject("packet"));
        if (!id.equals(result.getString("id"))) throw new SecurityException("accounting_result_mismatch");
        snapshot(result.getString("snapshot"));
        return result;
    }

    private byte[] accountingAad(String id, String type) throws Exception {
        JSONObject channel = accounting.getJSONObject("channel417");
        return new JSONArray().put("iri-accounting417").put(channel.getString("computer")).put(channel.getString("account"))
                .put(channel.getString("source")).put(channel.getString("target")).put(id).put(type).toString().getBytes(StandardCharsets.UTF_8);
    }

    private JSONObject sealAccounting(String id, String type, JSONObject value) throws Exception {
        if (accounting == null) throw new IllegalStateException("accounting_not_paired");
        byte[] key = Base64.getDecoder().decode(accounting.getJSONObject("channel417").getString("key"));
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(accountingAad(id, type));
        byte[] sealed = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("v", 1).put("nonce", b64(nonce)).put("ciphertext", b64(Arrays.copyOf(sealed, sealed.length - 16)))
                .put("tag", b64(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length)));
    }

    private JSONObject openAccounting(String id, String type, JSONObject packet) throws Exception {
        byte[] key = Base64.getDecoder().decode(accounting.getJSONObject("channel417").getString("key"));
        return new JSONObject(new String(open(key, packet, accountingAad(id, type)), StandardCharsets.UTF_8));
    }

    // ----- crypto -----

    private static byte[] aad(Receiving transfer, String kind, int index) {
        return json(new JSONArray().put("iri-history-v1").put(transfer.account).put(transfer.source).put(transfer.target)
                .put(transfer.id).put(kind).put(index));
    }

    /** X25519 of this computer's key with a peer key in X.509 form (Base64). */
    private byte[] agree(String peer) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("X25519");
        agreement.init(encryption.getPrivate());
        // The peer key is read by the provider the agreement chose for this computer's key.
        KeyFactory keys = KeyFactory.getInstance("X25519", agreement.getProvider());
        agreement.doPhase(keys.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(peer))), true);
        return agreement.generateSecret();
    }

    /** HKDF-SHA256, one block: extract with salt, expand with label and the counter byte 1. */
    private static byte[] hkdf(byte[] secret, String salt, String label) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] pseudo = mac.doFinal(secret);
        mac.init(new SecretKeySpec(pseudo, "HmacSHA256"));
        mac.update(label.getBytes(StandardCharsets.UTF_8));
        return mac.doFinal(new byte[]{1});
    }

    /** AES-256-GCM open of {nonce, ciphertext, tag} (Base64, tag apart). */
    private static byte[] open(byte[] key, JSONObject sealed, byte[] aad) throws Exception {
        byte[] body = Base64.getDecoder().decode(sealed.getString("ciphertext")), tag = Base64.getDecoder().decode(sealed.getString("tag"));
        byte[] joined = Arrays.copyOf(body, body.length + tag.length);
        System.arraycopy(tag, 0, joined, body.length, tag.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Base64.getDecoder().decode(sealed.getString("nonce"))));
        cipher.updateAAD(aad);
        return cipher.doFinal(joined);
    }

    /** JSON text with plain slashes, as UTF-8: what is hashed and authenticated. */
    private static byte[] json(Object value) {
        return value.toString().replace("\\/", "/").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] sha256(byte[] data) throws Exception { return MessageDigest.getInstance("SHA-256").digest(data); }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    private static String b64(byte[] data) { return Base64.getEncoder().encodeToString(data); }

    // ----- http -----

    private JSONObject post(String path, JSONObject body, String session) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(origin + path)).timeout(Duration.ofSeconds(25))
                .header("Origin", origin).header("Accept", "application/json").header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
        if (session != null) request.header("Authorization", "Bearer " + session);
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        JSONObject json = new JSONObject(response.body());
        if (response.statusCode() < 200 || response.statusCode() >= 300) throw new Refused(response.statusCode(), json.optString("code", json.optString("error")));
        return json;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) { System.out.println("usage: DesktopComputer <origin> [label] [macos|windows]"); return; }
        DesktopComputer desktop = new DesktopComputer(args[0], args.length > 1 ? args[1] : "Desktop", args.length > 2 ? args[2] : "macos");
        System.out.println("QR " + desktop.request());
        desktop.awaitClaim(ComputerRoutes.PAIRING_MS);
        System.out.println("linked to account " + desktop.userId + " as device " + desktop.register());
        int shown = 0;
        while (true) {
            JSONObject status = desktop.sync();
            for (; shown < desktop.messages.length(); shown++) System.out.println("history " + desktop.messages.getJSONObject(shown));
            JSONArray transfers = status.getJSONArray("transfers");
            for (int i = 0; i < transfers.length(); i++) System.out.println("transfer " + transfers.getJSONObject(i));
            Thread.sleep(2000);
        }
    }
}
