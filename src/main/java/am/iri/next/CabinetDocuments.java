/*
 * Uploads files to and downloads files from a document cabinet API, all under the session token
 * saved when the object is built. Every request goes through api(), which checks before and after
 * the call that the thread is not interrupted and the stored token has not changed. Either case
 * aborts the transfer. Files move in Base64 chunks of fixed size and are checked with SHA-256.
 * Static helpers build JSON bodies, work out display and upload names, map row state to status
 * labels and pick the request ids an update links.
 */
package am.iri.next;

import android.content.Context;
import android.util.Base64;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CabinetDocuments {
    static final String BASE = "/api/business/v1/cabinet";
    /**
     * CHUNK is 128 KiB per request and MAX is a 25 MiB limit on file size, used for both
     * directions.
     */
    static final int CHUNK = 131072, MAX = 26214400;
    final Context context; final String token;
    /**
     * The token is read once here, and check() compares every later stored token against it.
     */
    CabinetDocuments(Context context) throws Exception { this.context = context.getApplicationContext(); token = StageSession.load(context); }
    /**
     * An InterruptedIOException lets callers treat a session change the same way as a
     * cancellation.
     */
    void check() throws Exception { if (Thread.currentThread().isInterrupted() || !token.equals(StageSession.load(context))) throw new InterruptedIOException("Session changed"); }
    /**
     * The second check drops a result that arrives after the session changed during the call.
     */
    JSONObject api(String method, JSONObject body) throws Exception { check(); JSONObject result = StageSession.api(context, BASE + method, body, token); check(); return result; }
    /**
     * Takes alternating key and value pairs, so an odd count or a non-String key throws.
     * JSONException is rethrown unchecked so the method can be used inside expressions.
     */
    static JSONObject object(Object... values) { JSONObject out = new JSONObject(); try { for (int i = 0; i < values.length; i += 2) out.put((String) values[i], values[i + 1]); return out; } catch (JSONException e) { throw new IllegalArgumentException(e); } }
    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) { byte[] buffer = new byte[32768]; for (int n; (n = input.read(buffer)) != -1; ) digest.update(buffer, 0, n); }
        // This gives 64 lowercase hex characters, the form download() requires for the expected
        // hash.
        StringBuilder out = new StringBuilder(); for (byte value : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", value & 0xff)); return out.toString();
    }
    /**
     * For example, "scan.pdf" gives "scan". A leading dot (".env") or a trailing dot ("a.") keeps
     * the whole name.
     */
    static String uploadTitle(String name) { int dot = name.lastIndexOf('.'); return dot > 0 && dot < name.length() - 1 ? name.substring(0, dot) : name; }
    /**
     * For example, title "Passport" with original "scan.PDF" gives "Passport.PDF". A title already
     * ending in ".pdf" in any case is left as it is, and a blank title stays empty.
     */
    static String uploadName(String title, String original) { String clean = title.trim(), ext = original.substring(uploadTitle(original).length()); return !clean.isEmpty() && !ext.isEmpty() && !clean.toLowerCase(Locale.ROOT).endsWith(ext.toLowerCase(Locale.ROOT)) ? clean + ext : clean; }
    static boolean validUploadName(String name) { return !name.trim().isEmpty() && name.length() <= 160 && name.chars().noneMatch(c -> c < 32 || c == '/' || c == '\\'); }
    static String fullName(JSONObject row, JSONArray sets) {
        String name = row.optString("name", "Документ");
        String set = row.optString("set");
        for (int i = 0; i < sets.length(); i++) {
            JSONObject item = sets.optJSONObject(i);
            if (item.optString("id").equals(set)) {
                // Backslashes, slashes and control characters in the set title become spaces. The
                // title goes before the extension, so "act.pdf" with title "March" becomes "act —
                // March.pdf".
                String title = item.optString("title").replaceAll("[\\\\/\\p{Cntrl}]", " ");
                int dot = name.lastIndexOf('.');
                return dot > 0 ? name.substring(0, dot) + " — " + title + name.substring(dot) : name + " — " + title;
            }
        }
        // If no set id matches, the raw name is returned.
        return name;
    }
    /**
     * needsCorrection takes priority over action, and an unknown or missing action gets the
     * default label.
     */
    static String action(JSONObject row) { if (row.optBoolean("needsCorrection")) return "Нужно исправить"; switch (row.optString("action")) { case "pay": return "Нужно оплатить"; case "paid": return "Оплачено"; case "reviewed": return "Проверено"; default: return "Нужно проверить"; } }
    static JSONArray linksForUpdate(JSONObject row, String set, String kind, String request) {
        JSONArray out = new JSONArray(); JSONArray batches = row.optJSONArray("batches");
        // A contract update that starts from its first batch relinks the whole batch chain
        if (kind.equals("contract") && row.optString("kind").equals(kind) && set.equals(row.optString("set")) && batches != null && batches.length() > 0 && request.equals(batches.optJSONObject(0).optString("id"))) for (int i = 0; i < batches.length(); i++) out.put(batches.optJSONObject(i).optString("id"));
        else if (!request.isEmpty() && !"new".equals(request)) out.put(request);
        return out;
    }
    File download(JSONObject access, Progress progress) throws Exception {
        // UUID.fromString throws on an id that is not a UUID, before the id reaches the file name
        // or query.
        String id = access.getString("id"), expected = access.getString("sha"); UUID.fromString(id); int size = access.getInt("size");
        if (size < 1 || size > MAX || !expected.matches("[a-f0-9]{64}")) throw new IOException("Invalid metadata");
        // An extension is kept only if it has 1 to 12 ASCII letters or digits after the dot.
        String name = access.optString("name"); String extension = name.contains(".") ? name.substring(name.lastIndexOf('.')) : ""; if (!extension.matches("\\.[a-zA-Z0-9]{1,12}")) extension = "";
        File target = new File(MediaTransfer.root(context), "cabinet-" + id + "-" + expected + extension);
        // Chunk 0 is fetched even when the cached file matches. On a miss, it is reused below as
        // the first chunk.
        JSONObject first = api("/get?id=" + id + "&index=0", null); if (target.length() == size && hash(target).equals(expected)) { progress.update(100); return target; }
        // The random suffix keeps concurrent downloads of the same file from writing one temp
        // file.
        File partial = new File(target.getPath() + "." + UUID.randomUUID() + ".partial");
        try {
            try (OutputStream output = new FileOutputStream(partial)) {
                // Each chunk must be exactly CHUNK bytes, or whatever remains at the end. For size
                // 300000 that is 131072, 131072 and 37856. The percent is computed in long to
                // avoid overflow.
                int offset = 0, index = 0; while (offset < size) { JSONObject state = index == 0 ? first : api("/get?id=" + id + "&index=" + index, null); byte[] data = Base64.decode(state.getString("data"), Base64.NO_WRAP); if (data.length != Math.min(CHUNK, size - offset)) throw new IOException("Invalid chunk"); output.write(data); offset += data.length; progress.update((int) ((long) offset * 100L / size)); index++; }
            } check(); if (!hash(partial).equals(expected)) throw new IOException("File checksum mismatch");
            // The target is replaced only after the hash matches. The finally block removes the
            // partial file on any failure.
            Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally { partial.delete(); }
        return target;
    }
    /**
     * Same as the full overload, with edit set to false.
     */
    String upload(JSONObject source, String profile, String set, String kind, String batch, boolean auto, JSONObject sourceInfo, String request, Progress progress) throws Exception { return upload(source, profile, set, kind, batch, auto, sourceInfo, request, progress, false); }
    String upload(JSONObject source, String profile, String set, String kind, String batch, boolean auto, JSONObject sourceInfo, String request, Progress progress, boolean edit) throws Exception {
        check(); JSONObject prepared = CabinetPhoto.prepare(context, source); File file = ConversationFiles.file(context, prepared); long total = file.length(); if (total < 1 || total > MAX) throw new IOException("File size");
        // An empty set is sent as JSON null. If the server reports the file as already complete,
        // no chunks are sent.
        JSONObject begin = api("/begin", object("profile", profile, "set", set.isEmpty() ? JSONObject.NULL : set, "name", prepared.optString("name", "Документ"), "mime", prepared.optString("mime", "application/octet-stream"), "size", total, "sha", hash(file), "kind", kind, "batch", batch, "autoName", auto, "source", sourceInfo, "request", request, "edit", edit)); String id = begin.getString("id"); if (begin.optBoolean("complete")) { progress.update(100); return id; }
        // The inner loop refills the buffer because read may return fewer bytes than asked. A file
        // that shrinks while reading throws EOFException.
        try (InputStream input = new FileInputStream(file)) { byte[] buffer = new byte[CHUNK]; for (int index = 0; index * (long) CHUNK < total; index++) { int length = (int) Math.min(CHUNK, total - (long) index * CHUNK), read = 0; while (read < length) { int n = input.read(buffer, read, length - read); if (n < 0) throw new EOFException(); read += n; } api("/chunk", object("id", id, "index", index, "data", Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP))); progress.update((int) (((long) index * CHUNK + read) * 100L / total)); } }
        // finish is sent only after every chunk has been accepted.
        api("/finish", object("id", id)); return id;
    }
    /**
     * Receives percent values from 0 to 100.
     */
    interface Progress { void update(int percent); }
}
