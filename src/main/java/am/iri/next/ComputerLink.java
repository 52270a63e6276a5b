package am.iri.next;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pairs a new device (a computer, or a second phone) that shows the QR text
 * iri://link-computer?v=1&id=<pairing id>&key=<fingerprint of its keys>, and then moves this
 * phone's history to it. inspect checks the pairing against the QR key; approve seals the new
 * device's session to its X25519 key, hands the sealed result to the server and records a history
 * job; advance runs one step of that job each time it is called: it waits for the device to claim,
 * prepares the encrypted packets in the spool, uploads the key envelope, the manifest and (for a
 * desktop) the accounting snapshot, then the packets, until the device reports it has finished.
 */
final class ComputerLink {
    /**
     * What the session transport offers for one computer: the allowed routes, this account and
     * device, the stored history job, attachments, the spool folder and the snapshots.
     */
    interface Port {
        JSONObject request(String path, JSONObject body) throws Exception;
        String account() throws Exception;
        String source() throws Exception;
        JSONObject load() throws Exception;
        void save(JSONObject job) throws Exception;
        void clear() throws Exception;
        byte[] attachment(JSONObject descriptor) throws Exception;
        File historySpoolRoot() throws Exception;
        String accountingSnapshot(String path) throws Exception;
        JSONObject snapshot() throws Exception;
        boolean supportsAccounting();
    }

    /** DER header of an X25519 SubjectPublicKeyInfo; the raw 32-byte key follows it. */
    private static final byte[] X_PREFIX = {48, 42, 48, 5, 6, 3, 43, 101, 110, 3, 33, 0};
    private static final Pattern LINK = Pattern.compile(
            "iri://link-computer\\?v=1&id=([a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12})&key=([a-f0-9]{64})");
    /** Linked sessions last 30 days; the receiving side refuses more than 31. */
    private static final long SESSION_MS = 30L * 86_400_000L;
    /** Packets sent per advance call, and how far uploads may run ahead of the device. */
    private static final int BATCH = 8, AHEAD = 32;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Port port;
    private final HistoryKey.Agreement agreement;

    ComputerLink(Port port, HistoryKey.Agreement agreement) {
        this.port = port;
        this.agreement = agreement;
    }

    /**
     * Accepts only the exact pairing text (surrounding blanks aside, at most 512 characters) and
     * returns {v, id, key}; anything else throws.
     */
    static JSONObject parse(String raw) throws Exception {
        String text = raw == null ? "" : raw.trim();
        Matcher match = LINK.matcher(text);
        if (text.length() > 512 || !match.matches()) throw new IllegalArgumentException("invalid_pairing_link");
        return new JSONObject().put("v", 1).put("id", match.group(1)).put("key", match.group(2));
    }

    /**
     * Fetches the pending pairing the QR names and returns it with the QR key once the keys it
     * carries hash to that key. The dialog shows its label and platform; approve takes it as is.
     */
    JSONObject inspect(String raw, long now) throws Exception {
        JSONObject link = parse(raw);
        String id = link.getString("id");
        JSONObject pairing = port.request("/api/computers/inspect", new JSONObject().put("id", id));
        if (!id.equals(pairing.optString("id"))) throw new SecurityException("pairing_mismatch");
        if (pairing.has("expires") && pairing.getLong("expires") <= now) throw new IllegalArgumentException("pairing_expired");
        String platform = pairing.optString("platform");
        if (!Arrays.asList("android", "ios", "macos", "windows").contains(platform)) throw new IllegalArgumentException("invalid_pairing_platform");
        HistoryKey.verify(pairing.getString("publicKey"), pairing.getString("encryptionKey"), link.getString("key"));
        JSONObject claim = new JSONObject().put("id", id).put("key", link.getString("key")).put("label", pairing.optString("label"))
                .put("platform", platform).put("publicKey", pairing.getString("publicKey")).put("encryptionKey", pairing.getString("encryptionKey"));
        if (pairing.has("expires")) claim.put("expires", pairing.getLong("expires"));
        return claim;
    }

    /**
     * Mints the new device's session token, seals {token, userId, expires, sourceDevice} to the
     * device's X25519 key (HKDF salt = pairing id, label "iri-computer-result-v1", AES-GCM with
     * the id as associated data), gives the sealed result and the token to the server, and
     * records the history job for the device.
     */
    JSONObject approve(JSONObject claim, long now) throws Exception {
        String id = claim.getString("id"), key = claim.getString("key");
        if (!HistoryExport.uuid(id) || claim.optLong("expires", Long.MAX_VALUE) <= now) throw new IllegalArgumentException("pairing_expired");
        HistoryKey.verify(claim.getString("publicKey"), claim.getString("encryptionKey"), key);
        String account = port.account(), source = port.source();
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        Arrays.fill(raw, (byte) 0);
        long expires = now + SESSION_MS;
        byte[] plain = new JSONObject().put("token", token).put("userId", account).put("expires", expires)
                .put("sourceDevice", source).toString().getBytes(StandardCharsets.UTF_8);
        JSONObject result;
        try {
            result = sealTo(claim.getString("encryptionKey"), id, "iri-computer-result-v1", plain, id.getBytes(StandardCharsets.UTF_8)).put("id", id);
        } finally { Arrays.fill(plain, (byte) 0); }
        JSONObject approved = port.request("/api/computers/approve", new JSONObject().put("id", id).put("key", key)
                .put("result", result).put("token", token).put("expires", expires));
        port.save(new JSONObject().put("v", 1).put("computer", id).put("platform", claim.getString("platform"))
                .put("label", claim.optString("label")).put("encryptionKey", claim.getString("encryptionKey"))
                .put("publicKey", claim.getString("publicKey")).put("account", account).put("source", source)
                .put("created", now).put("state", "waiting"));
        return approved;
    }

    /** Ends the device's session; the port then drops its history job. */
    JSONObject revoke(String computer) throws Exception {
        return port.request("/api/computers/revoke", new JSONObject().put("id", computer));
    }

    /**
     * One step of the history job; null when there is none. The result carries state (waiting,
     * preparing-files, preparing-accounting) before the upload, then phase, receivedChunks and
     * totalChunks, and complete once the device has finished.
     */
    JSONObject advance(long now) throws Exception {
        JSONObject job = port.load();
        if (job == null) return null;
        String account = port.account(), source = port.source();
        // A job belongs to the account and device that approved the pairing.
        if (!account.equals(job.optString("account")) || !source.equals(job.optString("source"))) throw new SecurityException("history_owner_changed");
        String computer = job.getString("computer");
        if (!job.has("transfer")) {
            // Saved before the first start so that a retry asks for the same transfer.
            job.put("transfer", UUID.randomUUID().toString());
            port.save(job);
        }
        String transfer = job.getString("transfer");
        if (!job.has("target")) {
            JSONObject started = port.request("/api/computers/history/start", new JSONObject().put("computer", computer).put("transfer", transfer));
            // The device has not claimed its session yet.
            if (started.optBoolean("waiting")) return new JSONObject().put("state", "waiting").put("complete", false);
            String target = started.optString("target");
            if (!transfer.equals(started.optString("id")) || !computer.equals(started.optString("computer")) || !account.equals(started.optString("account"))
                    || !source.equals(started.optString("source")) || !HistoryExport.uuid(target) || target.equals(source))
                throw new SecurityException("history_route_mismatch");
            port.save(job.put("target", target).put("state", "files"));
            return new JSONObject().put("state", "preparing-files").put("complete", false);
        }
        String target = job.getString("target");
        JSONObject binding = HistoryExport.binding(account, source, target, transfer);
        File root = port.historySpoolRoot();
        switch (job.getString("state")) {
            case "files": {
                prepare(job, binding, root);
                boolean desktop = "macos".equals(job.optString("platform")) || "windows".equals(job.optString("platform"));
                port.save(job.put("state", desktop && port.supportsAccounting() ? "accounting" : "upload"));
                if (job.getString("state").equals("accounting")) return new JSONObject().put("state", "preparing-accounting").put("complete", false);
                return progress(job, 0);
            }
            case "accounting": {
                // The snapshot carries the pairing (channel417) the desktop seals its commands
                // with; it travels sealed with the history key, outside the packet stream.
                String snapshot = port.accountingSnapshot(target);
                byte[] key = Base64.getDecoder().decode(job.getString("key"));
                try {
                    job.put("accounting", HistoryExport.seal(new JSONObject().put("snapshot", snapshot), binding, key, "accounting", 0));
                } finally { Arrays.fill(key, (byte) 0); }
                port.save(job.put("state", "upload"));
                return progress(job, 0);
            }
            case "upload":
                return upload(job, root, transfer);
            default:
                throw new IllegalArgumentException("invalid_history_job");
        }
    }

    /**
     * Writes every sealed packet to the spool and keeps in the job the history key, the sealed
     * manifest, the packet digests, the number of message packets and the key envelope for the
     * target device.
     */
    private void prepare(JSONObject job, JSONObject binding, File root) throws Exception {
        String transfer = binding.getString("transfer");
        // A spool left by an interrupted preparation is discarded; nothing was uploaded from it.
        if (new File(root.getCanonicalFile(), "history401-" + transfer).exists()) new HistoryAttachments.PacketSpool(root, transfer, false).remove();
        HistoryAttachments.PacketSpool spool = new HistoryAttachments.PacketSpool(root, transfer, true);
        JSONObject snapshot = port.snapshot();
        JSONArray messages = snapshot.getJSONArray("messages"), groups = snapshot.optJSONArray("groups");
        if (!"macos".equals(job.optString("platform")) && !"windows".equals(job.optString("platform"))) {
            // A new phone holds none of the group records a group history needs, and would refuse
            // it; it gets the personal chats.
            JSONArray personal = new JSONArray();
            for (int i = 0; i < messages.length(); i++) if (!messages.getJSONObject(i).has("group")) personal.put(messages.getJSONObject(i));
            messages = personal;
            groups = null;
        }
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        try {
            JSONObject prepared = HistoryAttachments.makeStaged(messages, groups, binding, key, port::attachment, spool::write);
            JSONArray digests = prepared.getJSONArray("packetDigests");
            // Message packets come first; the manifest lists the file parts that follow them.
            JSONObject manifest = new JSONObject(new String(PhoneLink.decrypt(key, prepared.getJSONObject("manifest"),
                    aad("iri-history-v1", binding, "manifest", 0), 1, 1024 * 1024), StandardCharsets.UTF_8));
            long parts = 0;
            JSONArray files = manifest.optJSONArray("files");
            for (int i = 0; files != null && i < files.length(); i++) parts += files.getJSONObject(i).getLong("parts");
            byte[] history = key.clone();
            byte[] aad = PhoneLink.json(new JSONArray().put("iri-history-key-v1").put(job.getString("computer")).put(binding.getString("account"))
                    .put(binding.getString("source")).put(binding.getString("target")).put(transfer));
            JSONObject envelope;
            try { envelope = sealTo(job.getString("encryptionKey"), transfer, "iri-history-key-v1", history, aad).put("v", 1); }
            finally { Arrays.fill(history, (byte) 0); }
            job.put("key", Base64.getEncoder().encodeToString(key)).put("manifest", prepared.getJSONObject("manifest"))
                    .put("digests", digests).put("total", digests.length()).put("text", digests.length() - parts)
                    .put("keyEnvelope", envelope).put("uploaded", 0).put("acknowledged", 0);
        } finally { Arrays.fill(key, (byte) 0); }
    }

    /**
     * Announces the transfer once (key envelope, manifest, packet count, accounting), then sends
     * the next packets from the spool; the answer tells how many the device has taken and whether
     * it has finished, which ends the job and removes the spool.
     */
    private JSONObject upload(JSONObject job, File root, String transfer) throws Exception {
        JSONObject status;
        if (!job.optBoolean("announced")) {
            JSONObject announce = new JSONObject().put("id", transfer).put("keyEnvelope", job.getJSONObject("keyEnvelope"))
                    .put("manifest", job.getJSONObject("manifest")).put("chunks", job.getInt("total"));
            if (job.has("accounting")) announce.put("accounting", job.getJSONObject("accounting"));
            status = checked(port.request("/api/computers/history/upload", announce), transfer);
            port.save(job.put("announced", true));
        } else {
            status = checked(port.request("/api/computers/history/upload", new JSONObject().put("id", transfer)), transfer);
        }
        HistoryAttachments.PacketSpool spool = new HistoryAttachments.PacketSpool(root, transfer, false);
        JSONArray digests = job.getJSONArray("digests");
        int total = job.getInt("total");
        for (int sent = 0; !status.optBoolean("finished") && sent < BATCH; sent++) {
            int index = job.getInt("uploaded");
            if (index >= total || index >= status.optInt("acknowledged") + AHEAD) break;
            JSONObject packet = spool.read(index, digests.getString(index));
            status = checked(port.request("/api/computers/history/upload", new JSONObject().put("id", transfer).put("index", index).put("packet", packet)), transfer);
            port.save(job.put("uploaded", index + 1));
        }
        if (status.optBoolean("finished")) {
            port.clear();
            spool.remove();
            return new JSONObject().put("complete", true).put("receivedChunks", total).put("totalChunks", total);
        }
        port.save(job.put("acknowledged", status.optInt("acknowledged")));
        return progress(job, status.optInt("acknowledged"));
    }

    private static JSONObject checked(JSONObject status, String transfer) {
        if (!transfer.equals(status.optString("id"))) throw new SecurityException("history_route_mismatch");
        return status;
    }

    private static JSONObject progress(JSONObject job, int received) throws Exception {
        long text = job.getLong("text");
        String phase = job.has("accounting") && !job.optBoolean("announced") ? "accounting" : received < text || text == job.getLong("total") ? "text" : "files";
        return new JSONObject().put("complete", false).put("phase", phase).put("receivedChunks", received).put("totalChunks", job.getInt("total"));
    }

    private static byte[] aad(String label, JSONObject binding, String kind, int index) throws Exception {
        return PhoneLink.json(new JSONArray().put(label).put(binding.getString("account")).put(binding.getString("source"))
                .put(binding.getString("target")).put(binding.getString("transfer")).put(kind).put(index));
    }

    /**
     * Seals plain to the holder of an X25519 key: a fresh key pair from the agreement, HKDF of the
     * shared secret with salt and label, AES-256-GCM with aad; returns {publicKey, nonce,
     * ciphertext, tag} with the tag apart, in padded Base64.
     */
    private JSONObject sealTo(String encryptionKey, String salt, String label, byte[] plain, byte[] aad) throws Exception {
        HistoryKey.Result agreed = agreement.derive(PhoneLink.xRaw(encryptionKey));
        byte[] key = null, sealed = null;
        try {
            if (agreed.publicKey == null || agreed.publicKey.length != 32) throw new IllegalArgumentException("invalid_link_agreement");
            key = PhoneLink.derive(agreed.secret, salt, label);
            byte[] nonce = new byte[12];
            RANDOM.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(aad);
            sealed = cipher.doFinal(plain);
            byte[] publicKey = Arrays.copyOf(X_PREFIX, 44);
            System.arraycopy(agreed.publicKey, 0, publicKey, 12, 32);
            Base64.Encoder encoder = Base64.getEncoder();
            return new JSONObject().put("publicKey", encoder.encodeToString(publicKey)).put("nonce", encoder.encodeToString(nonce))
                    .put("ciphertext", encoder.encodeToString(Arrays.copyOf(sealed, sealed.length - 16)))
                    .put("tag", encoder.encodeToString(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length)));
        } finally {
            if (agreed.secret != null) Arrays.fill(agreed.secret, (byte) 0);
            if (key != null) Arrays.fill(key, (byte) 0);
            if (sealed != null) Arrays.fill(sealed, (byte) 0);
        }
    }
}
