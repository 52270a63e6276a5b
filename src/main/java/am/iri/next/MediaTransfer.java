package am.iri.next;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Attachments: the media folder of the signed-in store (noBackupFilesDir/media-v1/<owner>), local
 * copies of picked files, preparation before sending, and the encrypted transfer through
 * /api/media/*. A blob is 12-byte IV ‖ AES-256-GCM ciphertext ‖ 16-byte tag, so its size is the
 * plain size plus 28; its key travels only inside the end-to-end message that carries the
 * attachment.
 *
 * A one-to-one send is a row "media:<id>" (SignalTransport.mediaRead/mediaWrite) that moves
 * through the states queued → uploading → staged → sent, or ends cancelled or failed. On "sent"
 * the message intent:<id> carrying the attachment exists and the transport delivers it like any
 * other message. Group children use the same rows (groupStage:true) but GroupChat drives them.
 */
final class MediaTransfer {
    /** Copies and preparations of picked files run here, one at a time, off the UI thread. */
    static final ExecutorService PREP = Executors.newSingleThreadExecutor(daemon("media-prep"));

    /** 25 MiB per blob; the plain file may take 28 bytes less. */
    static final long MAX_BLOB = 26_214_400L, MAX_PLAIN = MAX_BLOB - 28;
    private static final long MAX_COPY = 256L * 1024 * 1024;
    private static final int PUT_CHUNK = 1_048_576, GET_CHUNK = 4 * 1_048_576, THUMBNAIL_EDGE = 320;
    private static final List<String> PENDING = List.of("queued", "uploading", "staged");
    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(daemon("media-transfer"));
    private static final Set<String> SCHEDULED = new HashSet<>(), REQUESTED = new HashSet<>();

    private MediaTransfer() {}

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return task -> { Thread thread = new Thread(task, name); thread.setDaemon(true); return thread; };
    }

    /** The media folder of the signed-in account's store (created when missing). */
    static File root(Context context) throws Exception {
        String account = StageSession.savedAccount(context);
        if (account == null) throw new IOException("Sign in required");
        File root = new File(context.getNoBackupFilesDir(), "media-v1/" + StageSession.storageOwner(context, account));
        if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) throw new IOException("Media folder unavailable");
        return root;
    }

    static File file(Context context, String id, String suffix) throws Exception {
        return new File(root(context), id + suffix);
    }

    /** A file named by a row's localFile; only names directly inside the media folder are accepted. */
    private static File local(Context context, String name) throws Exception {
        File root = root(context).getCanonicalFile();
        File local = new File(root, name).getCanonicalFile();
        if (!root.equals(local.getParentFile())) throw new FileNotFoundException("Outside the media folder");
        return local;
    }

    /** "." plus the lower-case extension of name when it is 1 to 8 letters or digits, else ".bin". */
    static String extension(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return extension.matches("[a-z0-9]{1,8}") ? "." + extension : ".bin";
    }

    /** Writes through a temporary file in the same folder and renames it, so readers never see a partial file. */
    static void save(File target, byte[] data) throws Exception {
        File temporary = new File(target.getParentFile(), target.getName() + "." + UUID.randomUUID() + ".partial");
        try {
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                out.write(data);
                out.getFD().sync();
            }
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            temporary.delete();
        }
    }

    /** Base64 without line breaks; invalid text throws IllegalArgumentException. */
    static byte[] un64(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    /** The thumbnail a row carries, as a bitmap; null for "" or anything that does not decode. */
    static Bitmap preview(String thumbnail) {
        if (thumbnail == null || thumbnail.isEmpty()) return null;
        try {
            byte[] data = un64(thumbnail);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A small JPEG (long edge at most 320 px) of an image, the first frame of a video or the first
     * page of a PDF, in Base64; "" for other files or when none can be drawn.
     */
    static String thumbnail(File file, String mime) throws Exception {
        Bitmap frame = null;
        try {
            if (mime.startsWith("image/")) frame = image(file);
            else if (mime.startsWith("video/")) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(file.getPath());
                    frame = retriever.getFrameAtTime(0);
                } finally {
                    retriever.release();
                }
            } else if (mime.equals("application/pdf")) {
                try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                     PdfRenderer renderer = new PdfRenderer(descriptor); PdfRenderer.Page page = renderer.openPage(0)) {
                    float scale = Math.min(1f, THUMBNAIL_EDGE / (float) Math.max(page.getWidth(), page.getHeight()));
                    frame = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * scale)),
                            Math.max(1, Math.round(page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                    frame.eraseColor(Color.WHITE);
                    page.render(frame, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                }
            }
        } catch (Exception e) {
            return "";
        }
        if (frame == null) return "";
        try {
            float scale = Math.min(1f, THUMBNAIL_EDGE / (float) Math.max(frame.getWidth(), frame.getHeight()));
            Bitmap small = scale < 1f ? Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                    Math.max(1, Math.round(frame.getHeight() * scale)), true) : frame;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!small.compress(Bitmap.CompressFormat.JPEG, 70, out)) return "";
            if (small != frame) small.recycle();
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } finally {
            frame.recycle();
        }
    }

    /** Decodes an image near thumbnail size and turns it upright by its EXIF orientation. */
    private static Bitmap image(File file) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth < 1 || options.outHeight < 1) return null;
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= THUMBNAIL_EDGE) sample *= 2;
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) return null;
        int degrees = 0;
        try {
            switch (new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90 -> degrees = 90;
                case ExifInterface.ORIENTATION_ROTATE_180 -> degrees = 180;
                case ExifInterface.ORIENTATION_ROTATE_270 -> degrees = 270;
                default -> { }
            }
        } catch (IOException unreadable) {
            // Without readable metadata the image is taken as it is stored.
        }
        if (degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (upright != bitmap) bitmap.recycle();
        return upright;
    }

    /**
     * Copies a picked or shared content Uri into "<new id>.source" in the media folder (at most
     * 256 MB) and returns the draft {id, localFile, name, mime, original, plainSize}.
     */
    static JSONObject copy(Context context, Uri uri, boolean original) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        String name = null;
        try (Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0);
        } catch (Exception unnamed) {
            // A provider that cannot be queried may still let its content be read; the name
            // stays unknown.
        }
        if (name == null || name.isBlank()) name = "Файл";
        String mime = resolver.getType(uri);
        if (mime == null || !mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+"))
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension(name).substring(1));
        if (mime == null) mime = "application/octet-stream";
        String id = UUID.randomUUID().toString();
        File target = file(context, id, ".source");
        long copied = 0;
        try (InputStream in = resolver.openInputStream(uri); FileOutputStream out = new FileOutputStream(target)) {
            if (in == null) throw new FileNotFoundException();
            byte[] buffer = new byte[65536];
            for (int read; (read = in.read(buffer)) != -1; ) {
                copied += read;
                if (copied > MAX_COPY) throw new IOException("Выберите файл меньше 256 МБ");
                out.write(buffer, 0, read);
            }
            out.getFD().sync();
        } catch (Exception e) {
            target.delete();
            throw e;
        }
        return new JSONObject().put("id", id).put("localFile", target.getName()).put("name", name)
                .put("mime", mime.toLowerCase(Locale.ROOT)).put("original", original).put("plainSize", copied);
    }

    private static boolean wifi(Context context) {
        try {
            ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
            NetworkCapabilities caps = manager.getNetworkCapabilities(manager.getActiveNetwork());
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A prepared copy of the draft with the same id: when "original" is false, a JPEG or PNG goes
     * through NativePhotoPreparation and a video through NativeVideoPreparation (HD on Wi-Fi); a
     * smaller result is renamed to a new "<uuid>.source" (the draft's own file is left alone, as
     * GroupChat prepares one draft once per member). Adds prepared, plainSize, thumbnail and, when
     * they can be read, durationMs and pages. The file to send must fit a blob (25 MiB less 28
     * bytes): a video that could not be made smaller is sent as it is only within that size.
     */
    static JSONObject prepare(Context context, JSONObject draft) throws Exception {
        JSONObject ready = new JSONObject(draft.toString());
        File source = local(context, draft.getString("localFile"));
        if (!source.isFile()) throw new FileNotFoundException(source.getName());
        String mime = draft.optString("mime", "application/octet-stream").toLowerCase(Locale.ROOT);
        File result = source;
        if (!draft.optBoolean("original")) {
            boolean wifi = wifi(context);
            BooleanSupplier active = () -> !Thread.currentThread().isInterrupted();
            if (mime.equals("image/jpeg") || mime.equals("image/png"))
                result = NativePhotoPreparation.prepare(source, mime, wifi, active).file;
            else if (mime.startsWith("video/"))
                // No screen shows how far a transcode has come, so its progress reports are
                // not kept.
                result = new NativeVideoPreparation().prepare(context, source, wifi, active, percent -> { });
        }
        if (!result.equals(source)) {
            File renamed = file(context, UUID.randomUUID().toString(), ".source");
            Files.move(result.toPath(), renamed.toPath(), StandardCopyOption.ATOMIC_MOVE);
            result = renamed;
            String produced = mime.startsWith("video/") ? "video/mp4" : "image/jpeg";
            String name = draft.optString("name", "Файл");
            int dot = name.lastIndexOf('.');
            ready.put("localFile", renamed.getName()).put("mime", produced)
                    .put("name", (dot > 0 ? name.substring(0, dot) : name) + (produced.equals("video/mp4") ? ".mp4" : ".jpg"));
            mime = produced;
            // The old thumbnail still shows the same picture, so it is kept.
        }
        if (result.length() > MAX_PLAIN) throw new IllegalArgumentException("Файл больше 25 МБ");
        ready.put("prepared", true).put("plainSize", result.length());
        if (ready.optString("thumbnail").isEmpty()) ready.put("thumbnail", thumbnail(result, mime));
        if (!ready.has("durationMs") && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(result.getPath());
                ready.put("durationMs", Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            } catch (Exception unknown) {
                // Files the retriever cannot read are sent without a duration.
            } finally {
                retriever.release();
            }
        }
        if (!ready.has("pages") && mime.equals("application/pdf")) {
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(result, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor)) {
                ready.put("pages", renderer.getPageCount());
            } catch (Exception unknown) {
                // A PDF the renderer refuses is sent without a page count.
            }
        }
        return ready;
    }

    /**
     * Stores the one-to-one send of a draft as "media:<id>" (state queued), shown at once as a
     * pending row of the chat; kick uploads and sends it. Queuing the same id again changes nothing.
     */
    static void enqueue(Context context, SignalTransport transport, JSONObject file, String peer, String caption) throws Exception {
        String id = file.getString("id");
        UUID.fromString(id);
        if (!peer.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}") || caption.getBytes(StandardCharsets.UTF_8).length > 32_000)
            throw new IllegalArgumentException();
        if (!local(context, file.getString("localFile")).isFile()) throw new FileNotFoundException();
        synchronized (LOCK) {
            if (transport.mediaRead(id) != null) return;
            JSONObject row = new JSONObject(file.toString()).put("id", id).put("recipient", peer).put("text", caption)
                    .put("created", GroupChat.queuedTime()).put("state", "queued").put("progress", 0);
            row.remove("groupStage");
            row.remove("attachment");
            row.remove("upload");
            transport.mediaWrite(id, row);
        }
    }

    /**
     * Re-reads the row under the lock, stops with CancellationException when it was cancelled or
     * removed meanwhile, and writes the change.
     */
    private interface Change { void apply(JSONObject row) throws Exception; }

    private static JSONObject update(SignalTransport transport, String id, Change change) throws Exception {
        synchronized (LOCK) {
            JSONObject row = transport.mediaRead(id);
            if (row == null || row.optString("state").equals("cancelled")) throw new CancellationException();
            change.apply(row);
            transport.mediaWrite(id, row);
            return row;
        }
    }

    /**
     * Encrypts state.localFile and uploads it as blob state.id for state.recipient: begin (the
     * server answers how much it already holds, so an interrupted upload resumes), put in chunks,
     * finish. The key and IV are stored before the first request, so a resumed upload sends the
     * same bytes. Ends with state "staged" and the attachment descriptor in the stored row (and in
     * state). A cancel stops it with CancellationException.
     */
    static void upload(Context context, SignalTransport transport, JSONObject state) throws Exception {
        String id = state.getString("id"), localFile = state.getString("localFile");
        File file = local(context, localFile);
        if (!file.isFile()) throw new FileNotFoundException("Media file missing");
        if (file.length() > MAX_PLAIN) throw new IllegalArgumentException("Файл больше 25 МБ");
        JSONObject parameters = state.optJSONObject("upload");
        if (parameters == null || !localFile.equals(parameters.optString("localFile"))) {
            byte[] key = new byte[32], iv = new byte[12];
            RANDOM.nextBytes(key);
            RANDOM.nextBytes(iv);
            JSONObject fresh = new JSONObject().put("localFile", localFile)
                    .put("key", Base64.encodeToString(key, Base64.NO_WRAP)).put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
            update(transport, id, row -> row.put("upload", fresh));
            parameters = fresh;
        }
        byte[] key = un64(parameters.getString("key")), iv = un64(parameters.getString("iv"));
        byte[] plain = Files.readAllBytes(file.toPath());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain), blob = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, blob, 0, iv.length);
        System.arraycopy(sealed, 0, blob, iv.length, sealed.length);
        String sha256 = hex(MessageDigest.getInstance("SHA-256").digest(blob));
        try {
            JSONObject begun = transport.sessionRequest("/api/media/begin", new JSONObject().put("id", id)
                    .put("size", blob.length).put("sha256", sha256).put("recipient", state.getString("recipient")));
            long received = begun.getLong("received");
            int chunk = (int) Math.max(1, Math.min(PUT_CHUNK, begun.optLong("chunk", PUT_CHUNK)));
            while (received < blob.length) {
                double progress = received / (double) blob.length;
                update(transport, id, row -> row.put("state", "uploading").put("progress", progress));
                int length = (int) Math.min(chunk, blob.length - received);
                String data = Base64.encodeToString(Arrays.copyOfRange(blob, (int) received, (int) received + length), Base64.NO_WRAP);
                try {
                    received = transport.sessionRequest("/api/media/put", new JSONObject().put("id", id)
                            .put("offset", received).put("data", data)).getLong("received");
                } catch (StageSession.AuthFailure refused) {
                    // 409: the server holds a different amount (a put that arrived but whose
                    // answer was lost); status says where to go on.
                    if (refused.status != 409) throw refused;
                    received = transport.sessionRequest("/api/media/status", new JSONObject().put("id", id)).getLong("received");
                }
            }
            update(transport, id, row -> row.put("progress", 1));
            transport.sessionRequest("/api/media/finish", new JSONObject().put("id", id));
        } catch (CancellationException cancelled) {
            // The server drops what it holds of a cancelled upload.
            try { transport.sessionRequest("/api/media/cancel", new JSONObject().put("id", id)); } catch (Exception unreachable) { }
            throw cancelled;
        }
        JSONObject attachment = new JSONObject().put("id", id).put("key", Base64.encodeToString(key, Base64.NO_WRAP))
                .put("sha256", sha256).put("size", blob.length).put("plainSize", plain.length)
                .put("name", state.optString("name", "Файл")).put("mime", state.optString("mime", "application/octet-stream"))
                .put("thumbnail", state.optString("thumbnail").isEmpty() ? thumbnail(file, state.optString("mime")) : state.optString("thumbnail"));
        for (String field : new String[] { "voice", "durationMs", "waveform", "pages" })
            if (state.has(field)) attachment.put(field, state.get(field));
        update(transport, id, row -> row.put("state", "staged").put("progress", 1).put("attachment", attachment));
        state.put("state", "staged").put("progress", 1).put("attachment", attachment);
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b));
        return out.toString();
    }

    /**
     * Downloads, checks (size, SHA-256, GCM tag) and decrypts an attachment into the file the
     * screens recompute for it: "<name-based UUID of id+key+sha256>.view<suffix>" in the media
     * folder. A file already there is reused. A history attachment (historyFile402, no key) is
     * rebuilt from its received parts by PhoneHistoryFiles.
     */
    static File fetch(Context context, JSONObject attachment) throws Exception {
        if (attachment.has("historyFile402")) try (SignalTransport signal = new SignalTransport(context)) { return PhoneHistoryFiles.open(context, signal, attachment); }
        String id = attachment.getString("id"), key = attachment.getString("key"), sha256 = attachment.getString("sha256");
        String mime = attachment.optString("mime");
        String suffix = mime.equals("application/pdf") ? ".pdf" : mime.startsWith("image/") ? ".jpg"
                : mime.startsWith("video/") ? ".mp4" : extension(attachment.optString("name"));
        File target = file(context, UUID.nameUUIDFromBytes((id + key + sha256).getBytes(StandardCharsets.UTF_8)).toString(), ".view" + suffix);
        if (target.isFile()) return target;
        long size = attachment.getLong("size");
        if (size < 28 || size > MAX_BLOB) throw new IOException("Invalid attachment");
        ByteArrayOutputStream blob = new ByteArrayOutputStream((int) size);
        while (blob.size() < size) {
            JSONObject part = StageSession.api(context, "/api/media/get", new JSONObject().put("id", id)
                    .put("offset", blob.size()).put("length", Math.min(GET_CHUNK, size - blob.size())));
            byte[] data = un64(part.getString("data"));
            if (part.getLong("size") != size || data.length == 0 || blob.size() + data.length > size) throw new IOException("Attachment changed");
            blob.write(data);
        }
        byte[] bytes = blob.toByteArray();
        if (!hex(MessageDigest.getInstance("SHA-256").digest(bytes)).equals(sha256)) throw new IOException("Attachment damaged");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(un64(key), "AES"), new GCMParameterSpec(128, bytes, 0, 12));
        byte[] plain = cipher.doFinal(bytes, 12, bytes.length - 12);
        if (attachment.has("plainSize") && attachment.getLong("plainSize") != plain.length) throw new IOException("Attachment damaged");
        save(target, plain);
        return target;
    }

    /**
     * Cancel (retry false): a pending or failed send becomes "cancelled", and the server drops
     * the part it holds. Retry: a failed or cancelled send is queued again (kick resumes it).
     * A send already handed to the message queue is left alone.
     */
    static void control(SignalTransport transport, String id, boolean retry) throws Exception {
        boolean begun;
        synchronized (LOCK) {
            JSONObject row = transport.mediaRead(id);
            if (row == null) return;
            String state = row.optString("state");
            if (retry) {
                if (state.equals("failed") || state.equals("cancelled")) transport.mediaWrite(id, row.put("state", "queued"));
                return;
            }
            if (!PENDING.contains(state) && !state.equals("failed")) return;
            transport.mediaWrite(id, row.put("state", "cancelled"));
            begun = row.has("upload");
        }
        // The cancel stands locally even when the server cannot be told; a retry then resumes
        // what the server still holds.
        if (begun) try { transport.sessionRequest("/api/media/cancel", new JSONObject().put("id", id)); } catch (Exception unreachable) { }
    }

    /** Starts a background pass over this device's pending one-to-one media (one pass at a time). */
    static void kick(Context context, SignalTransport transport) {
        schedule(context.getApplicationContext(), transport.deviceId);
    }

    /** After the app starts or returns: resumes the signed-in store's unfinished transfers. */
    static void resume(Context context) {
        schedule(context.getApplicationContext(), "");
    }

    /**
     * A pass opens its own transport, so it outlives the screen that asked. A request that comes
     * while a pass for the same device runs makes that pass run once more. owner "" takes whichever
     * store is signed in; another owner is skipped when the signed-in device is no longer it.
     */
    private static void schedule(Context app, String owner) {
        synchronized (SCHEDULED) {
            if (!SCHEDULED.add(owner)) { REQUESTED.add(owner); return; }
        }
        WORKER.execute(() -> {
            boolean released = false;
            try (SignalTransport scoped = new SignalTransport(app, true)) {
                if (!owner.isEmpty() && !owner.equals(scoped.deviceId)) return;
                boolean more;
                do {
                    synchronized (SCHEDULED) { REQUESTED.remove(owner); }
                    // A pass stopped by the network leaves its rows pending for the next one.
                    try { pass(app, scoped); } catch (Exception stopped) { }
                    // Deciding to stop and releasing the owner happen under one monitor, so a
                    // request arriving in between is never lost.
                    synchronized (SCHEDULED) {
                        more = REQUESTED.remove(owner);
                        if (!more) { SCHEDULED.remove(owner); released = true; }
                    }
                } while (more);
            } catch (Exception unavailable) {
                // No session or store now; the next kick or resume tries again.
            } finally {
                synchronized (SCHEDULED) { if (!released) SCHEDULED.remove(owner); }
            }
        });
    }

    /** Sends the pending one-to-one media rows oldest first; a network failure ends the pass. */
    private static void pass(Context app, SignalTransport transport) throws Exception {
        List<JSONObject> pending = new ArrayList<>();
        for (String key : transport.keys()) if (key.startsWith("media:")) {
            JSONObject row = transport.read(key);
            if (row != null && !row.optBoolean("groupStage") && PENDING.contains(row.optString("state"))) pending.add(row);
        }
        pending.sort((left, right) -> Long.compare(left.optLong("created"), right.optLong("created")));
        for (JSONObject row : pending) deliver(app, transport, row.getString("id"));
    }

    /**
     * Prepares (when not yet), uploads (when not yet staged), then queues the message carrying the
     * attachment as intent:<id> and sends it. A refusal by the server (other than 401 and 5xx)
     * or a file that cannot be sent marks the row failed; a network failure leaves it pending
     * for the next pass.
     */
    private static void deliver(Context app, SignalTransport transport, String id) throws Exception {
        JSONObject row = transport.mediaRead(id);
        if (row == null || !PENDING.contains(row.optString("state"))) return;
        String peer = row.getString("recipient");
        try {
            if (!row.optString("state").equals("staged")) {
                if (!row.optBoolean("prepared")) {
                    JSONObject ready = prepare(app, row);
                    row = update(transport, id, stored -> {
                        for (String field : new String[] { "localFile", "mime", "name", "thumbnail", "plainSize", "durationMs", "pages", "prepared" })
                            if (ready.has(field)) stored.put(field, ready.get(field));
                    });
                }
                row = update(transport, id, stored -> stored.put("state", "uploading"));
                upload(app, transport, row);
            }
            JSONObject attachment = row.getJSONObject("attachment");
            String text = row.optString("text");
            synchronized (LOCK) {
                JSONObject latest = transport.mediaRead(id);
                if (latest == null || !latest.optString("state").equals("staged")) return;
                if (transport.read("intent:" + id) == null) {
                    JSONObject metadata = new JSONObject();
                    MessageActions.metadata(row, metadata);
                    transport.queueDecorated(peer, id, text, metadata.put("attachment", attachment));
                }
                JSONObject intent = transport.read("intent:" + id);
                if (intent != null && !intent.has("attachment")) transport.write("intent:" + id, intent.put("attachment", attachment));
                transport.mediaWrite(id, latest.put("state", "sent"));
            }
            // Should this fail, the message stays queued and the transport's retry sends it.
            transport.send(peer, id, text);
        } catch (CancellationException cancelled) {
            // Cancelled while it ran: the row keeps its cancelled state.
            return;
        } catch (StageSession.AuthFailure refused) {
            if (refused.status == 401 || refused.status >= 500) throw refused;
            fail(transport, id);
        } catch (FileNotFoundException missing) {
            fail(transport, id);
        } catch (IOException unreachable) {
            throw unreachable;
        } catch (Exception unusable) {
            fail(transport, id);
        }
    }

    private static void fail(SignalTransport transport, String id) throws Exception {
        synchronized (LOCK) {
            JSONObject row = transport.mediaRead(id);
            if (row != null && PENDING.contains(row.optString("state"))) transport.mediaWrite(id, row.put("state", "failed"));
        }
    }
}
