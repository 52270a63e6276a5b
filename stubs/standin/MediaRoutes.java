/*
 * Stand-in for the messenger server's attachment store (/api/media/begin, put, status, finish,
 * get, cancel). A device uploads a blob it has already encrypted, in chunks, for one recipient
 * device; the blob is handed only to the devices the message reaches (the recipient's account,
 * whose linked devices get the same descriptor, and the uploader's account, whose devices keep own
 * copies), and only once finished (size and SHA-256 checked). It cannot read the blobs: their keys
 * travel inside the end-to-end messages.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class MediaRoutes {
    /** 25 MiB per blob, at most 1 MiB per put, at most 8 MiB per get. */
    static final long MAX = 26_214_400L;
    static final int CHUNK = 1_048_576, READ = 8 * 1_048_576;
    private static final String UUID = "[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}";

    static final class Blob {
        String id, uploader, recipient, sha256;
        MessengerServer.Account uploaderAccount, recipientAccount;
        long size;
        boolean complete;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    final Map<String, Blob> blobs = new LinkedHashMap<>();
    private final MessengerServer server;

    MediaRoutes(MessengerServer server) {
        this.server = server;
        server.on("POST /api/media/begin", call -> {
            MessengerServer.Device device = call.device();
            JSONObject body = call.body();
            String id = body.optString("id"), sha256 = body.optString("sha256"), recipient = body.optString("recipient");
            long size = body.optLong("size", -1);
            if (!id.matches(UUID) || !sha256.matches("[a-f0-9]{64}") || size < 28) throw new MessengerServer.Failure(400, "invalid_media");
            if (size > MAX) throw new MessengerServer.Failure(413, "media_too_large");
            MessengerServer.Account reached = recipient.matches(UUID) ? accountOf(recipient) : null;
            if (reached == null) throw new MessengerServer.Failure(404, "unknown_recipient");
            Blob blob = blobs.get(id);
            if (blob == null) {
                blob = new Blob();
                blob.id = id; blob.uploader = device.id; blob.recipient = recipient; blob.sha256 = sha256; blob.size = size;
                blob.uploaderAccount = device.account; blob.recipientAccount = reached;
                blobs.put(id, blob);
                server.say("media begin " + id + " " + size + " bytes for " + recipient);
            } else if (!blob.uploader.equals(device.id) || !blob.recipient.equals(recipient) || blob.size != size || !blob.sha256.equals(sha256)) {
                // Another upload already holds this id.
                throw new MessengerServer.Failure(409, "media_conflict");
            }
            return MessengerServer.ok(new JSONObject().put("received", blob.data.size()).put("chunk", CHUNK).put("complete", blob.complete));
        });
        server.on("POST /api/media/put", call -> {
            Blob blob = own(call);
            long offset = call.body().optLong("offset", -1);
            byte[] data;
            try { data = Base64.getDecoder().decode(call.body().optString("data")); }
            catch (IllegalArgumentException e) { throw new MessengerServer.Failure(400, "invalid_media"); }
            if (data.length == 0 || data.length > CHUNK) throw new MessengerServer.Failure(413, "chunk_too_large");
            // A put must continue exactly where the stored part ends; status tells the uploader where that is.
            if (blob.complete || offset != blob.data.size()) throw new MessengerServer.Failure(409, "offset_mismatch");
            if (offset + data.length > blob.size) throw new MessengerServer.Failure(400, "media_overflow");
            blob.data.write(data);
            return MessengerServer.ok(new JSONObject().put("received", blob.data.size()));
        });
        server.on("POST /api/media/status", call -> {
            Blob blob = own(call);
            return MessengerServer.ok(new JSONObject().put("received", blob.data.size()).put("size", blob.size).put("complete", blob.complete));
        });
        server.on("POST /api/media/finish", call -> {
            Blob blob = own(call);
            if (blob.complete) return MessengerServer.ok();
            if (blob.data.size() != blob.size) throw new MessengerServer.Failure(409, "media_incomplete");
            if (!hex(MessageDigest.getInstance("SHA-256").digest(blob.data.toByteArray())).equals(blob.sha256)) {
                // Damaged on the way: the stored part is dropped and the upload starts over.
                blob.data.reset();
                throw new MessengerServer.Failure(409, "media_hash_mismatch");
            }
            blob.complete = true;
            server.say("media stored " + blob.id);
            return MessengerServer.ok();
        });
        server.on("POST /api/media/get", call -> {
            MessengerServer.Device device = call.device();
            Blob blob = blobs.get(call.body().optString("id"));
            // Only the devices the blob was meant for learn that it exists.
            if (blob == null || !(device.account == blob.uploaderAccount || device.account == blob.recipientAccount))
                throw new MessengerServer.Failure(404, "not_found");
            if (!blob.complete) throw new MessengerServer.Failure(409, "media_incomplete");
            long offset = call.body().optLong("offset", -1), length = call.body().optLong("length", -1);
            if (offset < 0 || offset >= blob.size || length < 1) throw new MessengerServer.Failure(400, "invalid_range");
            int end = (int) Math.min(blob.size, offset + Math.min(length, READ));
            byte[] part = Arrays.copyOfRange(blob.data.toByteArray(), (int) offset, end);
            return MessengerServer.ok(new JSONObject().put("data", Base64.getEncoder().encodeToString(part)).put("size", blob.size));
        });
        server.on("POST /api/media/cancel", call -> {
            MessengerServer.Device device = call.device();
            Blob blob = blobs.get(call.body().optString("id"));
            if (blob != null && !blob.uploader.equals(device.id)) throw new MessengerServer.Failure(404, "not_found");
            if (blob != null) {
                blobs.remove(blob.id);
                server.say("media cancelled " + blob.id);
            }
            return MessengerServer.ok();
        });
    }

    /** The caller's own blob named by the body's id; anyone else's is not found. */
    private Blob own(MessengerServer.Call call) {
        MessengerServer.Device device = call.device();
        Blob blob = blobs.get(call.body().optString("id"));
        if (blob == null || !blob.uploader.equals(device.id)) throw new MessengerServer.Failure(404, "not_found");
        return blob;
    }

    private MessengerServer.Account accountOf(String deviceId) {
        for (MessengerServer.Account account : server.accounts.values())
            for (MessengerServer.Device device : server.devices(account)) if (device.id.equals(deviceId)) return account;
        return null;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
