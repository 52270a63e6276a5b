/*
 * Rebuilds a conversation's visible messages from stored rows, some of which carry an "action"
 * object that edits, deletes or reacts to another message. project deep-copies every row and
 * indexes plain messages by "author:id", using author to resolve who wrote each one. It keeps only
 * actions that pass valid and applies them in revision order. It then drops hidden keys, refreshes
 * reply quotes through preview and orders the result by creation time. metadata copies the
 * action-related fields from one message object to another.
 */
package am.iri.next;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageActions {
    /**
     * The only reactions valid accepts; an empty value is also accepted and means removing the
     * reaction.
     */
    public static final String[] EMOJI = {"👍", "❤️", "😂", "😮", "😢", "🙏"};

    /**
     * Group rows whose sender passes HistoryExport.uuid use that sender. Outgoing rows use
     * linkedSource, then an archived uuid sender, then DEVICE. Incoming rows use wireSender, then
     * sender, and fall back to WIRE_SENDER when sender is absent.
     */
    static String author(JSONObject M, String DEVICE, String WIRE_SENDER) {
        String sender = M.optString("sender");
        if ((M.has("group") || M.has("gid")) && HistoryExport.uuid(sender)) {
            return sender;
        }
        if (M.optBoolean("outgoing")) {
            String linked = M.optString("linkedSource");
            return HistoryExport.uuid(linked) ? linked : (M.optBoolean("archived") && HistoryExport.uuid(sender) ? sender : DEVICE);
        }
        String wire = M.optString("wireSender");
        return HistoryExport.uuid(wire) ? wire : M.optString("sender", WIRE_SENDER);
    }

    /**
     * The "author:id" form that actions and replies use to find their target.
     */
    static String key(JSONObject M, String DEVICE, String WIRE_SENDER) {
        return author(M, DEVICE, WIRE_SENDER) + ":" + M.optString("id");
    }

    /**
     * Requires v == 1, target and author that parse as UUIDs, a revision strictly between 0 and
     * 9007199254740991, a known kind, and a value of at most 32000 UTF-8 bytes. A react value must
     * be empty or in EMOJI. A null or malformed action throws and gives false.
     */
    static boolean valid(JSONObject A) {
        try {
            return A.getInt("v") == 1 && UUID.fromString(A.getString("target")) != null
                    && UUID.fromString(A.getString("author")) != null
                    && A.getLong("revision") > 0 && A.getLong("revision") < 9007199254740991L
                    && List.of("edit", "delete", "react").contains(A.getString("kind"))
                    && A.optString("value").getBytes(StandardCharsets.UTF_8).length <= 32000
                    && (!A.getString("kind").equals("react") || A.optString("value").isEmpty()
                    || Arrays.asList(EMOJI).contains(A.optString("value")));
        } catch (Exception ignored) {
            return false;
        }
    }

    public static JSONArray project(JSONArray stored, String DEVICE, String WIRE_SENDER, Set<String> H) throws Exception {
        LinkedHashMap<String, JSONObject> rows = new LinkedHashMap<>();
        ArrayList<JSONObject> pending = new ArrayList<>();
        for (int i = 0; i < stored.length(); i++) {
            // The round-trip through text makes a deep copy, so changes never reach the stored
            // array.
            JSONObject m = new JSONObject(stored.getJSONObject(i).toString());
            if (m.has("action")) {
                JSONObject a = m.optJSONObject("action");
                if (valid(a)) {
                    pending.add(m);
                }
            } else {
                // If two rows share a key, the later one replaces the earlier.
                rows.put(key(m, DEVICE, WIRE_SENDER), m);
            }
        }
        // Applies actions by ascending revision, with the row id breaking ties, so the highest
        // revision wins for edits and for each author's reaction.
        pending.sort((x, y) -> {
            JSONObject a = x.optJSONObject("action"), b = y.optJSONObject("action");
            int rc = Long.compare(a.optLong("revision"), b.optLong("revision"));
            return rc == 0 ? x.optString("id").compareTo(y.optString("id")) : rc;
        });
        for (JSONObject queued : pending) {
            JSONObject action = queued.getJSONObject("action");
            JSONObject target = rows.get(action.getString("author") + ":" + action.getString("target"));
            // Actions whose target is missing or already deleted are ignored, so nothing applies
            // after a delete.
            if (target == null || target.optBoolean("deleted")) {
                continue;
            }
            String authorId = author(queued, DEVICE, WIRE_SENDER);
            String kind = action.getString("kind");
            // Flags the target when this device sent a reaction, or an edit or delete of its own
            // message, and that action row is not yet read or delivered.
            if (authorId.equals(DEVICE) && (kind.equals("react") || authorId.equals(action.getString("author")))
                    && !Arrays.asList("read", "delivered").contains(queued.optString("state"))) {
                target.put("actionPending", true);
            }
            // Reactions are keyed by the action row's author, one per author; an empty value
            // removes that author's entry.
            if (kind.equals("react")) {
                JSONObject reactions = target.optJSONObject("reactions");
                if (reactions == null) {
                    reactions = new JSONObject();
                }
                String value = action.optString("value");
                if (value.isEmpty()) {
                    reactions.remove(authorId);
                } else {
                    reactions.put(authorId, value);
                }
                target.put("reactions", reactions);
            } else if (authorId.equals(action.getString("author"))) {
                if (kind.equals("delete")) {
                    target.put("deleted", true).put("text", "Сообщение удалено");
                    for (String stale : new String[]{"attachment", "attachmentDraft", "album", "localFile", "thumbnail", "reply", "references", "reactions", "forwarded", "edited"}) {
                        target.remove(stale);
                    }
                } else {
                    target.put("text", action.optString("value")).put("edited", true);
                }
            }
        }
        ArrayList<JSONObject> visible = new ArrayList<>();
        for (Map.Entry<String, JSONObject> entry : rows.entrySet()) {
            // Rows whose key is in H are left out. A reply's quoted text is refreshed from its
            // source when that source is present, so the quote shows "Сообщение удалено" after a
            // delete.
            if (!H.contains(entry.getKey())) {
                JSONObject message = entry.getValue();
                JSONObject reply = message.optJSONObject("reply");
                if (reply != null) {
                    JSONObject source = rows.get(reply.optString("author") + ":" + reply.optString("id"));
                    if (source != null) {
                        reply.put("text", preview(source));
                    }
                }
                visible.add(message);
            }
        }
        // Orders by created, then by id for rows created at the same time.
        visible.sort((a, b) -> {
            int rc = Long.compare(a.optLong("created"), b.optLong("created"));
            return rc == 0 ? a.optString("id").compareTo(b.optString("id")) : rc;
        });
        JSONArray out = new JSONArray();
        for (JSONObject message : visible) {
            out.put(message);
        }
        return out;
    }

    /**
     * Text is cut to 500 characters. Without text, the attachment, or the message itself, gives
     * the voice label or its name, defaulting to "Сообщение".
     */
    static String preview(JSONObject M) {
        String text = M.optString("text");
        if (!text.isEmpty()) {
            return text.substring(0, Math.min(500, text.length()));
        }
        JSONObject first = M.optJSONObject("attachment");
        if (first == null) {
            first = M;
        }
        return first.optBoolean("voice") ? "Голосовое сообщение" : first.optString("name", "Сообщение");
    }

    /**
     * Copies only the keys that are present, overwriting the same keys on target.
     */
    static void metadata(JSONObject source, JSONObject target) throws Exception {
        for (String key : new String[]{"action", "reply", "references", "forwarded", "album"}) {
            if (source.has(key)) {
                target.put(key, source.get(key));
            }
        }
    }
}
