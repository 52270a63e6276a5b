package am.iri.next;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The persisted queue of call-end notices. Each ended call leaves one entry {id, room, recipient,
 * created, attempts, next} under the backend's store, and every flush sends the entries that are
 * due. An entry goes once the server accepts its end or answers that it no longer knows the call;
 * any other failure keeps it with a doubling delay, for at most a day.
 */
final class CallEndQueue {
    /** Store, sealing and sending of one session. PersonalCalls.endQueue implements it. */
    interface Backend {
        JSONObject load() throws Exception;
        void save(JSONObject value) throws Exception;
        JSONObject seal(String to, String id, JSONObject signal) throws Exception;
        void send(JSONObject body) throws Exception;
        boolean missing(Exception e);
    }

    static final long FIRST_DELAY = 2_000, LONGEST_DELAY = 5 * 60_000, KEPT = 24 * 3600_000L;

    /** Adds an end for room unless one is already waiting for it. */
    static void enqueue(Backend backend, String room, String recipient) throws Exception {
        JSONObject queue = backend.load();
        if (queue == null) queue = new JSONObject().put("items", new JSONArray());
        JSONArray items = queue.getJSONArray("items");
        for (int i = 0; i < items.length(); i++)
            if (room.equals(items.getJSONObject(i).optString("room"))) return;
        // The entry id is the sealed message id, so every retry of this end carries the same one.
        items.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("room", room)
                .put("recipient", recipient).put("created", System.currentTimeMillis())
                .put("attempts", 0).put("next", 0L));
        backend.save(queue);
    }

    /** Sends every entry due at now. Failures stay queued; only load and save errors are thrown. */
    static void flush(Backend backend, long now) throws Exception {
        JSONObject queue = backend.load();
        if (queue == null) return;
        JSONArray items = queue.getJSONArray("items"), kept = new JSONArray();
        boolean changed = false;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (now - item.optLong("created") > KEPT) { changed = true; continue; }
            if (item.optLong("next") > now) { kept.put(item); continue; }
            changed = true;
            String room = item.getString("room");
            try {
                JSONObject packet = backend.seal(item.getString("recipient"), item.getString("id"),
                        new JSONObject().put("call", room).put("action", "end"));
                backend.send(new JSONObject().put("call", room).put("action", "end").put("packet", packet));
            } catch (Exception e) {
                if (backend.missing(e)) continue;
                int attempts = item.optInt("attempts") + 1;
                // 2 s after the first failure, then 4 s, 8 s, ... up to five minutes.
                long delay = Math.min(LONGEST_DELAY, FIRST_DELAY << Math.min(attempts - 1, 20));
                kept.put(item.put("attempts", attempts).put("next", now + delay));
            }
        }
        if (changed) backend.save(queue.put("items", kept));
    }
}
