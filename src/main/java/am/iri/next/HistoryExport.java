package am.iri.next;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The authenticated history envelope: text messages projected from a chat, packed into chunks of
 * at most 100 messages and 1 MiB, and sealed with AES-256-GCM under a 32-byte history key for one
 * account, source, target and transfer. PhoneHistory opens what this seals.
 */
final class HistoryExport {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** 12 MiB of message metadata per transfer, the receiver's limit. */
    private static final int MAX_HISTORY = 12582912, MAX_PACKET = 1048576;

    private HistoryExport() {}

    static void require(boolean ok) {
        if (!ok) throw new IllegalArgumentException("invalid_history_export");
    }

    /** A lowercase hyphenated UUID. */
    static boolean uuid(String value) {
        return value != null && value.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}");
    }

    /** Exactly these four keys: the receiver compares the binding as a whole. */
    static JSONObject binding(String account, String source, String target, String transfer) throws Exception {
        require(uuid(account) && uuid(source) && uuid(target) && uuid(transfer) && !source.equals(target));
        return new JSONObject().put("account", account).put("source", source).put("target", target).put("transfer", transfer);
    }

    static byte[] bytes(JSONObject value) {
        return PhoneLink.json(value);
    }

    static byte[] bytes(JSONArray value) {
        return PhoneLink.json(value);
    }

    /**
     * The AAD names the binding, kind and index, so a packet opens only at its own place in its
     * own transfer. The plaintext is zeroed after sealing.
     */
    static JSONObject seal(JSONObject value, JSONObject binding, byte[] key, String kind, int index) throws Exception {
        require(key != null && key.length == 32 && kind != null && index >= 0);
        JSONObject scope = binding(binding.getString("account"), binding.getString("source"), binding.getString("target"), binding.getString("transfer"));
        byte[] plain = bytes(value), sealed = null;
        try {
            require(plain.length > 0 && plain.length <= MAX_PACKET);
            byte[] nonce = new byte[12];
            RANDOM.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(PhoneLink.json(new JSONArray().put("iri-history-v1").put(scope.getString("account")).put(scope.getString("source"))
                    .put(scope.getString("target")).put(scope.getString("transfer")).put(kind).put(index)));
            sealed = cipher.doFinal(plain);
            // Java appends the 16-byte tag; the envelope carries it apart from the ciphertext.
            Base64.Encoder base64 = Base64.getEncoder();
            return new JSONObject().put("v", 1).put("kind", kind).put("index", index).put("nonce", base64.encodeToString(nonce))
                    .put("ciphertext", base64.encodeToString(Arrays.copyOf(sealed, sealed.length - 16)))
                    .put("tag", base64.encodeToString(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length)));
        } finally {
            Arrays.fill(plain, (byte) 0);
            if (sealed != null) Arrays.fill(sealed, (byte) 0);
        }
    }

    /**
     * A fresh object with only id, peer, outgoing, text and created, each checked. Other fields
     * (attachment, group, sender) are left for the caller to add.
     */
    static JSONObject cleanMessage(JSONObject raw) throws Exception {
        Object id = raw.opt("id"), peer = raw.opt("peer"), outgoing = raw.opt("outgoing"), text = raw.opt("text"), created = raw.opt("created");
        require(id instanceof String && uuid((String) id) && peer instanceof String && uuid((String) peer)
                && outgoing instanceof Boolean && text instanceof String && created instanceof Number);
        long time = ((Number) created).longValue();
        require(((Number) created).doubleValue() == time && time > 0 && time <= 9_007_199_254_740_991L);
        return new JSONObject().put("id", id).put("peer", peer).put("outgoing", outgoing).put("text", text).put("created", time);
    }

    /**
     * The text messages of one chat with peer. Deleted, control, action, accounting, draft, album,
     * group and attachment messages, and those without text, a UUID id or a time, are counted as
     * excluded.
     */
    static JSONObject project(String account, String peer, JSONArray messages) throws Exception {
        require(uuid(account) && uuid(peer));
        JSONArray values = new JSONArray();
        int excluded = 0;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject raw = messages.getJSONObject(i);
            boolean skip = raw.optBoolean("deleted") || raw.optBoolean("control");
            for (String field : new String[] {"action", "accountingShare", "attachmentDraft", "album", "group", "gid", "attachment"})
                skip |= raw.has(field);
            Object id = raw.opt("id"), text = raw.opt("text"), created = raw.opt("created");
            skip |= !(id instanceof String && uuid((String) id)) || !(text instanceof String && !((String) text).isEmpty())
                    || !(created instanceof Number && ((Number) created).doubleValue() == ((Number) created).longValue() && ((Number) created).longValue() > 0);
            if (skip) { excluded++; continue; }
            values.put(cleanMessage(new JSONObject().put("id", id).put("peer", peer).put("outgoing", Boolean.TRUE.equals(raw.opt("outgoing")))
                    .put("text", text).put("created", ((Number) created).longValue())));
        }
        return new JSONObject().put("messages", values).put("excluded", excluded);
    }

    /**
     * A text-only transfer: message chunks sealed "chunk" 0, 1, 2… and a version 1 manifest sealed
     * "manifest" 0. A chunk closes before a message once it holds 100 messages or would exceed
     * 1 MiB. A repeated peer:outgoing:id fails the whole export.
     */
    static JSONObject make(JSONArray staged, JSONObject frame, byte[] key) throws Exception {
        require(key != null && key.length == 32);
        JSONObject binding = binding(frame.getString("account"), frame.getString("source"), frame.getString("target"), frame.getString("transfer"));
        JSONArray history = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < staged.length(); i++) {
            JSONObject message = cleanMessage(staged.getJSONObject(i));
            require(seen.add(message.getString("peer") + ":" + message.getBoolean("outgoing") + ":" + message.getString("id")));
            history.put(message);
        }
        require(bytes(history).length <= MAX_HISTORY);
        JSONArray chunks = new JSONArray(), chunk = new JSONArray();
        for (int i = 0; i < history.length(); i++) {
            JSONObject message = history.getJSONObject(i);
            JSONArray candidate = new JSONArray(chunk.toString()).put(message);
            if (chunk.length() > 0 && (chunk.length() == 100 || bytes(new JSONObject().put("messages", candidate)).length > MAX_PACKET)) {
                chunks.put(seal(new JSONObject().put("messages", chunk), binding, key, "chunk", chunks.length()));
                chunk = new JSONArray();
            }
            chunk.put(message);
        }
        if (chunk.length() > 0) chunks.put(seal(new JSONObject().put("messages", chunk), binding, key, "chunk", chunks.length()));
        JSONObject manifest = new JSONObject().put("v", 1).put("kind", "text-history").put("chunks", chunks.length()).put("messages", history.length());
        return new JSONObject().put("binding", binding).put("manifest", seal(manifest, binding, key, "manifest", 0)).put("chunks", chunks)
                .put("messages", history.length()).put("files", 0).put("fileBytes", 0);
    }
}
