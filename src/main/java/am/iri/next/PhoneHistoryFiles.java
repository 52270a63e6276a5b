/*
 * Rebuilds one received history attachment as a local file for viewing. open() checks the session
 * and the linked state, finds the history message under the same key shape that
 * PhoneHistory.record() writes, and requires the request's id, name, mime and size to agree with
 * that message's attachment. It then reads the numbered parts from SignalTransport storage into a
 * random ".partial" file while hashing them. That file is moved onto a name derived from the
 * attachment id only when the SHA-256 hex equals the id, and the finally block deletes the partial
 * file whether the copy succeeds or throws.
 */
package am.iri.next;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

final class PhoneHistoryFiles {
    static File open(Context context, SignalTransport signal, JSONObject request) throws Exception {
        signal.validateSession();
        if (StageSession.linked(context) == null) throw new IOException("Linked history required");
        JSONObject request402 = request.getJSONObject("historyFile402");
        String peer = request402.getString("peer"), id = request402.getString("id");
        // UUID.fromString throws IllegalArgumentException on a malformed value, so peer and id are
        // rejected before they become parts of storage keys.
        UUID.fromString(peer); UUID.fromString(id); boolean group = request402.getBoolean("group"), outgoing = request402.getBoolean("outgoing");
        // These keys must match record() in PhoneHistory.
        String state = group ? "group-history:" + peer + ":" + request402.getString("sender") : "history:" + peer + ":" + (outgoing ? "out" : "in");
        if (group) {
            // The sender is checked as a UUID here, after it has already been placed in the group
            // key; the group must also still be active and not purged.
            UUID.fromString(request402.getString("sender"));
            JSONObject chat = GroupChat.get(signal, peer);
            if (!chat.optBoolean("active") || chat.optBoolean("purged")) throw new IOException("Group unavailable");
        }
        JSONObject message = signal.read(state + ":" + id);
        JSONObject attachment = message == null ? null : message.optJSONObject("attachment");
        // The stored message's direction must match the requested one, so an "in" key can't answer
        // a request marked outgoing.
        if (attachment == null || message.getBoolean("outgoing") != outgoing) throw new IOException("History message unavailable");
        if (attachment.getLong("size") != request.getLong("size")) throw new IOException("History file mismatch");
        // opt() returns null for a missing key, so a field that is absent from both objects counts
        // as equal.
        for (String field : new String[]{"id", "name", "mime"}) if (!Objects.equals(attachment.opt(field), request.opt(field))) throw new IOException("History file mismatch");
        // The attachment id must be 64 lowercase hex characters, the same form that the digest
        // check at the end produces.
        String file = attachment.getString("id"); if (!file.matches("[a-f0-9]{64}")) throw new IOException();
        JSONObject metadata = signal.read("history-file:" + file);
        // Until the recorded byte count reaches the attachment size, the file is treated as still
        // in transfer.
        if (metadata == null || metadata.getLong("bytes") != attachment.getLong("size")) throw new IOException("Передача файла ещё не завершена");
        String transfer = metadata.getString("transfer"); UUID.fromString(transfer);
        long size = metadata.getLong("bytes"); int parts = metadata.getInt("parts");
        // Uses the same limits and part arithmetic as PhoneHistory.PART and MAX_FILE.
        if (size < 1 || size > 26214372L || parts != (size + 262143) / 262144) throw new IOException();
        // nameUUIDFromBytes is deterministic, so the same attachment always maps to the same
        // ".view" file and a repeat open replaces it.
        File output = MediaTransfer.file(context, UUID.nameUUIDFromBytes(("history402:" + file).getBytes(StandardCharsets.UTF_8)).toString(), ".view" + MediaTransfer.extension(attachment.getString("name")));
        File temporary = MediaTransfer.file(context, UUID.randomUUID().toString(), ".partial"); long written = 0; MessageDigest hash = MessageDigest.getInstance("SHA-256");
        try {
            try (OutputStream stream = new FileOutputStream(temporary)) {
                for (int i = 0; i < parts; i++) {
                    // The session is checked again before each part, so a logout during a long
                    // copy stops it.
                    signal.validateSession();
                    JSONObject part = signal.read("history-file-part:" + transfer + ":" + file + ":" + i);
                    if (part == null) throw new IOException("History incomplete");
                    // PhoneLink.bytes rejects non-canonical base64 and any part outside 1..262144
                    // bytes.
                    byte[] data = PhoneLink.bytes(part.getString("data"), 1, 256 * 1024);
                    try {
                        // Every part except the last must be full; with size 300000, part 0 must
                        // be 262144 bytes and part 1 must be 37856.
                        if (data.length != Math.min(256L * 1024L, size - written)) throw new IOException();
                        stream.write(data); hash.update(data); written += data.length;
                    } finally { Arrays.fill(data, (byte) 0); }
                }
            }
            StringBuilder built = new StringBuilder(); for (byte item : hash.digest()) built.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            if (written != size || !file.equals(built.toString())) throw new IOException("History hash mismatch");
            signal.validateSession();
            // REPLACE_EXISTING lets a later open overwrite an earlier view of the same attachment.
            Files.move(temporary.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            temporary.delete();
        }
        return output;
    }
}
