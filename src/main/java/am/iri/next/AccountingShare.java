/*
 * Applies shared-accounting messages from the transport's inbox to scopes this device was given,
 * and sends this device's own requests to each scope's owner. sync reads inbox keys in two passes,
 * access grants first and then everything else. Each message goes through apply inside
 * accountingAtomic, and only messages that apply returns true for are marked processed. apply
 * validates each op, stores the scope state under "accounting-share:<id>", assembles snapshots
 * from chunks and records pending proposals and results. Messages for scopes this device owns go
 * to AccountingOwner. list, snapshot and accept call sync first; correct and deleteExpense write a
 * pending entry under a fresh event id and queue a request to the owner.
 */
package am.iri.next;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountingShare {
    final SignalTransport transport;
    final Accounting accounting;

    AccountingShare(SignalTransport transport) {
        this.transport = transport;
        accounting = new Accounting(transport);
    }

    /**
     * Validation only: UUID.fromString throws IllegalArgumentException on a malformed id, and the
     * parsed value is discarded.
     */
    static void uuid(String value) {
        UUID.fromString(value);
    }

    /**
     * Lowercase hex SHA-256, always 64 characters, which is the form snapshot hashes are checked
     * against.
     */
    static String digest(byte[] value) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) {
            out.append(String.format(Locale.ROOT, "%02x", item & 255));
        }
        return out.toString();
    }

    JSONObject state(String id) throws Exception {
        return transport.read("accounting-share:" + id);
    }

    /**
     * An empty string means no roles map or no entry for this device, and callers treat empty as
     * no access.
     */
    String role(JSONObject state) {
        JSONObject roles = state.optJSONObject("roles");
        return roles == null ? "" : roles.optString(transport.deviceId);
    }

    /**
     * Locks on transport so syncs in this process do not interleave. Pass 0 handles only access
     * ops, so a grant that arrives with its data is stored before the data in pass 1 needs it. A
     * message whose apply returns false or throws is not marked, so it is tried again on the next
     * sync.
     */
    void sync() throws Exception {
        synchronized (transport) {
            transport.validateSession();
            for (int pass = 0; pass < 2; pass++) {
                for (String key : transport.keys()) {
                    // Already processed keys are skipped without reading the message.
                    if (!key.startsWith("inbox:")
                            || transport.read("accounting-share-processed:" + key) != null) {
                        continue;
                    }
                    JSONObject item = transport.read(key);
                    JSONObject message = item.optJSONObject("accountingShare");
                    if (message == null
                            || message.optString("op").equals("access") != (pass == 0)) {
                        continue;
                    }
                    try {
                        transport.accountingAtomic(() -> {
                            AccountingBadges.prepare(
                                    transport, AccountingBadges.scope(message));
                            if (apply(item.getString("sender"), message)) {
                                AccountingBadges.incoming(transport, message);
                                transport.write(
                                        "accounting-share-processed:" + key,
                                        new JSONObject().put("done", true));
                            }
                        });
                    } catch (Exception refused) {
                        // Необработанное сообщение остаётся во входящих.
                    }
                }
            }
        }
    }

    /**
     * Returns true when the message is consumed, including stale duplicates, and false when it
     * cannot apply yet and should stay in the inbox. Invalid messages throw.
     */
    boolean apply(String sender, JSONObject payload) throws Exception {
        String op = payload.getString("op");
        if (op.equals("access")) {
            JSONObject next = new JSONObject(payload.getJSONObject("scope").toString());
            String id = next.getString("id");
            uuid(id);
            // The grant must come from its declared owner, have a positive epoch, one of three
            // kinds and a title of at most 160 characters.
            if (!sender.equals(next.getString("owner")) || next.getLong("epoch") <= 0
                    || !Arrays.asList("book", "object", "debt")
                            .contains(next.getString("kind"))
                    || next.getString("title").length() > 160) {
                throw new IllegalArgumentException();
            }
            JSONObject roles = next.getJSONObject("roles");
            // At most 7 people. Each key must be a UUID with the role view or edit.
            if (roles.length() > 7) {
                throw new IllegalArgumentException();
            }
            for (Iterator<String> keys = roles.keys(); keys.hasNext(); ) {
                String person = keys.next();
                uuid(person);
                if (!Arrays.asList("view", "edit").contains(roles.getString(person))) {
                    throw new IllegalArgumentException();
                }
            }
            JSONObject old = state(id);
            // Only the original owner may replace a stored scope. An equal or older epoch is
            // consumed without change. A newer one keeps joined and snapshotRevision, so a
            // re-grant does not reset acceptance.
            if (old != null) {
                if (!sender.equals(old.getString("owner"))) {
                    throw new IllegalArgumentException();
                }
                if (next.getLong("epoch") <= old.getLong("epoch")) {
                    return true;
                }
                next.put("joined", old.optBoolean("joined"))
                        .put("snapshotRevision", old.optLong("snapshotRevision"));
            }
            // These keys are removed from the incoming scope, so a sender cannot set them through
            // a grant.
            for (String stale : new String[] {
                "book", "target", "accepted", "pending", "acceptedVersions"
            }) {
                next.remove(stale);
            }
            transport.write("accounting-share:" + id, next);
            // If this device is no longer in the roles, its stored snapshot is dropped.
            if (role(next).isEmpty()) {
                transport.removeApp("accounting-share-snapshot:" + id);
            }
            return true;
        }
        String id = payload.getString("id");
        uuid(id);
        JSONObject state = state(id);
        // An unknown scope or an epoch mismatch leaves the message unprocessed in the inbox.
        if (state == null || state.optLong("epoch") != payload.optLong("epoch")) {
            return false;
        }
        String owner = state.getString("owner");
        // This device owns the scope, so AccountingOwner decides.
        if (owner.equals(transport.deviceId)) {
            return new AccountingOwner(transport).apply(sender, payload, state);
        }
        if (!sender.equals(owner) || role(state).isEmpty()) {
            throw new IllegalArgumentException();
        }
        if (op.equals("snapshot")) {
            // Snapshots are accepted only after accept has marked the scope joined.
            if (!state.optBoolean("joined")) {
                return false;
            }
            long revision = payload.getLong("revision");
            int count = payload.getInt("count");
            int part = payload.getInt("part");
            String hash = payload.getString("hash");
            byte[] data = Base64.getDecoder().decode(payload.getString("data"));
            if (revision <= 0 || count < 1 || count > 400 || part < 0 || part >= count
                    || !hash.matches("[0-9a-f]{64}") || data.length > 5500) {
                throw new IllegalArgumentException();
            }
            // A revision at or below the installed one is consumed and ignored.
            if (revision <= state.optLong("snapshotRevision")) {
                return true;
            }
            // The key includes epoch and revision, so parts of different snapshots never mix.
            String prefix = "accounting-share-chunk:" + id + ":"
                    + state.getLong("epoch") + ":" + revision + ":";
            transport.write(prefix + part, new JSONObject()
                    .put("data", payload.getString("data"))
                    .put("hash", hash)
                    .put("count", count));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Each part is stored on arrival and reassembly is attempted every time. Until all
            // parts with the same hash and count are present it returns true, so the part is
            // marked processed and the last part to arrive completes the snapshot.
            for (int index = 0; index < count; index++) {
                JSONObject chunk = transport.read(prefix + index);
                // Пока не все части сохранены, снимок не собирается.
                if (chunk == null || !hash.equals(chunk.optString("hash"))
                        || count != chunk.optInt("count")) {
                    return true;
                }
                output.write(Base64.getDecoder().decode(chunk.getString("data")));
            }
            // Limits the assembled data to 2,097,152 bytes and checks it against the declared
            // SHA-256.
            if (output.size() > 2_097_152 || !digest(output.toByteArray()).equals(hash)) {
                throw new IllegalArgumentException();
            }
            JSONObject snapshot = new JSONObject(new String(
                    output.toByteArray(), StandardCharsets.UTF_8));
            if (!snapshot.getString("owner").equals(owner)
                    || !snapshot.getString("kind").equals(state.getString("kind"))) {
                throw new IllegalArgumentException();
            }
            // The updated revision and the snapshot are written together in one accountingBatch
            // under an audit key.
            LinkedHashMap<String, JSONObject> batch = new LinkedHashMap<>();
            state.put("snapshotRevision", revision);
            batch.put("accounting-share:" + id, state);
            batch.put("accounting-share-snapshot:" + id, snapshot);
            transport.accountingAtomic(() -> {
                transport.accountingBatch(
                        batch, "accounting-snapshot-audit217:" + id + ":" + revision);
                // Removes parts of older epochs and of this epoch up to this revision, including
                // the parts just assembled. Keys not made of three parts or without numeric epoch
                // and revision are left alone.
                String chunkPrefix = "accounting-share-chunk:" + id + ":";
                for (String key : transport.keys()) {
                    if (key.startsWith(chunkPrefix)) {
                        String[] parts = key.substring(chunkPrefix.length()).split(":");
                        if (parts.length == 3) {
                            try {
                                long epoch = Long.parseLong(parts[0]);
                                long chunkRevision = Long.parseLong(parts[1]);
                                if (epoch < state.getLong("epoch")
                                        || (epoch == state.getLong("epoch")
                                        && chunkRevision <= revision)) {
                                    transport.removeApp(key);
                                }
                            } catch (NumberFormatException ignored) {
                                // Ключ неожиданного формата пропускается.
                            }
                        }
                    }
                }
            });
        } else if (op.equals("proposal") || op.equals("debtCorrection260")) {
            // Allowed only for a joined debt scope with the edit role. Storing happens only when
            // the pending key is absent, so a repeated proposal keeps its current status.
            if (op.equals("debtCorrection260")) {
                AccountingDebtCorrection.validate(payload, state);
            }
            if (!state.optString("kind").equals("debt") || !state.optBoolean("joined")
                    || !role(state).equals("edit")) {
                throw new IllegalArgumentException("Нет доступа к долгу");
            }
            AccountingOwner.validateProposal(sender, payload, state);
            String key = AccountingOwner.pendingKey(state, payload);
            if (transport.read(key) == null) {
                transport.write(key, new JSONObject(payload.toString())
                        .put("status", "pending"));
            }
        } else if (op.equals("result")) {
            // The result updates the status of the pending entry this device wrote. Without that
            // entry it returns false and the message stays in the inbox.
            String event = payload.getString("event");
            String status = payload.getString("status");
            uuid(event);
            if (!Arrays.asList("confirmed", "rejected", "conflict").contains(status)) {
                throw new IllegalArgumentException();
            }
            String key = "accounting-share-pending:" + id + ":" + event;
            JSONObject pending = transport.read(key);
            if (pending == null) {
                return false;
            }
            pending.put("status", status);
            transport.write(key, pending);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns scopes owned by others in which this device holds a role, whether joined or not.
     */
    ArrayList<JSONObject> list() throws Exception {
        sync();
        ArrayList<JSONObject> result = new ArrayList<>();
        for (JSONObject item : accounting.scan("accounting-share:")) {
            if (!item.optString("owner").equals(transport.deviceId) && !role(item).isEmpty()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * An owner gets a snapshot built by AccountingOwner. Others need joined and a role, and get
     * the last assembled snapshot, which is null if none has been read yet.
     */
    JSONObject snapshot(String id) throws Exception {
        sync();
        JSONObject state = state(id);
        if (state != null && transport.deviceId.equals(state.optString("owner"))) {
            return new AccountingOwner(transport).snapshot(state);
        }
        if (state == null || !state.optBoolean("joined") || role(state).isEmpty()) {
            throw new IllegalArgumentException("Нет доступа к учёту");
        }
        return transport.read("accounting-share-snapshot:" + id);
    }

    /**
     * Marks the scope joined locally before queuing the accept op with accountingVersion 354 to
     * the owner.
     */
    void accept(String id) throws Exception {
        sync();
        JSONObject state = state(id);
        if (state == null || role(state).isEmpty()) {
            throw new IllegalArgumentException();
        }
        state.put("joined", true);
        transport.write("accounting-share:" + id, state);
        transport.accountingQueue(state.getString("owner"), new JSONObject()
                .put("op", "accept").put("id", id)
                .put("epoch", state.getLong("epoch"))
                .put("accountingVersion", 354));
    }

    void propose(String id, String project, String date, String amount,
            String currency, String supplier, String comment) throws Exception {
        new AccountingOwner(transport).propose(id, project, "expense",
                AccountingValues.money(amount), "RUB", date, currency, supplier,
                comment, "");
    }

    /**
     * For joined shares owned by others, accept is repeated until advertisedVersion 354 is stored.
     * State is read again after accept because accept rewrote it. Then the owner side is
     * refreshed. Intents carrying accountingShare are resent if they have no accepted: marker and
     * AccountingOwner.outgoing allows them.
     */
    void flush() throws Exception {
        for (JSONObject state : accounting.scan("accounting-share:")) {
            if (transport.deviceId.equals(state.optString("owner"))
                    || !state.optBoolean("joined") || role(state).isEmpty()) {
                continue;
            }
            // Повторно объявляем принятие, пока сохранённая версия не совпадает.
            if (state.optInt("advertisedVersion") != 354) {
                accept(state.getString("id"));
                JSONObject current = state(state.getString("id"));
                current.put("advertisedVersion", 354);
                transport.write(
                        "accounting-share:" + state.getString("id"), current);
            }
        }
        new AccountingOwner(transport).refresh();
        for (JSONObject intent : accounting.scan("intent:")) {
            if (!intent.has("accountingShare")
                    || transport.read("accepted:" + intent.getString("id")) != null
                    || !new AccountingOwner(transport).outgoing(
                            intent.getString("recipient"),
                            intent.getJSONObject("accountingShare"))) {
                continue;
            }
            transport.send(intent.getString("recipient"), intent.getString("id"),
                    intent.getString("text"));
        }
    }

    /**
     * Needs canCorrect, the edit role, a kind other than debt, this device in historyDeleters and
     * a state formatVersion of at least 274.
     */
    boolean canDelete(JSONObject scope, JSONObject state) {
        return scope != null && canCorrect(scope)
                && role(scope).equals("edit")
                && !scope.optString("kind").equals("debt")
                && AccountingOwner.contains(
                        scope.optJSONArray("historyDeleters"),
                        transport.deviceId)
                && state != null && state.optInt("formatVersion") >= 274;
    }

    /**
     * The check, the pending entry and the queued delete all run inside one accountingAtomic call.
     * The revision must equal the one recorded for the entry in correctionRevisions.
     */
    void deleteExpense(String name, String entryId, String revision) throws Exception {
        transport.accountingAtomic(() -> {
            JSONObject scope = snapshot(name);
            JSONObject state = state(name);
            if (!canDelete(state, scope)) {
                throw new IllegalArgumentException("Нет права удаления");
            }
            JSONObject revisions = scope.optJSONObject("correctionRevisions");
            if (revision.isEmpty() || revisions == null
                    || !revision.equals(revisions.optString(entryId))) {
                throw new IllegalArgumentException("Запись изменилась. Откройте заново.");
            }
            String event = Accounting.id();
            transport.write("accounting-share-pending:" + name + ":" + event, new JSONObject()
                    .put("event", event).put("text", "Удаление расхода")
                    .put("status", "pending"));
            transport.accountingQueue(state.getString("owner"), new JSONObject()
                    .put("op", "deleteExpense274").put("id", name)
                    .put("entry", entryId).put("event", event).put("revision", revision)
                    .put("epoch", state.getLong("epoch")));
        });
    }

    /**
     * Requires the edit role, a joined scope and this device listed in historyEditors. A missing
     * list means no corrections.
     */
    boolean canCorrect(JSONObject state) {
        JSONArray editors = state.optJSONArray("historyEditors");
        if (!role(state).equals("edit") || !state.optBoolean("joined")
                || editors == null) {
            return false;
        }
        for (int index = 0; index < editors.length(); index++) {
            if (transport.deviceId.equals(editors.optString(index))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every check runs before anything is written: the right to correct, a snapshot formatVersion
     * of at least 220, a matching revision, a required title, a valid date and money, and length
     * limits of 160, 2000 and 160.
     */
    void correct(String name, String entryId, String revision, String title,
            String amount, String occurredAt, String comment, String supplier,
            String currency) throws Exception {
        JSONObject scope = snapshot(name);
        JSONObject state = state(name);
        if (!canCorrect(state) || scope == null || scope.optInt("formatVersion") < 220) {
            throw new IllegalArgumentException("Нет права корректировки");
        }
        JSONObject revisions = scope.optJSONObject("correctionRevisions");
        if (revisions == null || !revision.equals(revisions.optString(entryId))) {
            throw new IllegalArgumentException("Запись изменилась. Откройте заново.");
        }
        Accounting.required(title);
        Accounting.date(occurredAt);
        AccountingValues.money(amount);
        if (title.length() > 160 || comment.length() > 2000
                || supplier.length() > 160) {
            throw new IllegalArgumentException();
        }
        // The pending entry is keyed by this event, and a later result message updates that same
        // key.
        String event = Accounting.id();
        transport.write("accounting-share-pending:" + name + ":" + event, new JSONObject()
                .put("event", event).put("text", "Корректировка: " + title)
                .put("status", "pending"));
        transport.accountingQueue(state.getString("owner"), new JSONObject()
                .put("op", "correctExpense220").put("id", name).put("entry", entryId)
                .put("event", event).put("revision", revision).put("title", title)
                .put("amount", amount).put("currency", currency).put("date", occurredAt)
                .put("comment", comment).put("supplier", supplier)
                .put("epoch", state.getLong("epoch")));
    }
}
