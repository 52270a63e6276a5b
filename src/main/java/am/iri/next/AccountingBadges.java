package am.iri.next;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Unread marks of shared accountings. While messages sync, prepare keeps the revisions of the
 * expenses a share shows before a message is applied, and incoming marks those that are new or
 * changed by someone else once it is applied. A share also counts as unread while it waits for this
 * device: an invitation not yet accepted, or a debt operation of the other side awaiting a decision.
 * Marks live under accounting-unread337:<share> = {entries:{entryId:revision}}; the revisions before
 * a message under accounting-unread-base337:<share>. Neither prefix starts with accounting-share:,
 * which is scanned as scopes.
 */
final class AccountingBadges {
    /**
     * The share a message concerns: an access message carries it as scope.id, every other
     * operation as id.
     */
    static String scope(JSONObject message) {
        JSONObject scope = message.optJSONObject("scope");
        return message.optString("op").equals("access") && scope != null ? scope.optString("id") : message.optString("id");
    }

    static void prepare(SignalTransport t, String shareId) throws Exception {
        if (shareId.isEmpty()) return;
        JSONObject before = revisions(t, shareId);
        // A share this device has no content of yet (unknown, an invitation, a member's first
        // snapshot) keeps no base, so its first content is not reported as changes.
        if (before == null) t.removeApp("accounting-unread-base337:" + shareId);
        else t.write("accounting-unread-base337:" + shareId, new JSONObject().put("entries", before));
    }

    static void incoming(SignalTransport t, JSONObject message) throws Exception {
        String shareId = scope(message);
        if (shareId.isEmpty()) return;
        JSONObject base = t.read("accounting-unread-base337:" + shareId);
        if (base != null) t.removeApp("accounting-unread-base337:" + shareId);
        JSONObject after = revisions(t, shareId);
        JSONObject marks = unreadEntries337(t, shareId);
        if (after == null) {
            // The share no longer shows content here (the role was taken away or the target is gone).
            if (marks.length() > 0) t.removeApp("accounting-unread337:" + shareId);
            return;
        }
        JSONObject before = base == null ? null : base.optJSONObject("entries");
        JSONObject next = new JSONObject();
        // Marks of entries that disappeared are dropped, so none stays that no screen can clear.
        for (String entry : AccountingOwner.keys(marks)) if (after.has(entry)) next.put(entry, marks.getString(entry));
        if (before != null) for (String entry : AccountingOwner.keys(after)) {
            JSONObject row = after.getJSONObject(entry);
            String revision = row.getString("revision");
            if (!revision.equals(before.optJSONObject(entry) == null ? null : before.getJSONObject(entry).optString("revision"))
                    && !row.optString("editor").equals(t.deviceId)) next.put(entry, revision);
        }
        if (next.length() == 0) { if (marks.length() > 0) t.removeApp("accounting-unread337:" + shareId); }
        else if (!AccountingOwner.canonical(next).equals(AccountingOwner.canonical(marks)))
            t.write("accounting-unread337:" + shareId, new JSONObject().put("entries", next));
    }

    static boolean unread(SignalTransport t, String shareId) throws Exception {
        if (unreadEntries337(t, shareId).length() > 0) return true;
        JSONObject state = t.read("accounting-share:" + shareId);
        if (state == null) return false;
        JSONObject roles = state.optJSONObject("roles");
        boolean owner = t.deviceId.equals(state.optString("owner"));
        // A member's invitation stays unread until it is accepted.
        if (!owner && roles != null && !roles.optString(t.deviceId).isEmpty() && !state.optBoolean("joined")) return true;
        if (!state.optString("kind").equals("debt")) return false;
        // A debt operation of the other side in the current epoch waits for this device's decision,
        // the same events the debt screen shows as "Нужно ваше подтверждение".
        for (String key : t.keys()) {
            if (!key.startsWith("accounting-share-pending:" + shareId + ":")) continue;
            JSONObject event = t.read(key);
            if (event != null && event.optString("status").equals("pending") && !event.optString("author").isEmpty()
                    && !event.optString("author").equals(t.deviceId) && event.optLong("epoch") == state.optLong("epoch")) return true;
        }
        return false;
    }

    static JSONObject unreadEntries337(SignalTransport t, String shareId) throws Exception {
        JSONObject stored = t.read("accounting-unread337:" + shareId);
        JSONObject entries = stored == null ? null : stored.optJSONObject("entries");
        return entries == null ? new JSONObject() : entries;
    }

    /**
     * Clears the mark only while it still holds the revision that was shown, so a change that
     * arrived after the screen was drawn stays unread.
     */
    static void seenEntry(SignalTransport t, String shareId, String entryId, String revision) throws Exception {
        JSONObject entries = unreadEntries337(t, shareId);
        if (!revision.equals(entries.optString(entryId, null))) return;
        entries.remove(entryId);
        if (entries.length() == 0) t.removeApp("accounting-unread337:" + shareId);
        else t.write("accounting-unread337:" + shareId, new JSONObject().put("entries", entries));
    }

    /**
     * The expenses a share shows on this device, as {entryId: {revision, editor}}, or null when it
     * shows none: the owner's snapshot for an owned share, the stored snapshot for a member. Debt
     * shares have no entry marks (their unread state is the decision they wait for). Expenses are
     * the rows the changes feed lists (AccountingCatalog.collect), keyed by iriId for archive
     * rows. Content that cannot be read counts as none, so a message is never held back by its marks.
     */
    static JSONObject revisions(SignalTransport t, String shareId) throws Exception {
        JSONObject state = t.read("accounting-share:" + shareId);
        if (state == null || state.optString("kind").equals("debt")) return null;
        JSONObject snapshot;
        try {
            snapshot = t.deviceId.equals(state.optString("owner")) ? new AccountingOwner(t).snapshot(state)
                    : t.read("accounting-share-snapshot:" + shareId);
        } catch (Exception unavailable) {
            return null;
        }
        if (snapshot == null) return null;
        LinkedHashMap<String, JSONObject> rows = new LinkedHashMap<>();
        JSONObject result = new JSONObject();
        try {
            AccountingCatalog.collect(rows, state.optString("owner"), shareId, snapshot);
            for (JSONObject row : rows.values()) {
                String entry = row.optString("iriId", row.optString("id"));
                if (entry.isEmpty()) continue;
                // The last editor of an entry, else its author (user_id in archive rows).
                String editor = row.optString("lastEditor282", row.optString("author", row.optString("user_id")));
                result.put(entry, new JSONObject().put("revision", AccountingOwner.hash(row)).put("editor", editor));
            }
        } catch (Exception unreadable) {
            return null;
        }
        return result;
    }
}
