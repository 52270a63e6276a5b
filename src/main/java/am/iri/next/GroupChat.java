/*
 * Keeps one device's group chats in SignalTransport's key-value store. Group records are cached
 * from the server as "group:<id>". Membership and detail changes are saved as "group-op:" rows and
 * applied through /api/groups/change. Outgoing messages are saved as "group-intent:" rows. A send
 * fans an intent out into one pairwise child per other member, uploads any attachment per child,
 * stores the prepared packets as a batch and posts it to /api/groups/send, saving each stage so a
 * retry resumes rather than restarts. Background passes run in three lanes (plain and control
 * messages, attachments, voice), guarded by per-device lane locks; accept checks received group
 * markers, messages merges outgoing, received and archived messages, and purge removes a group and
 * marks it so it is not restored.
 */
package am.iri.next;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GroupChat {
    /**
     * Three lanes of 64 locks. A device uses the lock at index (deviceId hash with the sign bit
     * cleared) % 64 in each lane, so devices whose hashes fall in the same bucket share a lock.
     * Lane 0 carries plain and control intents plus pending group-op rows, lane 1 non-voice
     * attachments and lane 2 voice attachments, as chosen by jobLane.
     */
    private static final ReentrantLock[][] LANES = new ReentrantLock[3][64];
    /**
     * One single-thread executor per lane, so background passes of one lane run one after another
     * for every device, while the three lanes run in parallel.
     */
    private static final ExecutorService[] WORKERS;
    /**
     * Keys "deviceId:lane" whose background pass is queued or running; kick submits a task only
     * when add succeeds, so at most one task per key is pending.
     */
    private static final Set<String> SCHEDULED = ConcurrentHashMap.newKeySet();
    /**
     * Keys kicked again while their pass was already scheduled; the worker reads and clears this
     * set to decide whether to run one more pass.
     */
    private static final Set<String> REQUESTED = ConcurrentHashMap.newKeySet();
    /**
     * Last timestamp handed out by queuedTime, shared by every caller in the process.
     */
    private static final AtomicLong LAST_QUEUED = new AtomicLong();
    static {
        for (int lane = 0; lane < 3; lane++) for (int i = 0; i < 64; i++) LANES[lane][i] = new ReentrantLock();
        WORKERS = new ExecutorService[]{
                Executors.newSingleThreadExecutor(),
                Executors.newSingleThreadExecutor(),
                Executors.newSingleThreadExecutor()
        };
    }

    // Collects every media file name or id that a stored value may point at.
    static Set<String> fileRefs(Object value) throws Exception {
        Set<String> refs = new HashSet<>();
        if (value instanceof JSONObject item) {
            String local = item.optString("localFile");
            String id = item.optString("id");
            // Only a bare file name counts: a value with a directory part, such as "a/b.jpg", has
            // getName() "b.jpg" and is skipped.
            if (!local.isEmpty() && new File(local).getName().equals(local)) refs.add(local);
            // The id counts only if it parses as a UUID; UUID.fromString throws otherwise and the
            // id is dropped.
            try {
                UUID.fromString(id);
                refs.add(id);
            } catch (Exception ignored) {
            }
            // Records holding both key and sha256 also refer to a name-based UUID built from the
            // concatenated id, key and sha256, which is the same each time for the same three
            // strings.
            if (item.has("key") && item.has("sha256")) {
                refs.add(UUID.nameUUIDFromBytes((id + item.getString("key") + item.getString("sha256"))
                        .getBytes(StandardCharsets.UTF_8)).toString());
            }
            // Recursing into every value and array element collects refs nested at any depth, for
            // example inside children or an attachment object.
            Iterator<String> keys = item.keys();
            while (keys.hasNext()) refs.addAll(fileRefs(item.get(keys.next())));
        } else if (value instanceof JSONArray items) {
            for (int i = 0; i < items.length(); i++) refs.addAll(fileRefs(items.get(i)));
        }
        return refs;
    }

    // Removes every record and unshared media file of the group; the purged marker makes this run once.
    static void purge(SignalTransport transport, String groupId) throws Exception {
        // The transport monitor is held for the whole purge, so cache, apply and the accepted step
        // of send on this transport wait until the scan and deletions finish.
        synchronized (transport) {
            if (transport.read("purged-group:" + groupId) != null) return;
            Set<String> allKeys = new HashSet<>();
            Set<String> messageIds = new HashSet<>();
            // Keys are listed once and reused by the three scans below.
            List<String> keys = transport.keys();
            for (String key : keys) {
                JSONObject item = transport.read(key);
                if (item == null) continue;
                JSONObject group = item.optJSONObject("group");
                JSONObject action = item.optJSONObject("op");
                // A record belongs to the group if it names the group as gid (outgoing intents),
                // in a group marker (received packets and child intents), as an operation's
                // groupId (group-op rows), or through one of the group-scoped key forms.
                boolean member = groupId.equals(item.optString("gid"))
                        || group != null && groupId.equals(group.optString("id"))
                        || action != null && groupId.equals(action.optString("groupId"))
                        || key.startsWith("group-history:" + groupId + ":")
                        || key.equals("group:" + groupId)
                        || key.startsWith("group-seen:" + groupId + ":")
                        || key.equals("group-extra:assistant:" + groupId)
                        || key.equals("group-extra:business:" + groupId);
                if (!member) continue;
                allKeys.add(key);
                // Ids of member records and of their fan-out children are gathered so the intent:,
                // accepted: and media: records keyed by those ids can be found next.
                if (item.has("id")) messageIds.add(item.getString("id"));
                JSONArray children = item.optJSONArray("children");
                if (children != null) for (int i = 0; i < children.length(); i++)
                    messageIds.add(children.getJSONObject(i).optString("id"));
            }
            // Example: a group intent with child c1 adds c1 above, so intent:c1, accepted:c1 and
            // media:c1 are removed together with it.
            for (String key : keys)
                for (String prefix : new String[]{"intent:", "accepted:", "media:"})
                    if (key.startsWith(prefix) && messageIds.contains(key.substring(prefix.length())))
                        allKeys.add(key);
            // Media refs are split by owner, records being removed versus all other records, so a
            // file also used outside this group is kept.
            Set<String> referenced = new HashSet<>();
            Set<String> foreign = new HashSet<>();
            for (String key : keys) {
                JSONObject item = transport.read(key);
                if (item != null) (allKeys.contains(key) ? referenced : foreign).addAll(fileRefs(item));
            }
            File[] files = transport.mediaRoot().listFiles();
            if (files != null) for (File file : files) {
                String name = file.getName();
                // A file matches a ref by exact name or by the ref plus an extension: ref "abc"
                // matches "abc" and "abc.jpg" but not "abcd.jpg".
                boolean owned = referenced.stream().anyMatch(ref -> name.equals(ref) || name.startsWith(ref + "."));
                boolean shared = foreign.stream().anyMatch(ref -> name.equals(ref) || name.startsWith(ref + "."));
                // A failed delete throws before any record is removed and before the marker is
                // written, so a later purge call starts over; files already deleted stay deleted.
                if (owned && !shared && !file.delete()) throw new IOException("media_cleanup_failed");
            }
            // Records are removed only after media cleanup, because their refs are what identify
            // the files.
            for (String key : allKeys) transport.removeApp(key);
            // The group is also dropped from the chats object of the organizer-v1 record, which is
            // rewritten only when that object exists.
            JSONObject organizer = transport.read("organizer-v1");
            if (organizer != null && organizer.optJSONObject("chats") != null) {
                organizer.getJSONObject("chats").remove(groupId);
                transport.write("organizer-v1", organizer);
            }
            // Written last, so the marker exists only after a complete purge; cache and accept
            // check it and then leave the group unrestored.
            transport.write("purged-group:" + groupId, new JSONObject().put("id", groupId));
        }
    }

    static String uuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * The time a message is queued at: the clock, or one past the last time taken when the clock
     * has not moved on, so the items of one send (an album's photos) keep their order.
     */
    static long queuedTime() {
        // Example: with last 1000 and the clock at 1000 the result is 1001; with the clock at 1005
        // it is 1005. updateAndGet makes the step atomic, so concurrent callers each get a
        // strictly larger time.
        return LAST_QUEUED.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
    }

    /**
     * Deep copy by serialising and reparsing, so puts on the result never touch the source object.
     */
    static JSONObject copy(JSONObject value) throws Exception {
        return new JSONObject(value.toString());
    }

    /**
     * The network request runs outside the transport monitor; only the caching of the returned
     * groups runs under it.
     */
    public static void sync(Context context, SignalTransport transport) throws Exception {
        JSONArray groups = transport.sessionRequest("/api/groups", null).getJSONArray("groups");
        synchronized (transport) {
            for (int i = 0; i < groups.length(); i++) cache(transport, groups.getJSONObject(i));
        }
    }

    /**
     * Stores one server group record. A purged flag runs purge instead, and otherwise the server
     * object itself is changed and saved as "group:<id>".
     */
    static void cache(SignalTransport transport, JSONObject server) throws Exception {
        String id = server.getString("id");
        if (server.optBoolean("purged")) {
            purge(transport, id);
            return;
        }
        // A group purged on this device is not restored by a later server record that lacks the
        // purged flag.
        if (transport.read("purged-group:" + id) != null) return;
        JSONObject previous = transport.read("group:" + id);
        if (previous != null) {
            // These fields are set locally by apply and accept, so the previous local values
            // replace whatever the server record holds for them.
            for (String extra : new String[]{"name", "avatar", "detailsRevision"}) {
                if (previous.has(extra)) server.put(extra, previous.get(extra));
            }
        }
        transport.write("group:" + id, server);
    }

    /**
     * Throws IllegalStateException when the group has no local record, so queue, change and send
     * fail for unknown group ids.
     */
    public static JSONObject get(SignalTransport transport, String id) throws Exception {
        JSONObject group = transport.read("group:" + id);
        if (group == null) throw new IllegalStateException();
        return group;
    }

    /**
     * Admins may always do the action. Other members may do it only when the group's policy maps
     * the field to "members", so without a policy object only admins pass.
     */
    public static boolean allowed(JSONObject group, String deviceId, String field) {
        JSONObject policy = group.optJSONObject("policy");
        return admin(group, deviceId) || policy != null && "members".equals(policy.optString(field));
    }

    /**
     * The first member entry with a matching id decides; a device not listed, or a group without a
     * members array, is not admin.
     */
    public static boolean admin(JSONObject group, String deviceId) {
        JSONArray members = group.optJSONArray("members");
        if (members != null) for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            if (deviceId.equals(member.optString("id"))) return member.optString("role").equals("admin");
        }
        return false;
    }

    /**
     * Each group record is returned with unread and, when it has messages, preview and time; these
     * values are added to the object read here and not written back.
     */
    public static JSONArray list(SignalTransport transport) throws Exception {
        JSONArray output = new JSONArray();
        for (String key : transport.keys()) if (key.startsWith("group:")) {
            JSONObject group = transport.read(key);
            JSONArray messages = messages(transport, group.getString("id"));
            // Unread counts incoming messages that are not archived and have no group-seen marker;
            // markSeen writes those markers.
            int unread = 0;
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                if (!message.optBoolean("archived") && !message.optBoolean("outgoing")
                        && transport.read("group-seen:" + group.getString("id") + ":" + message.getString("id")) == null)
                    unread++;
            }
            group.put("unread", unread);
            if (messages.length() > 0) {
                // messages sorts by created ascending, so the last entry is the newest.
                JSONObject preview = messages.getJSONObject(messages.length() - 1);
                group.put("preview", preview.optString("text")).put("time", preview.optLong("created"));
            }
            output.put(group);
        }
        return output;
    }

    /**
     * The op row is keyed by sourceId and the group id is sourceId, so repeated calls for one
     * source reuse the stored row and return the same id; once the row is marked done, apply
     * returns at once.
     */
    public static String createBusiness(Context context, SignalTransport transport, String team, JSONArray members, String sourceId) throws Exception {
        String opKey = "group-op:" + sourceId;
        JSONObject opRow = transport.read(opKey);
        if (opRow == null) {
            JSONObject operation = new JSONObject().put("id", sourceId).put("groupId", sourceId)
                    .put("op", "create").put("members", members);
            opRow = new JSONObject().put("op", operation).put("name", team).put("avatar", "");
            transport.write(opKey, opRow);
        }
        apply(context, transport, opRow);
        return sourceId;
    }

    public static String create(Context context, SignalTransport transport, String name, String avatar, JSONArray members) throws Exception {
        // Limits: the trimmed name must be non-empty, the untrimmed name at most 80 chars and the
        // avatar string at most 12000 chars.
        if (name.trim().isEmpty() || name.length() > 80 || avatar.length() > 12000) throw new IllegalArgumentException();
        String groupId = uuid();
        // The operation id is a second random UUID, separate from the group id; it keys the op row
        // and later the control intent that apply queues.
        JSONObject operation = new JSONObject().put("id", uuid()).put("groupId", groupId)
                .put("op", "create").put("members", members);
        JSONObject opRow = new JSONObject().put("op", operation).put("name", name.trim()).put("avatar", avatar);
        // The row is saved before contacting the server, so if apply throws, the lane 0 pass in
        // retryLane finds it without done and applies it again.
        transport.write("group-op:" + operation.getString("id"), opRow);
        apply(context, transport, opRow);
        return groupId;
    }

    /**
     * Builds one operation of the given type against the group's current revision; target and role
     * are included only when given.
     */
    public static void change(Context context, SignalTransport transport, String groupId, String type, String target, String role, String name, String avatar) throws Exception {
        JSONObject group = get(transport, groupId);
        JSONObject operation = new JSONObject().put("id", uuid()).put("groupId", groupId)
                .put("revision", group.getLong("revision")).put("op", type);
        if (target != null) operation.put("target", target);
        if (role != null) operation.put("role", role);
        JSONObject opRow = new JSONObject().put("op", operation)
                .put("name", name == null ? group.optString("name", "Группа") : name.trim())
                .put("avatar", avatar == null ? group.optString("avatar") : avatar);
        // Checked after defaulting, so a change with a null name still fails if the stored name is
        // empty or over 80 chars.
        if (opRow.getString("name").isEmpty() || opRow.getString("name").length() > 80 || opRow.getString("avatar").length() > 12000)
            throw new IllegalArgumentException();
        transport.write("group-op:" + operation.getString("id"), opRow);
        apply(context, transport, opRow);
    }

    /**
     * Applies a saved op row. Rows marked done are skipped. Otherwise the operation goes to
     * /api/groups/change, the returned group is cached, and the row is marked done under the
     * transport monitor.
     */
    static void apply(Context context, SignalTransport transport, JSONObject row) throws Exception {
        JSONObject operation = row.getJSONObject("op");
        if (row.optBoolean("done")) return;
        JSONObject server = transport.sessionRequest("/api/groups/change", operation).getJSONObject("group");
        synchronized (transport) {
            cache(transport, server);
            // Only when the device is still active and allowed to edit are the row's name and
            // avatar stored locally. detailsRevision is set to the server's new revision, and a
            // control intent is queued so send carries the details to the members.
            if (server.optBoolean("active") && allowed(server, transport.deviceId, "editing")) {
                JSONObject local = get(transport, server.getString("id"));
                local.put("name", row.getString("name")).put("avatar", row.getString("avatar"))
                        .put("detailsRevision", local.getLong("revision"));
                transport.write("group:" + local.getString("id"), local);
                String operationId = operation.getString("id");
                // The control intent reuses the operation id, so applying a row again after a stop
                // before done was written does not queue it twice.
                if (transport.read("group-intent:" + operationId) == null)
                    queue(transport, local.getString("id"), operationId, "", true);
            }
            // done is set even when the device is no longer active or allowed to edit, so such a
            // row is not retried.
            row.put("done", true);
            transport.write("group-op:" + operation.getString("id"), row);
        }
    }

    /**
     * Queues a plain text message under a new intent id and returns that id.
     */
    public static String queue(SignalTransport transport, String groupId, String text) throws Exception {
        String intentId = uuid();
        queue(transport, groupId, intentId, text, false);
        return intentId;
    }

    /**
     * Rejects inactive groups and text over 32000 UTF-8 bytes: 16000 Cyrillic letters take 32000
     * bytes and pass, 16001 take 32002 and fail. Control intents carry detail broadcasts and are
     * hidden by messages.
     */
    static void queue(SignalTransport transport, String groupId, String intentId, String text, boolean control) throws Exception {
        if (!get(transport, groupId).optBoolean("active") || text.getBytes(StandardCharsets.UTF_8).length > 32_000)
            throw new IllegalArgumentException();
        transport.write("group-intent:" + intentId, new JSONObject().put("id", intentId).put("gid", groupId)
                .put("text", text).put("control", control).put("created", queuedTime()));
    }

    /**
     * Queues text with reply metadata and an optional attachment draft. With media, the intent id
     * is the media's id, and an existing intent with that id is returned unchanged, so queueing
     * the same attachment twice sends it once.
     */
    public static String queueRich(SignalTransport transport, String groupId, String text, JSONObject reply, JSONObject media) throws Exception {
        if (!get(transport, groupId).optBoolean("active") || text.getBytes(StandardCharsets.UTF_8).length > 32_000)
            throw new IllegalArgumentException();
        String intentId = media == null ? uuid() : media.getString("id");
        if (transport.read("group-intent:" + intentId) != null) return intentId;
        JSONObject intent = new JSONObject().put("id", intentId).put("gid", groupId).put("text", text)
                .put("control", false).put("created", queuedTime());
        MessageActions.metadata(reply, intent);
        if (media != null) intent.put("attachmentDraft", media);
        transport.write("group-intent:" + intentId, intent);
        return intentId;
    }

    /**
     * The mask clears the sign bit, keeping the index in 0..63 for negative hashes: a hashCode of
     * -1 becomes 2147483647, and 2147483647 % 64 = 63.
     */
    private static ReentrantLock lane(SignalTransport transport, int laneId) {
        return LANES[laneId][(transport.deviceId.hashCode() & 0x7fffffff) % 64];
    }

    /**
     * No attachment means lane 0, a voice attachment lane 2 and any other attachment lane 1.
     */
    private static int jobLane(JSONObject intent) {
        JSONObject draft = intent.optJSONObject("attachmentDraft");
        if (draft == null) return 0;
        if (draft.optBoolean("voice")) return 2;
        return 1;
    }

    // Runs one background pass per lane; a kick arriving while a pass runs asks the same worker for another pass.
    public static void kick(Context context, SignalTransport transport) {
        // The task keeps only the application context, not the caller's context.
        Context app = context.getApplicationContext();
        String owner = transport.deviceId;
        for (int lane = 0; lane < 3; lane++) {
            int measuredLane = lane;
            // Checking and adding under the SCHEDULED monitor pairs with the worker's final check
            // below. A kick either finds the key still held and leaves a request the worker will
            // see, or finds it released and schedules a fresh task.
            String key = owner + ":" + measuredLane;
            synchronized (SCHEDULED) {
                if (!SCHEDULED.add(key)) {
                    REQUESTED.add(key);
                    continue;
                }
            }
            WORKERS[lane].execute(() -> {
                boolean released = false;
                // The task opens its own transport, closed when the task ends, and stops at once
                // if that transport belongs to a device other than the one that kicked.
                try (SignalTransport scoped = new SignalTransport(app, true)) {
                    if (!owner.equals(scoped.deviceId)) return;
                    boolean more;
                    do {
                        synchronized (SCHEDULED) {
                            // Requests are cleared before the pass, so only kicks arriving during
                            // this pass cause another one.
                            REQUESTED.remove(key);
                        }
                        ReentrantLock measured = lane(scoped, measuredLane);
                        // If the lane lock is held, for example by retry or retryOne on another
                        // thread, this pass is skipped instead of waiting.
                        if (measured.tryLock()) {
                            try {
                                retryLane(app, scoped, measuredLane);
                            } catch (Exception ignored) {
                            } finally {
                                measured.unlock();
                            }
                        }
                        synchronized (SCHEDULED) {
                            // The key is released in the same monitor block that finds no new
                            // request, so no kick can slip in between the check and the release.
                            more = REQUESTED.remove(key);
                            if (!more) {
                                SCHEDULED.remove(key);
                                released = true;
                            }
                        }
                    } while (more);
                } catch (Exception ignored) {
                } finally {
                    // Releases the key when the task ended early through the device check or an
                    // exception, so later kicks can schedule again.
                    synchronized (SCHEDULED) {
                        if (!released) SCHEDULED.remove(key);
                    }
                }
            });
        }
    }

    /**
     * Runs lanes 0, 2 and 1 in that order, skipping any lane whose lock another thread holds. A
     * failure in one lane is kept and thrown only after the others have run; if several fail, the
     * last one is thrown.
     */
    public static void retry(Context context, SignalTransport transport) throws Exception {
        Exception failure = null;
        int[] order = {0, 2, 1};
        for (int lane : order) {
            ReentrantLock measured = lane(transport, lane);
            if (measured.tryLock()) try {
                retryLane(context, transport, lane);
            } catch (Exception exception) {
                failure = exception;
            } finally {
                measured.unlock();
            }
        }
        if (failure != null) throw failure;
    }

    /**
     * Lane 0 first applies unfinished op rows again, then each lane sends its own pending intents.
     */
    private static void retryLane(Context context, SignalTransport transport, int lane) throws Exception {
        Exception failure = null;
        if (lane == 0) for (String key : transport.keys())
            if (key.startsWith("group-op:")) {
                JSONObject opRow = transport.read(key);
                if (opRow != null && !opRow.optBoolean("done") && !opRow.optBoolean("failed"))
                    try {
                        apply(context, transport, opRow);
                    } catch (StageSession.AuthFailure authFailure) {
                        // 403 and 409 mark the row failed for good. Any other auth failure leaves
                        // the row pending and ends the pass before any intent is sent.
                        if (authFailure.status == 403 || authFailure.status == 409) {
                            opRow.put("failed", true);
                            transport.write(key, opRow);
                        } else throw authFailure;
                    }
            }
        for (String key : transport.keys()) if (key.startsWith("group-intent:")) {
            JSONObject intent = transport.read(key);
            // Skips intents of other lanes and those already accepted, failed or cancelled; every
            // other intent is sent or resumed.
            if (intent == null || jobLane(intent) != lane || intent.optBoolean("accepted") || intent.optString("state").equals("failed") || intent.optString("state").equals("cancelled"))
                continue;
            try {
                send(context, transport, intent);
            } catch (StageSession.AuthFailure authFailure) {
                if (authFailure.status == 403 || authFailure.status == 409) {
                    // The record is read again under the state lock, so a cancel written after
                    // send read it is not replaced by failed.
                    synchronized (stateLock(transport)) {
                        JSONObject latest = transport.read(key);
                        if (latest != null && !latest.optString("state").equals("cancelled")) {
                            latest.put("state", "failed");
                            transport.write(key, latest);
                        }
                    }
                } else failure = authFailure;
            } catch (CancellationException ignored) {
            } catch (Exception exception) {
                // Other errors are remembered and the loop goes on, so one failing intent does not
                // hold back the rest.
                failure = exception;
            }
        }
        if (failure != null) throw failure;
    }

    /**
     * Manual retry of one intent; it does nothing when the intent is gone or its lane lock is held
     * elsewhere.
     */
    public static void retryOne(Context context, SignalTransport transport, String intentId) throws Exception {
        JSONObject intent = transport.read("group-intent:" + intentId);
        if (intent == null) return;
        ReentrantLock measured = lane(transport, jobLane(intent));
        if (!measured.tryLock()) return;
        try {
            retryOneLocked(context, transport, intentId);
        } finally {
            measured.unlock();
        }
    }

    private static void retryOneLocked(Context context, SignalTransport transport, String intentId) throws Exception {
        JSONObject intent = transport.read("group-intent:" + intentId);
        if (intent == null) return;
        boolean force = false;
        // An intent with a built batch is first sent again as is. A 409 answer forces a rebuild,
        // while other errors propagate.
        if (intent.has("batch")) {
            try {
                send(context, transport, intent);
                return;
            } catch (StageSession.AuthFailure authFailure) {
                if (authFailure.status != 409) throw authFailure;
                force = true;
            }
        }
        // After syncing, a stored marker whose revision differs from the group's also forces a
        // rebuild, for example marker revision 4 against group revision 5 after a member change.
        sync(context, transport);
        JSONObject marker = intent.optJSONObject("marker");
        if (marker != null && marker.optLong("revision") != get(transport, intent.getString("gid")).optLong("revision"))
            force = true;
        synchronized (stateLock(transport)) {
            // Forcing drops batch and children, so send makes new children for the current members
            // and a new marker.
            if (force) {
                intent.remove("batch");
                intent.remove("children");
            } else {
                // Without forcing, children whose media state is cancelled or failed are set back
                // to uploading so their uploads resume under the same child ids.
                JSONArray children = intent.optJSONArray("children");
                if (children != null) for (int i = 0; i < children.length(); i++) {
                    String child = children.getJSONObject(i).getString("id");
                    JSONObject state = transport.mediaRead(child);
                    if (state != null && List.of("cancelled", "failed").contains(state.optString("state")))
                        transport.mediaWrite(child, state.put("state", "uploading"));
                }
            }
            // Clearing state lifts failed or cancelled, which retryLane would otherwise skip.
            intent.remove("state");
            transport.write("group-intent:" + intentId, intent);
        }
        send(context, transport, intent);
    }

    /**
     * Uses the lane 0 lock object of the device's bucket only as a synchronized monitor. That
     * monitor is separate from the ReentrantLock's own lock state, so holding the lane lock
     * through tryLock does not hold this monitor, and holding the monitor does not hold the lane
     * lock.
     */
    private static Object stateLock(SignalTransport transport) {
        return LANES[0][(transport.deviceId.hashCode() & 0x7fffffff) % 64];
    }

    /**
     * Cancels an attachment intent only before its batch exists and before it is accepted; later
     * calls change nothing. The media states of its children are marked cancelled too.
     */
    public static void cancelAttachment(SignalTransport transport, String intentId) throws Exception {
        synchronized (stateLock(transport)) {
            JSONObject intent = transport.read("group-intent:" + intentId);
            if (intent != null && intent.has("attachmentDraft") && !intent.has("batch") && !intent.optBoolean("accepted")) {
                intent.put("state", "cancelled");
                transport.write("group-intent:" + intentId, intent);
                JSONArray children = intent.optJSONArray("children");
                if (children != null) for (int i = 0; i < children.length(); i++) {
                    String child = children.getJSONObject(i).getString("id");
                    JSONObject state = transport.mediaRead(child);
                    if (state != null) transport.mediaWrite(child, state.put("state", "cancelled"));
                }
            }
        }
    }

    /**
     * Checkpoint used throughout send: it throws CancellationException when the intent record is
     * gone or cancelled, so work stops at the next step after a cancel.
     */
    static void uploadCurrent(SignalTransport transport, String intentId) throws Exception {
        JSONObject latest = transport.read("group-intent:" + intentId);
        if (latest == null || latest.optString("state").equals("cancelled")) throw new CancellationException();
    }

    /**
     * Example: three children with progress 1.0, 0.5 and no media state give (1.0 + 0.5 + 0) / 3 =
     * 0.5. Values are clamped to 0..1, and an intent with no children gives 0.
     */
    static double progress(SignalTransport transport, JSONObject intent) throws Exception {
        JSONArray children = intent.optJSONArray("children");
        if (children == null || children.length() == 0) return 0;
        double total = 0;
        for (int i = 0; i < children.length(); i++) {
            JSONObject state = transport.mediaRead(children.getJSONObject(i).getString("id"));
            if (state != null) total += Math.min(1, Math.max(0, state.optDouble("progress", 0)));
        }
        return total / children.length();
    }

    /**
     * frozen only supplies the id; the current record is read again so a stale copy cannot resend
     * an accepted intent.
     */
    static void send(Context context, SignalTransport transport, JSONObject frozen) throws Exception {
        JSONObject intent = transport.read("group-intent:" + frozen.getString("id"));
        if (intent == null || intent.optBoolean("accepted")) return;
        uploadCurrent(transport, intent.getString("id"));
        JSONObject batch = intent.optJSONObject("batch");
        // The batch is built once and stored; a later send that finds it goes straight to posting
        // the same packets.
        if (batch == null) {
            // Syncing first takes membership and revision from the server's latest state. An
            // inactive group fails with 403, which retryLane turns into failed.
            sync(context, transport);
            JSONObject group = get(transport, intent.getString("gid"));
            if (!group.optBoolean("active")) throw new StageSession.AuthFailure(403, "not_member");
            JSONArray children = intent.optJSONArray("children");
            if (children == null) {
                children = new JSONArray();
                // The marker routes each child to the group: group id, root (the intent id, which
                // receivers use as the message id), the revision the batch targets and the control
                // flag.
                JSONObject marker = new JSONObject().put("id", group.getString("id"))
                        .put("root", intent.getString("id")).put("revision", group.getLong("revision"))
                        .put("control", intent.getBoolean("control"));
                // Only a device allowed to edit adds name, avatar and detailsRevision (the
                // revision when detailsRevision is absent); accept applies them when the wrapper
                // marks the sender as admin.
                if (allowed(group, transport.deviceId, "editing"))
                    marker.put("name", group.optString("name", "Группа"))
                            .put("avatar", group.optString("avatar"))
                            .put("detailsRevision", group.optLong("detailsRevision", group.getLong("revision")));
                JSONArray members = group.getJSONArray("members");
                // One child per member except this device, each with its own random id; a group of
                // four members gives three children.
                for (int i = 0; i < members.length(); i++) {
                    String deviceId = members.getJSONObject(i).getString("id");
                    if (!deviceId.equals(transport.deviceId))
                        children.put(new JSONObject().put("id", uuid()).put("recipient", deviceId));
                }
                // Children and marker are saved under the state lock after a cancel check, so a
                // retry reuses the same child ids and this write cannot overwrite a cancel.
                synchronized (stateLock(transport)) {
                    uploadCurrent(transport, intent.getString("id"));
                    intent.put("children", children).put("marker", marker);
                    transport.write("group-intent:" + intent.getString("id"), intent);
                }
            }
            JSONArray packets = new JSONArray();
            for (int i = 0; i < children.length(); i++) {
                uploadCurrent(transport, intent.getString("id"));
                JSONObject child = children.getJSONObject(i);
                String childId = child.getString("id");
                String recipient = child.getString("recipient");
                // Every transport of this store reads under the store's lock, so none sees the child before its marker.
                synchronized (transport.store) {
                    transport.queue(recipient, childId, intent.getString("text"));
                    JSONObject local = transport.read("intent:" + childId);
                    local.put("group", intent.getJSONObject("marker"));
                    MessageActions.metadata(intent, local);
                    transport.write("intent:" + childId, local);
                }
                if (intent.has("attachmentDraft")) {
                    // Each child's media state is prepared once and saved, so a retry finds it and
                    // continues; the upload is skipped when the state is already staged.
                    JSONObject state = transport.mediaRead(childId);
                    if (state == null) {
                        state = MediaTransfer.prepare(context, intent.getJSONObject("attachmentDraft"));
                        state.put("id", childId).put("recipient", recipient).put("text", intent.getString("text"))
                                .put("state", "uploading").put("groupStage", true);
                        synchronized (stateLock(transport)) {
                            uploadCurrent(transport, intent.getString("id"));
                            transport.mediaWrite(childId, state);
                        }
                    }
                    if (!state.optString("state").equals("staged"))
                        MediaTransfer.upload(context, transport, state);
                    synchronized (transport) {
                        JSONObject local = transport.read("intent:" + childId);
                        // The uploaded attachment is copied from the child's media state into its
                        // pairwise intent before the packet is prepared.
                        local.put("attachment", transport.mediaRead(childId).getJSONObject("attachment"));
                        transport.write("intent:" + childId, local);
                    }
                }
                // Packets for every child are prepared before anything is posted, so the whole
                // fan-out goes to the server in one request.
                packets.put(transport.preparePacket(recipient, childId, intent.getString("text")));
            }
            // The batch revision comes from the stored marker, so it matches what every child
            // carries even if the group changed meanwhile.
            batch = new JSONObject().put("id", intent.getString("id")).put("groupId", intent.getString("gid"))
                    .put("revision", intent.getJSONObject("marker").getLong("revision"))
                    .put("control", intent.getBoolean("control")).put("packets", packets);
            // After this write, cancelAttachment refuses to cancel, because the intent now has a
            // batch.
            synchronized (stateLock(transport)) {
                uploadCurrent(transport, intent.getString("id"));
                intent.put("batch", batch);
                transport.write("group-intent:" + intent.getString("id"), intent);
            }
        }
        // If the post fails, the stored batch stays and the intent stays unaccepted, so the next
        // attempt posts the same batch again.
        transport.sessionRequest("/api/groups/send", batch);
        synchronized (transport) {
            // From here on send and retryLane skip the intent, and messages reports it as accepted
            // or later.
            intent.put("accepted", true).put("state", "accepted");
            transport.write("group-intent:" + intent.getString("id"), intent);
            JSONArray packets = batch.getJSONArray("packets");
            for (int i = 0; i < packets.length(); i++)
                transport.write("accepted:" + packets.getJSONObject(i).getString("id"), new JSONObject().put("accepted", true));
        }
    }

    /**
     * Compares the group marker inside the packet with the one on the event. Both absent means an
     * ordinary message and nothing happens. Only one present, or a difference in id, root,
     * revision or control, throws.
     */
    static void accept(SignalTransport transport, JSONObject packet, JSONObject event, JSONObject row) throws Exception {
        JSONObject original = packet.optJSONObject("group");
        JSONObject wrapper = event.optJSONObject("group");
        if (original == null && wrapper == null) return;
        if (original == null || wrapper == null) throw new IllegalStateException("Group routing mismatch");
        for (String field : new String[]{"id", "root", "revision", "control"})
            if (!original.get(field).toString().equals(wrapper.get(field).toString()))
                throw new IllegalStateException("Group routing mismatch");
        // Both ids must be UUIDs; UUID.fromString throws IllegalArgumentException otherwise.
        UUID.fromString(original.getString("id"));
        UUID.fromString(original.getString("root"));
        // row is only filled in here; this method does not write it.
        row.put("group", original).put("senderName", packet.optString("senderName", "Участник"));
        String groupId = original.getString("id");
        // A purged group is never recreated locally from a received packet.
        if (transport.read("purged-group:" + groupId) != null) return;
        JSONObject group = transport.read("group:" + groupId);
        // An unknown group gets a placeholder record, inactive and with no members and the default
        // name, until sync brings the server record.
        if (group == null) group = new JSONObject().put("id", groupId).put("name", "Группа")
                .put("active", false).put("members", new JSONArray());
        // Details are taken only when the wrapper marks the sender as admin, the marker carries a
        // name, and its detailsRevision (or revision) is at least the local one (0 when absent).
        // Example: local 5 and marker revision 7 without detailsRevision updates the details and
        // stores 7.
        if (wrapper.optBoolean("admin") && original.has("name")
                && original.optLong("detailsRevision", original.getLong("revision")) >= group.optLong("detailsRevision")) {
            String name = original.getString("name");
            String avatar = original.optString("avatar");
            // Same limits as create; an invalid name or avatar throws instead of being stored.
            if (name.isEmpty() || name.length() > 80 || avatar.length() > 12000)
                throw new IllegalArgumentException();
            group.put("name", name).put("avatar", avatar)
                    .put("detailsRevision", original.optLong("detailsRevision", original.getLong("revision")));
        }
        transport.write("group:" + groupId, group);
    }

    /**
     * Builds the group's message list from outgoing intents, received inbox packets and archived
     * history, keyed by sender:id, with intents and inbox entries winning over history.
     */
    public static JSONArray messages(SignalTransport transport, String groupId) throws Exception {
        List<JSONObject> oldest = new ArrayList<>();
        for (String key : transport.keys()) if (key.startsWith("group-intent:")) {
            JSONObject intent = transport.read(key);
            if (groupId.equals(intent.optString("gid")) && !intent.optBoolean("control")) {
                // State is accepted once posted, else the stored state, else queued. An accepted
                // intent becomes delivered when every child is delivery-confirmed, and read when
                // every child also has a read: record.
                String state = intent.optBoolean("accepted") ? "accepted" : intent.optString("state", "queued");
                JSONArray children = intent.optJSONArray("children");
                if (intent.optBoolean("accepted") && children != null && children.length() > 0) {
                    boolean delivered = true;
                    for (int i = 0; i < children.length(); i++)
                        if (!transport.deliveryConfirmed(children.getJSONObject(i).getString("id"))) delivered = false;
                    if (delivered) {
                        boolean read = true;
                        for (int i = 0; i < children.length(); i++)
                            if (transport.read("read:" + children.getJSONObject(i).getString("id")) == null) read = false;
                        state = read ? "read" : "delivered";
                    }
                }
                // Pending attachment intents report average child progress. They are cancellable
                // until a batch exists and unless already cancelled, which matches what
                // cancelAttachment allows.
                if (intent.has("attachmentDraft") && !intent.optBoolean("accepted"))
                    intent.put("progress", progress(transport, intent))
                            .put("cancellable", !intent.has("batch") && !state.equals("cancelled"));
                // Control intents were excluded above; outgoing rows are copies tagged with this
                // device as sender.
                oldest.add(copy(intent).put("outgoing", true).put("state", state).put("sender", transport.deviceId).put("senderName", "Вы"));
            }
        } else if (key.startsWith("inbox:")) {
            JSONObject packet = transport.read(key);
            JSONObject group = packet.optJSONObject("group");
            if (group != null && groupId.equals(group.optString("id")) && !group.optBoolean("control"))
                oldest.add(copy(packet).put("id", group.getString("root")).put("outgoing", false).put("state", "received"));
        }
        LinkedHashMap<String, JSONObject> byId = new LinkedHashMap<>();
        // An entry with a repeated sender:id replaces the earlier one in the map but keeps the
        // earlier one's position.
        for (JSONObject message : oldest) byId.put(message.optString("sender") + ":" + message.getString("id"), message);
        for (String key : transport.keys()) if (key.startsWith("group-history:" + groupId + ":")) {
            JSONObject archived = transport.read(key);
            if (archived != null && archived.optBoolean("group") && groupId.equals(archived.optString("peer"))) {
                String stableId = archived.optString("sender") + ":" + archived.optString("id");
                // A history row must sit at the key built from its own sender and id; any other
                // key throws instead of being shown.
                if (!key.equals("group-history:" + groupId + ":" + stableId))
                    throw new IllegalStateException("history_group_binding_changed");
                // History only adds messages not already present from intents or inbox packets.
                if (!byId.containsKey(stableId)) byId.put(stableId, transport.historyRow(archived));
            }
        }
        ArrayList<JSONObject> ordered = new ArrayList<>(byId.values());
        // ArrayList.sort is stable, so messages with equal created keep the order in which they
        // were collected.
        ordered.sort((left, right) -> Long.compare(left.optLong("created"), right.optLong("created")));
        return MessageActions.project(new JSONArray(ordered), transport.deviceId, "", Collections.emptySet());
    }

    static void action(SignalTransport transport, String groupId, JSONObject target, String kind, String value) throws Exception {
        String author = target.optString("sender");
        String id = target.getString("id");
        boolean known = false;
        JSONArray messages = messages(transport, groupId);
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            // The target must be a listed, non-deleted message with the same id and sender;
            // actions other than react are allowed only on this device's own messages.
            known = known || message.optString("id").equals(id) && message.optString("sender").equals(author)
                    && !message.optBoolean("deleted");
        }
        if (!known || !kind.equals("react") && !author.equals(transport.deviceId)) throw new IllegalArgumentException();
        String key = "group-action-revision:" + groupId + ":" + author + ":" + id + ":" + kind;
        JSONObject previous = transport.read(key);
        // Revision counts per group, author, message and kind: the first action gets 1, the next
        // 2.
        long revision = 1 + (previous == null ? 0 : previous.optLong("revision"));
        JSONObject action = new JSONObject().put("v", 1).put("target", id).put("author", author)
                .put("kind", kind).put("value", value).put("revision", revision);
        if (!MessageActions.valid(action)) throw new IllegalArgumentException();
        // The action goes out as a rich intent with empty text and the action in the reply object.
        queueRich(transport, groupId, "", new JSONObject().put("action", action), null);
        // The counter is saved only after queueRich succeeds, so a rejected queue does not use up
        // a revision.
        transport.write(key, new JSONObject().put("revision", revision));
    }

    /**
     * Marks every incoming, non-archived message of the group as seen, which takes it out of the
     * unread count in list.
     */
    public static void markSeen(SignalTransport transport, String groupId) throws Exception {
        JSONArray messages = messages(transport, groupId);
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (!message.optBoolean("archived") && !message.optBoolean("outgoing"))
                transport.write("group-seen:" + groupId + ":" + message.getString("id"), new JSONObject().put("seen", true));
        }
        transport.peers();
    }
}
