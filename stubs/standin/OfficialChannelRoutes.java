/*
 * Stand-in for the messenger server's official channel (/api/official-channel): one feed of posts,
 * newest first, PAGE a page, older pages through ?before=<ordinal>. Staff accounts (Account.data
 * "staff": true, see AccountRoutes) publish, as JSON {id, text} or as multipart (id, text, up to
 * four files of at most 10 MiB together); the publication id makes a repeat harmless. The first
 * line of a publication is the post's title, the rest its text. Attachments are read with the
 * session; a post holding a video file (mp4, mov, m4v) plays it from /video/<post id>, which the
 * platform player asks for without a session.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MultipartReader;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers four handlers on the given server, and they share one in-memory map of posts plus a
 * counter that gives each new post the next ordinal. Publish checks the caller is staff and
 * validates the form. It answers a known id with success before the files are checked, and only
 * then stores the post. Page walks the posts from the newest, skipping ordinals at or above the
 * cursor, and returns the last ordinal it listed as nextBefore only when one more post is left.
 * Attachment and video look up stored bytes by post id and file position.
 */
final class OfficialChannelRoutes {
    static final int PAGE = 20, MAX_BYTES = 10 * 1024 * 1024;
    private static final String UUID = "[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}";
    private static final String EXTENSIONS = "jpg|jpeg|png|heic|heif|webp|gif|mp4|mov|m4v|mp3|m4a|wav|pdf|doc|docx|xls|xlsx|ppt|pptx|txt|csv|rtf|zip";

    static final class Post {
        long ordinal;
        JSONObject json;
        final List<byte[]> files = new ArrayList<>();
        int video = -1;
    }

    private final MessengerServer server;
    /** Post id → post, oldest first. */
    private final Map<String, Post> posts = new LinkedHashMap<>();
    private long ordinal;

    OfficialChannelRoutes(MessengerServer server) {
        this.server = server;
        server.on("GET /api/official-channel", this::page);
        server.on("POST /api/official-channel/publish", this::publish);
        server.prefix("/api/official-channel/attachment/", this::attachment);
        server.prefix("/api/official-channel/video/", this::video);
    }

    private MessengerServer.Reply page(MessengerServer.Call call) throws Exception {
        MessengerServer.Account account = call.account();
        String before = call.query.get("before");
        if (before != null && !before.matches("[1-9][0-9]{0,15}")) throw new MessengerServer.Failure(400, "invalid_cursor");
        long limit = before == null ? Long.MAX_VALUE : Long.parseLong(before);
        List<Post> newest = new ArrayList<>(posts.values());
        java.util.Collections.reverse(newest);
        JSONArray page = new JSONArray();
        boolean older = false;
        long last = 0;
        for (Post post : newest) {
            if (post.ordinal >= limit) continue;
            if (page.length() == PAGE) { older = true; break; }
            page.put(new JSONObject(post.json.toString()));
            last = post.ordinal;
        }
        return MessengerServer.ok(new JSONObject().put("posts", page)
                .put("nextBefore", older ? Long.toString(last) : JSONObject.NULL)
                .put("canPublish", account.data.optBoolean("staff")));
    }

    private MessengerServer.Reply publish(MessengerServer.Call call) throws Exception {
        MessengerServer.Account account = call.account();
        if (!account.data.optBoolean("staff")) throw new MessengerServer.Failure(403, "not_staff");
        String id, text;
        List<String> names = new ArrayList<>();
        List<byte[]> files = new ArrayList<>();
        String type = call.request.getHeader("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            Map<String, String> fields = new LinkedHashMap<>();
            try (MultipartReader reader = new MultipartReader(new Buffer().write(call.raw), boundary)) {
                for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                    String disposition = part.headers().get("Content-Disposition");
                    String name = disposition == null ? "" : disposition.replaceAll(".*\\bname=\"([^\"]*)\".*", "$1");
                    byte[] data = part.body().readByteArray();
                    if (name.equals("files")) {
                        names.add(disposition.replaceAll(".*filename=\"([^\"]*)\".*", "$1"));
                        files.add(data);
                    } else fields.put(name, new String(data, java.nio.charset.StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                throw new MessengerServer.Failure(400, "invalid_form");
            }
            id = fields.getOrDefault("id", "");
            text = fields.getOrDefault("text", "");
        } else {
            id = call.body().optString("id");
            text = call.body().optString("text");
        }
        text = text.trim();
        if (!id.matches(UUID) || text.length() > 4000 || text.isEmpty() && files.isEmpty() || files.size() > 4)
            throw new MessengerServer.Failure(400, "invalid_post");
        if (posts.containsKey(id)) return MessengerServer.ok();
        long total = 0;
        for (int i = 0; i < files.size(); i++) {
            total += files.get(i).length;
            if (files.get(i).length == 0 || names.get(i).length() > 160
                    || !names.get(i).toLowerCase(Locale.ROOT).matches(".+\\.(" + EXTENSIONS + ")"))
                throw new MessengerServer.Failure(400, "invalid_file");
        }
        if (total > MAX_BYTES) throw new MessengerServer.Failure(413, "too_large");
        Post post = new Post();
        post.ordinal = ++ordinal;
        int cut = text.indexOf('\n');
        JSONArray attachments = new JSONArray();
        for (int i = 0; i < files.size(); i++) {
            attachments.put(new JSONObject().put("name", names.get(i)).put("position", i).put("size", files.get(i).length));
            post.files.add(files.get(i));
            if (post.video < 0 && names.get(i).toLowerCase(Locale.ROOT).matches(".+\\.(mp4|mov|m4v)")) post.video = i;
        }
        post.json = new JSONObject().put("id", id).put("kind", "post")
                .put("title", cut < 0 ? text : text.substring(0, cut).trim())
                .put("text", cut < 0 ? "" : text.substring(cut + 1).trim())
                .put("created", System.currentTimeMillis()).put("attachments", attachments).put("video", post.video >= 0);
        posts.put(id, post);
        server.say("official channel post " + id + " with " + files.size() + " files");
        return MessengerServer.ok();
    }

    private Post post(String id) {
        Post post = posts.get(id);
        if (post == null) throw new MessengerServer.Failure(404, "not_found");
        return post;
    }

    /** /attachment/<post id>/<position>: the file's bytes, for a signed-in device. */
    private MessengerServer.Reply attachment(MessengerServer.Call call) throws Exception {
        call.device();
        String[] parts = call.path.substring("/api/official-channel/attachment/".length()).split("/");
        if (parts.length != 2 || !parts[1].matches("[0-3]")) throw new MessengerServer.Failure(404, "not_found");
        Post post = post(parts[0]);
        int position = Integer.parseInt(parts[1]);
        if (position >= post.files.size()) throw new MessengerServer.Failure(404, "not_found");
        return MessengerServer.bytes(post.files.get(position), "application/octet-stream");
    }

    /** /video/<post id>: the post's video, without a session, as the platform player asks for it. */
    private MessengerServer.Reply video(MessengerServer.Call call) throws Exception {
        Post post = post(call.path.substring("/api/official-channel/video/".length()));
        if (post.video < 0) throw new MessengerServer.Failure(404, "not_found");
        return MessengerServer.bytes(post.files.get(post.video), "video/mp4");
    }
}
