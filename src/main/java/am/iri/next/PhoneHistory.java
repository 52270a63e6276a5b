/*
 * Receives an encrypted chat-history transfer from a paired device and writes its messages and
 * attachment files into a transactional key-value store. A manifest packet comes first and fixes
 * the counts, files and groups. Chunk packets then follow in strict index order: all message
 * batches first, then the parts of each file in manifest order. Progress lives in one state record
 * under stateKey, and each packet is handled inside a single Store.transaction. Replaying a packet
 * with an identical plaintext digest only reports progress again.
 */
package am.iri.next;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PhoneHistory implements AutoCloseable {
    /**
     * PART is the size of every file part except a file's last one. MAX_FILE caps both a manifest
     * file's byte count and an attachment's declared size.
     */
    private static final int PART = 256 * 1024, MAX_FILE = 26214372;

    public interface Tx { JSONObject get(String key) throws Exception; void put(String key, JSONObject value) throws Exception; void remove(String key) throws Exception; }
    public interface Work { JSONObject run(Tx tx) throws Exception; }
    /**
     * Store.transaction returns whatever the Work returns. Each accept or status call does all its
     * reads and writes through the one Tx it is given.
     */
    public interface Store { JSONObject transaction(Work work) throws Exception; }

    private final Store store;
    private final byte[] key;
    private final JSONObject binding;
    private final String stateKey;
    private boolean closed;

    /**
     * The 32-byte key is cloned so that close() zeroes only this object's copy. The normalized
     * binding supplies the decryption context and the state key, so one instance serves exactly
     * one transfer id.
     */
    public PhoneHistory(Store store, byte[] key, JSONObject binding) throws Exception {
        need(store != null && key != null && key.length == 32, "invalid_history_key");
        this.store = store;
        this.key = key.clone();
        this.binding = HistoryExport.binding(binding.getString("account"), binding.getString("source"), binding.getString("target"), binding.getString("transfer"));
        this.stateKey = "history-transfer:" + this.binding.getString("transfer");
    }

    private static void need(boolean ok, String error) { PhoneLink.need(ok, error); }
    private static long number(JSONObject value, String key, long max) throws Exception { return PhoneLink.integer(value, key, max); }
    private static boolean sha(String value) { return value != null && value.matches("[a-f0-9]{64}"); }
    /**
     * Store key for a message. Group messages are keyed by sender and direct ones by direction.
     * PhoneHistoryFiles rebuilds these same keys to find an attachment.
     */
    private static String record(JSONObject message) throws Exception {
        return message.optBoolean("group") ? "group-history:" + message.getString("peer") + ":" + message.getString("sender") + ":" + message.getString("id")
            : "history:" + message.getString("peer") + ":" + (message.getBoolean("outgoing") ? "out" : "in") + ":" + message.getString("id");
    }
    /**
     * The transfer id is part of the key, so two transfers of the same file id keep separate
     * parts.
     */
    private String partKey(String file, int index) throws Exception { return "history-file-part:" + binding.getString("transfer") + ":" + file + ":" + index; }

    /**
     * Rejects a group that is missing, inactive, or purged by its own flag or by either purge
     * marker. Both bound devices' ids must appear among its members.
     */
    private JSONObject group(Tx tx, String id) throws Exception {
        JSONObject group = tx.get("group:" + id);
        need(group != null && group.optBoolean("active") && !group.optBoolean("purged") && tx.get("group-purged:" + id) == null && tx.get("purged-group:" + id) == null, "history_group_not_authorized");
        boolean source = false, target = false; JSONArray members = group.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) { String member = members.getJSONObject(i).getString("id"); source |= member.equals(binding.getString("source")); target |= member.equals(binding.getString("target")); }
        need(source && target, "history_group_not_authorized");
        return group;
    }

    /**
     * A name is written only when the manifest's detailsRevision is strictly newer. For example, a
     * stored revision of 3 skips an item at 3 and updates one at 4. The stored group is copied
     * through a string round trip before the two fields are replaced.
     */
    private void groupDetails(Tx tx, JSONArray groups) throws Exception {
        for (int i = 0; i < groups.length(); i++) {
            JSONObject item = groups.getJSONObject(i), group = group(tx, item.getString("id")); long revision = item.getLong("detailsRevision");
            if (revision <= group.optLong("detailsRevision")) continue;
            tx.put("group:" + item.getString("id"), new JSONObject(group.toString()).put("name", item.getString("name")).put("detailsRevision", revision));
        }
    }

    /**
     * Linear scan that returns the first entry whose id matches, or null.
     */
    private static JSONObject find(JSONArray files, String id) throws Exception {
        for (int i = 0; i < files.length(); i++) { JSONObject item = files.getJSONObject(i); if (id.equals(item.optString("id"))) return item; }
        return null;
    }

    private JSONObject message(Tx tx, JSONObject source, JSONObject state) throws Exception {
        JSONObject message = HistoryExport.cleanMessage(source); String peer = message.getString("peer");
        JSONArray groups = state.getJSONArray("groups"), files = state.getJSONArray("files");
        if (source.has("group")) {
            // The group flag must be exactly Boolean true, and the peer must be one of the
            // manifest's groups.
            need(Boolean.TRUE.equals(source.get("group")) && find(groups, peer) != null && HistoryExport.uuid(source.optString("sender")) && source.get("senderName") instanceof String && source.getString("senderName").length() <= 80, "invalid_history_group_message");
            JSONObject group = group(tx, peer); String sender = source.getString("sender"); boolean authorized = sender.equals(binding.getString("source")); JSONArray members = group.getJSONArray("members");
            // A sender counts as local when it is the source id itself, or a member whose
            // sourceDevice is the source id. The message's outgoing flag must agree with that.
            for (int i = 0; i < members.length(); i++) { JSONObject member = members.getJSONObject(i); authorized |= sender.equals(member.optString("id")) && binding.getString("source").equals(member.optString("sourceDevice")); }
            need(message.getBoolean("outgoing") == authorized, "history_group_author_mismatch"); message.put("group", true).put("sender", sender).put("senderName", source.getString("senderName"));
        } else {
            // A direct message may not address any id that is a manifest group or a stored group.
            need(find(groups, peer) == null && tx.get("group:" + peer) == null, "history_group_route_required");
        }
        if (source.has("attachment")) {
            JSONObject attachment = source.getJSONObject("attachment"), file = find(files, attachment.optString("id"));
            String name = attachment.getString("name"), mime = attachment.getString("mime");
            // The attachment must name a manifest file whose byte count equals the declared size.
            // The name must be 1 to 180 characters with no control characters or path separators,
            // and the mime must be a type/subtype pair.
            need(file != null && sha(attachment.getString("id")) && number(attachment, "size", MAX_FILE) == file.getLong("bytes") && !name.isEmpty() && name.length() <= 180 && !name.matches(".*[\\x00-\\x1f\\x7f/\\\\].*") && mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+"), "invalid_history_file");
            // The attachment is rebuilt from four fields only, with the size taken from the
            // manifest.
            message.put("attachment", new JSONObject().put("id", file.getString("id")).put("size", file.getLong("bytes")).put("name", name).put("mime", mime));
        }
        return message;
    }

    private JSONObject manifest(Tx tx, JSONObject value, String manifestHash) throws Exception {
        // Version 1 carries text only, 2 requires at least one file, and 3 requires groups and may
        // carry files.
        int version = (int) number(value, "v", 3);
        String kind = version == 2 ? "personal-history" : version == 1 ? "text-history" : "mixed-history";
        need(version >= 1 && kind.equals(value.optString("kind")), "invalid_history_manifest");
        JSONArray files = new JSONArray(), groups = new JSONArray(); Set<String> seen = new HashSet<>(); long bytes = 0, parts = 0;
        if (version >= 2) {
            JSONArray list = value.getJSONArray("files"); need(list.length() <= 4096 && (version != 2 || list.length() > 0), "invalid_history_manifest");
            for (int i = 0; i < list.length(); i++) {
                JSONObject file = list.getJSONObject(i); String id = file.getString("id"); long size = number(file, "bytes", MAX_FILE), file_parts = number(file, "parts", 10_000);
                // The parts count must equal the ceiling of size over PART. For example, 300000
                // bytes gives (300000 + 262143) / 262144 = 2.
                need(sha(id) && seen.add(id) && size > 0 && file_parts == (size + PART - 1) / PART, "invalid_history_file"); bytes += size; parts += file_parts;
                files.put(new JSONObject().put("id", id).put("bytes", size).put("parts", file_parts));
            }
        }
        if (version == 3) {
            JSONArray list = value.getJSONArray("groups"); need(list.length() > 0 && list.length() <= 1000, "invalid_history_manifest"); seen.clear();
            // A claimed detailsRevision may not exceed the stored group's own revision, and
            // group() also requires the group to be authorized.
            for (int i = 0; i < list.length(); i++) { JSONObject group = list.getJSONObject(i); String id = group.getString("id"), name = group.getString("name"); long revision = number(group, "detailsRevision", 9007199254740991L); need(HistoryExport.uuid(id) && seen.add(id) && !name.trim().isEmpty() && name.length() <= 80 && revision > 0 && revision <= group(tx, id).getLong("revision"), "invalid_history_group"); groups.put(new JSONObject().put("id", id).put("name", name).put("detailsRevision", revision)); }
        }
        // Chunks that are not file parts must be message batches, and each batch holds 1 to 100
        // messages.
        long chunks = number(value, "chunks", 10_000), total = number(value, "messages", 1_000_000), required = chunks - parts;
        // For example, 5 chunks with 2 file parts leave 3 message chunks, so total must lie
        // between 3 and 300. Every file must be matched by at least one message, because an
        // unreferenced file is rejected when it finishes.
        need(bytes <= 1024L * 1024 * 1024 && required >= 0 && required <= total && total <= required * 100 && (total > 0 || files.length() == 0) && total >= files.length(), "invalid_history_manifest");
        // Builds the initial state with all counters at zero. A manifest with no chunks is
        // complete at once.
        return new JSONObject().put("version", version).put("scope", binding).put("manifest", manifestHash).put("groups", groups).put("files", files).put("chunks", chunks).put("total", total).put("totalBytes", bytes).put("bytes", 0).put("metadataBytes", 0).put("fileIndex", 0).put("filePart", 0).put("next", 0).put("received", 0).put("complete", chunks == 0);
    }

    public synchronized JSONObject accept(JSONObject packet) throws Exception {
        need(!closed, "history_receiver_closed"); need(number(packet, "v", 1) == 1, "invalid_history_packet");
        String kind = packet.getString("kind"); int index = (int) number(packet, "index", 9_999);
        need(kind.equals("chunk") || kind.equals("manifest"), "invalid_history_packet");
        // The additional data binds account, devices, transfer, kind and index. A packet decrypts
        // only at the index and kind it was sealed for.
        byte[] aad = PhoneLink.json(new JSONArray().put("iri-history-v1").put(binding.getString("account")).put(binding.getString("source")).put(binding.getString("target")).put(binding.getString("transfer")).put(kind).put(index));
        byte[] plain = PhoneLink.decrypt(key, packet, aad, 1, 1024 * 1024); JSONObject value; String digest;
        // The digest is taken over the plaintext before the buffer is zeroed. It identifies this
        // packet for later replay checks.
        try { value = new JSONObject(new String(plain, StandardCharsets.UTF_8)); digest = PhoneLink.hash(plain); } finally { Arrays.fill(plain, (byte) 0); }
        return store.transaction(tx -> {
            // The stored state must belong to the same binding before anything is read or written.
            JSONObject state = tx.get(stateKey); need(state == null || PhoneLink.same(state.getJSONObject("scope"), binding), "history_binding_changed");
            if (kind.equals("manifest")) {
                need(index == 0, "invalid_history_manifest"); JSONObject next = manifest(tx, value, digest);
                // A repeated manifest is accepted only if its digest is identical. It re-applies
                // the group details but never resets the counters.
                if (state != null) { need(state.getString("manifest").equals(digest), "history_manifest_changed"); groupDetails(tx, next.getJSONArray("groups")); return progress(state); }
                groupDetails(tx, next.getJSONArray("groups")); tx.put(stateKey, next); return progress(next);
            }
            need(state != null, "history_manifest_required");
            JSONArray groups = state.getJSONArray("groups");
            // Every chunk re-checks each manifest group, so a group purged or left during the
            // transfer stops it.
            for (int i = 0; i < groups.length(); i++) group(tx, groups.getJSONObject(i).getString("id"));
            // An already accepted index is answered with progress only if its plaintext digest
            // matches the recorded one.
            String seenKey = stateKey + ":chunk:" + index; if (index < state.getInt("next")) { JSONObject seen = tx.get(seenKey); need(seen != null && digest.equals(seen.optString("digest")), "history_chunk_changed"); return progress(state); }
            need(index == state.getInt("next") && !state.getBoolean("complete") && index < state.getInt("chunks"), "history_chunk_out_of_order");
            JSONObject next = new JSONObject(state.toString()).put("next", index + 1); boolean messages = value.optJSONArray("messages") != null;
            // A chunk carries exactly one of a messages array or a file object.
            need(messages != (value.optJSONObject("file") != null), "invalid_history_chunk");
            if (messages) {
                // The metadata limit counts the encoded size of every message chunk so far.
                long metadata = state.optLong("metadataBytes") + PhoneLink.json(value).length; need(metadata <= 12L * 1024 * 1024, "history_metadata_too_large"); next.put("metadataBytes", metadata);
                // Requiring zero file bytes keeps all message batches ahead of the first file
                // part.
                JSONArray batch = value.getJSONArray("messages"); need(state.getLong("bytes") == 0 && batch.length() > 0 && batch.length() <= 100, "invalid_history_chunk");
                for (int i = 0; i < batch.length(); i++) {
                    // The per-transfer seen marker rejects the same message twice within this
                    // transfer. A record already stored by other means is accepted only if it is
                    // identical.
                    JSONObject historyMessage = message(tx, batch.getJSONObject(i), state); String id = record(historyMessage), seen = stateKey + ":seen:" + id; need(tx.get(seen) == null, "duplicate_history_message");
                    JSONObject existing = tx.get(id); need(existing == null || PhoneLink.same(existing, historyMessage), "history_message_conflict");
                    tx.put(seen, new JSONObject().put("seen", true)); if (existing == null) tx.put(id, historyMessage);
                    // This marker is what lets the file's last part pass the unreferenced check.
                    if (historyMessage.has("attachment")) tx.put(stateKey + ":file-used:" + historyMessage.getJSONObject("attachment").getString("id"), new JSONObject().put("used", true));
                }
                long received = state.getLong("received") + batch.length(); need(received <= state.getLong("total"), "history_count_mismatch"); next.put("received", received);
            } else {
                // File parts start only after the message count has reached the manifest total.
                need(state.getLong("received") == state.getLong("total"), "history_messages_incomplete");
                JSONArray files = state.getJSONArray("files"); int fileIndex = state.getInt("fileIndex"), partIndex = state.getInt("filePart"); need(fileIndex < files.length(), "invalid_history_file");
                JSONObject file = files.getJSONObject(fileIndex), part = value.getJSONObject("file"); String fileKey = file.getString("id");
                need(fileKey.equals(part.optString("id")) && number(part, "index", 10_000) == partIndex, "invalid_history_file");
                byte[] data = PhoneLink.bytes(part.getString("data"), 1, PART);
                try {
                    // Expected length is min(PART, bytes - partIndex * PART). For a 300000-byte
                    // file that is 262144 for part 0 and 37856 for part 1.
                    need(data.length == Math.min((long) PART, file.getLong("bytes") - partIndex * (long) PART), "invalid_history_file");
                    tx.put(partKey(fileKey, partIndex), new JSONObject().put("data", part.getString("data"))); next.put("bytes", state.getLong("bytes") + data.length).put("filePart", partIndex + 1);
                    // On the file's last part, the stored parts are decoded again in order and
                    // hashed. The lowercase hex SHA-256 must equal the file id.
                    if (partIndex + 1 == file.getInt("parts")) {
                        need(tx.get(stateKey + ":file-used:" + fileKey) != null, "unreferenced_history_file");
                        MessageDigest sha = MessageDigest.getInstance("SHA-256");
                        for (int i = 0; i < file.getInt("parts"); i++) {
                            byte[] chunk = PhoneLink.bytes(tx.get(partKey(fileKey, i)).getString("data"), 1, PART);
                            try { sha.update(chunk); } finally { Arrays.fill(chunk, (byte) 0); }
                        }
                        StringBuilder hex = new StringBuilder(); for (byte item : sha.digest()) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff)); need(hex.toString().equals(fileKey), "history_file_hash_mismatch");
                        JSONObject existing = tx.get("history-file:" + fileKey); need(existing == null || existing.getLong("bytes") == file.getLong("bytes"), "history_file_conflict");
                        if (existing == null) tx.put("history-file:" + fileKey, new JSONObject(file.toString()).put("transfer", binding.getString("transfer")));
                        else for (int i = 0; i < file.getInt("parts"); i++) tx.remove(partKey(fileKey, i));
                        next.put("fileIndex", fileIndex + 1).put("filePart", 0);
                    }
                } finally { Arrays.fill(data, (byte) 0); }
            }
            // Completion is reached when the last chunk index is consumed. At that point messages,
            // bytes and files must all match the manifest totals exactly.
            boolean complete = next.getInt("next") == next.getInt("chunks"); need(!complete || next.getLong("received") == next.getLong("total") && next.getLong("bytes") == next.getLong("totalBytes") && next.getInt("fileIndex") == next.getJSONArray("files").length(), "history_count_mismatch");
            // The digest is stored per index for the replay check, and the new state replaces the
            // old in the same transaction.
            next.put("complete", complete); tx.put(seenKey, new JSONObject().put("digest", digest)); tx.put(stateKey, next); return progress(next);
        });
    }

    /**
     * Percent is held at 99 until the state is complete. For example, next 3 of 5 chunks gives 60.
     */
    private static JSONObject progress(JSONObject state) throws Exception {
        int chunks = state.getInt("chunks"), received = state.getInt("next");
        boolean complete = state.getBoolean("complete");
        return new JSONObject().put("complete", complete).put("received", state.getLong("received")).put("total", state.getLong("total"))
            .put("nextChunk", received).put("filesReceived", state.getInt("fileIndex")).put("filesTotal", state.getJSONArray("files").length())
            .put("receivedBytes", state.getLong("bytes")).put("totalBytes", state.getLong("totalBytes"))
            .put("percent", complete ? 100 : chunks == 0 ? 0 : Math.min(99, received * 100 / chunks));
    }

    /**
     * Returns null before any manifest has been accepted.
     */
    public synchronized JSONObject status() throws Exception {
        need(!closed, "history_receiver_closed");
        return store.transaction(tx -> { JSONObject state = tx.get(stateKey); need(state == null || PhoneLink.same(state.getJSONObject("scope"), binding), "history_binding_changed"); return state == null ? null : progress(state); });
    }

    /**
     * After close, accept and status fail, and the zeroed key can no longer decrypt.
     */
    @Override public synchronized void close() { closed = true; Arrays.fill(key, (byte) 0); }
}
