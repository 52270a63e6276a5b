package am.iri.next;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountingOwner {
    final SignalTransport transport;
    final Accounting accounting;
    final AccountingShare share;

    AccountingOwner(SignalTransport value) {
        transport = value;
        accounting = new Accounting(value);
        share = new AccountingShare(value);
    }

    /**
     * Returns the keys in sorted order so callers iterate deterministically. A null object yields
     * an empty list.
     */
    static List<String> keys(JSONObject source) {
        ArrayList<String> names = new ArrayList<>();
        if (source != null) {
            source.keys().forEachRemaining(names::add);
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Deep copy by serialising and reparsing, so edits to the copy never reach the stored object.
     */
    static JSONObject copy(JSONObject source)
            throws Exception {
        return new JSONObject(source.toString());
    }

    /**
     * Builds one deterministic JSON text, with object keys sorted at every depth. Equal content
     * therefore hashes the same on every device, whatever the insertion order. Both Java null and
     * JSONObject.NULL become "null". Any value type not handled below is rejected rather than
     * printed loosely.
     */
    static String canonical(Object source)
            throws Exception {
        if (source instanceof JSONObject) {
            JSONObject object = (JSONObject) source;
            ArrayList<String> fields = new ArrayList<>();
            for (String field : keys(object)) {
                fields.add(JSONObject.quote(field) + ":" + canonical(object.get(field)));
            }
            return "{" + String.join(",", fields) + "}";
        }
        if (source instanceof JSONArray) {
            JSONArray array = (JSONArray) source;
            ArrayList<String> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                items.add(canonical(array.get(i)));
            }
            return "[" + String.join(",", items) + "]";
        }
        if (source == null || source == JSONObject.NULL) {
            return "null";
        }
        if (source instanceof String) {
            return JSONObject.quote((String) source);
        }
        if (source instanceof Number) {
            return JSONObject.numberToString((Number) source);
        }
        if (source instanceof Boolean) {
            return source.toString();
        }
        throw new IllegalArgumentException("Unsupported JSON value");
    }

    /**
     * The digest is taken over the canonical form, so field order never changes the hash.
     */
    static String hash(JSONObject source)
            throws Exception {
        return AccountingShare.digest(canonical(source).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Finds the scope this device owns for a book, kind and target, or returns null. For a debt, a
     * derived debt is first mapped to its originDebt, so all debts in one chain share the root's
     * scope.
     */
    JSONObject find(String bookId, String kind, String targetId)
            throws Exception {
        String source = kind.equals("debt") ? accounting.entry(bookId, targetId).optString("originDebt", targetId)
                : targetId;
        for (JSONObject state : accounting.scan("accounting-share:")) {
            if (transport.deviceId.equals(state.optString("owner")) && bookId.equals(state.optString("book")) &&
                    kind.equals(state.optString("kind")) && source.equals(state.optString("target"))) {
                return state;
            }
        }
        return null;
    }

    /**
     * Drops owner-side bookkeeping before a scope is sent to members. Book, target, acceptance,
     * pending and snapshot tracking, and the recipient list stay local.
     */
    static JSONObject publicState(JSONObject source)
            throws Exception {
        JSONObject copy = copy(source);
        for (String field : new String[] {
                "book", "target", "accepted", "pending", "snapshotRevision", "lastSnapshotHash", "acceptedVersions",
                "accessRecipients254" }) {
            copy.remove(field);
        }
        return copy;
    }

    String configure(String bookId, String kind, String targetId, String title, JSONObject roles, JSONObject names,
            JSONArray editors)
            throws Exception {
        return configure(bookId, kind, targetId, title, roles, names, editors, new JSONArray());
    }

    /**
     * Creates or updates the owner's scope for a target and returns its id. Rules: kind must be
     * book, object or debt. The title must be non-blank and at most 160 chars. A debt allows at
     * most one member and that member must have edit; other kinds allow up to 7. Editors must hold
     * edit and are not allowed on debts. Deleters must be a subset of editors. Each member must be
     * a known identity other than this device.
     */
    String configure(String bookId, String kind, String targetId, String title, JSONObject roles, JSONObject names,
            JSONArray editors, JSONArray deleters)
            throws Exception {
        // The single-element array carries the id out of the lambda.
        synchronized (transport) {
            String[] result = new String[] { null };
            transport.accountingAtomic(() -> {
                String target = targetId;
                transport.validateSession();
                accounting.book(bookId);
                if (!Arrays.asList("book", "object", "debt").contains(kind) || title.trim().isEmpty() || title.length() > 160 ||
                        roles.length() > (kind.equals("debt") ? 1 : 7)) {
                    throw new IllegalArgumentException("Проверьте параметры доступа");
                }
                for (String identity : keys(roles)) {
                    AccountingShare.uuid(identity);
                    if (identity.equals(transport.deviceId) ||
                            !Arrays.asList("view", "edit").contains(roles.getString(identity)) ||
                            (kind.equals("debt") && !roles.getString(identity).equals("edit"))) {
                        throw new IllegalArgumentException("Некорректный участник");
                    }
                    if (!transport.accountingKnownIdentity(identity)) {
                        throw new IllegalArgumentException("Сначала откройте защищённую переписку с участником");
                    }
                }
                for (int i = 0; i < editors.length(); i++) {
                    if (kind.equals("debt") || !roles.optString(editors.getString(i)).equals("edit")) {
                        throw new IllegalArgumentException("Проверьте права изменения");
                    }
                }
                for (int i = 0; i < deleters.length(); i++) {
                    if (!contains(editors, deleters.getString(i))) {
                        throw new IllegalArgumentException("Проверьте полный доступ");
                    }
                }
                // Stores the root debt as the target, matching what find() looks up.
                if (kind.equals("debt")) {
                    target = accounting.entry(bookId, target).optString("originDebt", target);
                }
                JSONObject current = find(bookId, kind, target);
                JSONObject scope = current == null ? new JSONObject().put("id", Accounting.id())
                        .put("owner", transport.deviceId).put("book", bookId).put("kind", kind).put("target", target)
                        .put("revision", 0).put("accepted", new JSONObject()) : copy(current);
                // Recipients are the old members plus the new ones. A removed member still
                // receives the access update with the new epoch.
                TreeSet<String> recipients = new TreeSet<>(keys(scope.optJSONObject("roles")));
                recipients.addAll(keys(roles));
                JSONObject accepted = scope.optJSONObject("accepted");
                if (accepted == null) {
                    accepted = new JSONObject();
                }
                // Acceptance survives only for identities that are still members. A member who is
                // dropped and later re-added must accept again.
                for (String identity : keys(accepted)) {
                    if (!roles.has(identity)) {
                        accepted.remove(identity);
                    }
                }
                // Each configure bumps the epoch. outgoing() and commit() reject any payload
                // carrying an older epoch, so in-flight messages from before the change are
                // discarded.
                scope.put("epoch", scope.optLong("epoch") + 1).put("title", title).put("roles", copy(roles))
                        .put("names", copy(names)).put("historyEditors", new JSONArray(editors.toString()))
                        .put("historyDeleters", new JSONArray(deleters.toString()))
                        .put("accepted", accepted).put("accessRecipients254", new JSONArray(recipients));
                // The snapshot is built before anything is written, so a missing or wrong-kind
                // target aborts without changing state.
                JSONObject snapshot = snapshot(scope);
                if (kind.equals("debt")) {
                    // For a debt, the snapshot's only archived debt and the current remaining
                    // amount are kept as the baseline.
                    scope.put("baseline",
                            snapshot.getJSONObject("archive").getJSONArray("debts").getJSONObject(0))
                            .put("baselineRemaining", accounting.remaining(bookId, target));
                }
                JSONObject replacement = scope;
                transport.accountingAtomic(() -> {
                    transport.write("accounting-share:" + replacement.getString("id"), replacement);
                    for (String identity : recipients) {
                        transport.accountingQueue(identity,
                                new JSONObject().put("op", "access").put("scope", publicState(replacement)));
                    }
                    broadcast(replacement, true);
                });
                result[0] = scope.getString("id");
            });
            return result[0];
        }
    }

    /**
     * Builds what members see of a scope. Only the owner may call this. An object scope covers the
     * object and every record whose project is the object. A debt scope covers the root debt,
     * debts derived from it, and records linked to any of those. A book scope covers every entry.
     */
    JSONObject snapshot(JSONObject scope)
            throws Exception {
        if (!transport.deviceId.equals(scope.optString("owner"))) {
            throw new IllegalArgumentException("Нет прав владельца");
        }
        String bookId = scope.getString("book");
        String kind = scope.getString("kind");
        String targetId = scope.optString("target");
        List<JSONObject> records = accounting.entries(bookId);
        JSONArray visibleEntries = new JSONArray();
        JSONObject archive = new JSONObject();
        if (kind.equals("object")) {
            if (!accounting.entry(bookId, targetId).optString("kind").equals("object")) {
                throw new IllegalArgumentException("Объект недоступен");
            }
            for (JSONObject record : records) {
                if (targetId.equals(record.optString("project")) || targetId.equals(record.optString("id"))) {
                    visibleEntries.put(record);
                }
            }
        } else if (kind.equals("debt")) {
            JSONObject debt = accounting.entry(bookId, targetId);
            if (!debt.optString("kind").equals("debt")) {
                throw new IllegalArgumentException("Долг недоступен");
            }
            // Amounts are stored in minor units. BigDecimal with scale 2 gives e.g. 12345 ->
            // "123.45".
            archive.put("debts", new JSONArray().put(new JSONObject().put("id", targetId).put("iriId", targetId)
                    .put("person_name", debt.getString("title"))
                    .put("amount", BigDecimal.valueOf(debt.getLong("amount"), 2).toPlainString())
                    .put("currency", debt.optString("currency", "RUB"))
                    .put("direction", debt.getString("direction"))
                    .put("debt_date", debt.getString("date"))
                    .put("comment", debt.optString("note"))));
            HashSet<String> related = new HashSet<>();
            related.add(targetId);
            for (JSONObject record : records) {
                if (record.optString("kind").equals("debt") && targetId.equals(record.optString("originDebt"))) {
                    related.add(record.getString("id"));
                }
            }
            for (JSONObject record : records) {
                if (related.contains(record.optString("debt")) ||
                        (record.optString("kind").equals("debt") &&
                                targetId.equals(record.optString("originDebt")))) {
                    visibleEntries.put(record);
                }
            }
        } else if (kind.equals("book")) {
            for (JSONObject record : records) {
                visibleEntries.put(record);
            }
        } else {
            throw new IllegalArgumentException();
        }
        // The hash of each visible expense is its revision. A correction is only applied when the
        // member sends back the hash of the version currently stored.
        JSONObject expenseRevisions = new JSONObject();
        for (int index = 0; index < visibleEntries.length(); index++) {
            JSONObject record = visibleEntries.getJSONObject(index);
            if (record.optString("kind").equals("expense")) {
                expenseRevisions.put(record.getString("id"), hash(record));
            }
        }
        JSONObject result = new JSONObject().put("formatVersion", 274).put("archive", archive)
                .put("entries", visibleEntries).put("kind", kind).put("title", scope.getString("title"))
                .put("owner", transport.deviceId).put("correctionRevisions", expenseRevisions);
        if (kind.equals("book")) {
            new OwnerBook(transport).enrich(scope, result);
        }
        if (kind.equals("debt")) {
            result.put("debtRevision260", hash(new JSONObject().put("archive", archive).put("entries", visibleEntries)));
        }
        if (kind.equals("object")) {
            JSONObject chatId = transport.read("accounting-object-chat:" + bookId + ":"
                    + targetId);
            if (chatId != null && !chatId.optString("ready").isEmpty()) {
                result.put("chat", chatId.getString("ready"));
            }
        }
        return result;
    }

    /**
     * Sends the owner's current snapshot to members. Unless force is set, nothing happens when the
     * snapshot hash equals the last one sent. Each send bumps the revision and stores the new
     * hash.
     */
    void broadcast(JSONObject source, boolean force)
            throws Exception {
        transport.accountingAtomic(() -> {
            JSONObject scope = share.state(source.getString("id"));
            if (scope == null || !transport.deviceId.equals(scope.optString("owner"))) {
                throw new IllegalArgumentException("Scope unavailable");
            }
            JSONObject snapshot = snapshot(scope);
            byte[] payload = canonical(snapshot).getBytes(StandardCharsets.UTF_8);
            // Limit of 2 MiB (2,097,152 bytes) on the canonical UTF-8 snapshot.
            if (payload.length > 2 * 1024 * 1024) {
                throw new IllegalArgumentException("Учёт слишком велик для передачи");
            }
            String hash = AccountingShare.digest(payload);
            if (!force && hash.equals(scope.optString("lastSnapshotHash"))) {
                return;
            }
            JSONObject updated = copy(scope).put("revision", scope.optLong("revision") + 1)
                    .put("lastSnapshotHash", hash);
            JSONArray entries = snapshot.getJSONArray("entries");
            // Entries with appliedAmount or originDebt mark the newer debt format.
            boolean hasModernDebt = false;
            for (int i = 0; i < entries.length(); i++) {
                if (entries.getJSONObject(i).has("appliedAmount") ||
                        entries.getJSONObject(i).has("originDebt")) {
                    hasModernDebt = true;
                }
            }
            boolean legacyVisible = hasModernDebt;
            transport.accountingAtomic(() -> {
                transport.write("accounting-share:" + scope.getString("id"), updated);
                JSONObject roles = scope.getJSONObject("roles");
                JSONObject accepted = scope.optJSONObject("accepted");
                JSONObject versions = scope.optJSONObject("acceptedVersions");
                // Members who have not accepted get nothing. When the newer debt format is
                // present, members who accepted with version below 161, or with no recorded
                // version, are skipped too.
                for (String identity : keys(roles)) {
                    if (accepted == null || !accepted.optBoolean(identity) || (legacyVisible &&
                            (versions == null || versions.optInt(identity) < 161))) {
                        continue;
                    }
                    // Rounded-up division into 5500-byte parts, e.g. 12000 bytes -> 3 parts:
                    // 0–5499, 5500–10999, 11000–11999. Every part carries the same hash and count
                    // so the receiver can reassemble and verify.
                    int parts = (payload.length + 5499) / 5500;
                    for (int part = 0; part < parts; part++) {
                        transport.accountingQueue(identity,
                                new JSONObject().put("op", "snapshot").put("id", scope.getString("id"))
                                        .put("epoch", scope.getLong("epoch"))
                                        .put("revision", updated.getLong("revision")).put("part", part)
                                        .put("count", parts).put("hash", hash)
                                        .put("data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(payload,
                                                part * 5500, Math.min(payload.length, (part + 1) * 5500)))));
                    }
                }
            });
        });
    }

    /**
     * Re-sends snapshots of all owned scopes whose book is not hidden. The force flag is off, so
     * unchanged snapshots are not re-queued.
     */
    void refresh()
            throws Exception {
        for (JSONObject scope : accounting.scan("accounting-share:")) {
            if (transport.deviceId.equals(scope.optString("owner")) &&
                    transport.read("accounting-hidden-book:" + scope.optString("book")) == null) {
                broadcast(scope, false);
            }
        }
    }

    /**
     * A null array contains nothing.
     */
    static boolean contains(JSONArray source, String identity) {
        if (source != null) {
            for (int i = 0; i < source.length(); i++) {
                if (identity.equals(source.optString(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Decides whether a queued payload may still go to a peer. A missing scope means drop. As
     * owner, an access message needs the current epoch and a peer in the recipient list. Other
     * owner messages need a current member, the current epoch and an allowed op. As member,
     * messages go only to the owner, need a role and the current epoch, and book mutations must be
     * permitted for this device's role.
     */
    boolean outgoing(String peer, JSONObject payload)
            throws Exception {
        JSONObject scope = payload.optJSONObject("scope");
        JSONObject state = share.state(scope == null ? payload.optString("id") : scope.optString("id"));
        if (state == null) {
            return false;
        }
        String op = payload.optString("op");
        if (transport.deviceId.equals(state.optString("owner"))) {
            if (op.equals("access")) {
                return scope != null && scope.optLong("epoch") == state.optLong("epoch") &&
                        contains(state.optJSONArray("accessRecipients254"), peer);
            }
            JSONObject roles = state.optJSONObject("roles");
            return roles != null && roles.has(peer) && state.optLong("epoch") == payload.optLong("epoch") &&
                    Arrays.asList("snapshot", "result", "proposal", "debtCorrection260")
                            .contains(op);
        }
        return peer.equals(state.optString("owner")) && !share.role(state).isEmpty() &&
                state.optLong("epoch") == payload.optLong("epoch") &&
                Arrays.asList(
                        "accept", "proposal", "decision", "correctExpense220",
                        "deleteExpense274", "debtCorrection260", "bookMutation353")
                        .contains(op) &&
                (!op.equals("bookMutation353") ||
                        SharedBook.allows(state, transport.deviceId,
                                payload.optString("action")));
    }

    /**
     * Handles a member's message on the owner's scope. Returns false for unknown ops. Any sender
     * who is no longer a member is refused first.
     */
    boolean apply(String sender, JSONObject payload, JSONObject scope)
            throws Exception {
        JSONObject roles = scope.getJSONObject("roles");
        if (!roles.has(sender)) {
            throw new IllegalArgumentException("Доступ отозван");
        }
        String op = payload.getString("op");
        if (op.equals("bookMutation353")) {
            return new OwnerBook(transport).receive(sender, payload,
                    scope);
        }
        if (op.equals("accept")) {
            JSONObject accepted = scope.optJSONObject("accepted");
            JSONObject versions = scope.optJSONObject("acceptedVersions");
            if (accepted == null) {
                accepted = new JSONObject();
            }
            if (versions == null) {
                versions = new JSONObject();
            }
            // A missing accountingVersion counts as 160. That is below 161, so such members miss
            // snapshots containing the newer debt format.
            scope.put("accepted", accepted.put(sender, true)).put("acceptedVersions", versions.put(sender,
                    payload.optInt("accountingVersion", 160)));
            transport.accountingAtomic(() -> {
                transport.write("accounting-share:" + scope.getString("id"), scope);
                // Forced, so the member who just accepted receives a snapshot even if nothing else
                // changed.
                broadcast(scope, true);
            });
            return true;
        }
        if (op.equals("proposal") || op.equals("debtCorrection260")) {
            validateProposal(sender, payload, scope);
            if (op.equals("debtCorrection260")) {
                AccountingDebtCorrection.validate(payload, scope);
            }
            // Only editors who have accepted may add entries.
            if (!roles.optString(sender).equals("edit") ||
                    !scope.getJSONObject("accepted").optBoolean(sender)) {
                throw new IllegalArgumentException("Нет права добавления");
            }
            String key = pendingKey(scope, payload);
            transport.accountingAtomic(() -> {
                // The pending record is written only once per event. A repeated proposal does not
                // overwrite a status that was already decided.
                if (transport.read(key) == null) {
                    transport.write(key, copy(payload).put("status", "pending"));
                }
                // Non-debt proposals are committed at once. Debt proposals wait for a decision
                // from the other side.
                if (!scope.getString("kind").equals("debt")) {
                    JSONObject pending = transport.read(key);
                    if (pending.optString("status").equals("pending")) {
                        commit(pending, scope);
                    }
                }
            });
            return true;
        }
        if (op.equals("decision")) {
            JSONObject pending = transport.read(
                    "accounting-share-pending:" + scope.getString("id") + ":" + payload.getString("event"));
            // A decision is only valid in a debt scope, from an editor, on a pending operation
            // this owner authored.
            if (!scope.getString("kind").equals("debt") ||
                    !roles.optString(sender).equals("edit") || pending == null ||
                    !pending.getString("author").equals(transport.deviceId)) {
                throw new IllegalArgumentException("Нет права подтверждения");
            }
            // Decisions on an operation that is already closed are ignored, so replays do nothing.
            if (pending.optString("status").equals("pending")) {
                if (payload.getBoolean("approve")) {
                    commit(pending, scope);
                } else {
                    close(pending, scope, "rejected");
                }
            }
            return true;
        }
        if (op.equals("correctExpense220") || op.equals("deleteExpense274")) {
            // Deleting needs the deleter list, edit rights, and a non-debt scope. The editor check
            // below also applies.
            if (op.equals("deleteExpense274") && (!contains(
                    scope.optJSONArray("historyDeleters"), sender) ||
                    !roles.optString(sender).equals("edit") ||
                    scope.optString("kind").equals("debt"))) {
                throw new IllegalArgumentException("Нет права удаления");
            }
            if (!roles.optString(sender).equals("edit") ||
                    !contains(scope.optJSONArray("historyEditors"), sender) ||
                    !scope.getJSONObject("accepted").optBoolean(sender)) {
                throw new IllegalArgumentException("Нет права изменения");
            }
            AccountingShare.uuid(payload.getString("event"));
            // The result key makes a replayed event return the stored status instead of applying
            // again.
            String resultKey = "accounting-share-correction254:" + scope.getString("id") + ":"
                    + payload.getString("event");
            transport.accountingAtomic(() -> {
                JSONObject previous = transport.read(resultKey);
                String status;
                if (previous != null) {
                    status = previous.getString("status");
                } else {
                    // The entry must be visible in this scope's snapshot. The revision sent must
                    // equal the current hash, otherwise the result is "conflict" and nothing
                    // changes.
                    JSONObject revisions = snapshot(scope).getJSONObject("correctionRevisions");
                    String entryId = payload.getString("entry");
                    if (!revisions.has(entryId)) {
                        throw new IllegalArgumentException("Запись вне доступа");
                    }
                    if (revisions.getString(entryId).equals(payload.getString("revision"))) {
                        JSONObject before = accounting.entry(scope.getString("book"), entryId);
                        JSONObject changed = copy(before);
                        if (op.equals("deleteExpense274")) {
                            // The pre-delete record and its author are kept under an
                            // event-specific key before the entry is hidden.
                            transport.write("accounting-expense-delete274:" + scope.getString("book") + ":" +
                                    entryId + ":" + payload.getString("event"),
                                    new JSONObject().put("before", before).put("author", sender));
                            accounting.hide(scope.getString("book"), entryId);
                        } else {
                            String title = payload.getString("title");
                            String date = payload.getString("date");
                            String note = payload.optString("comment");
                            String supplier = payload.optString("supplier");
                            String currency = payload.getString("currency");
                            validateExpense(title, date, note, supplier, currency);
                            changed.put("title", title.trim()).put("date", date).put("note", note)
                                    .put("supplier", supplier.trim()).put("amount", AccountingValues.money(payload.getString("amount")))
                                    .put("currency", currency);
                            validateQuantity(changed);
                            transport.accountingWrite(
                                    "accounting-book-entry:" + scope.getString("book") + ":" + entryId, changed,
                                    before, null, null);
                        }
                        broadcast(scope, false);
                        status = "confirmed";
                    } else {
                        status = "conflict";
                    }
                    transport.write(resultKey, new JSONObject().put("status", status));
                }
                // The result is sent back every time, including on replays.
                transport.accountingQueue(sender,
                        new JSONObject().put("op", "result").put("id", scope.getString("id"))
                                .put("epoch", scope.getLong("epoch")).put("event", payload.getString("event"))
                                .put("status", status));
            });
            return true;
        }
        return false;
    }

    /**
     * Title must be required text of at most 160 chars. Note up to 2000, supplier up to 160.
     * Currency must be RUB or AMD.
     */
    static void validateExpense(String title, String date, String note, String supplier, String currency)
            throws Exception {
        Accounting.required(title);
        Accounting.date(date);
        if (title.length() > 160 || note.length() > 2000 || supplier.length() > 160 ||
                !Arrays.asList("RUB", "AMD").contains(currency)) {
            throw new IllegalArgumentException("Проверьте поля записи");
        }
    }

    static void validateQuantity(JSONObject record)
            throws Exception {
        String[] quantity = AccountingValues.quantity(record.optString("note"));
        AccountingValues.note(record.optString("note"), quantity[0], quantity[1],
                AccountingValues.mark(record.optString("note")), record.getString("title"));
    }

    static void validateProposal(String sender, JSONObject proposal, JSONObject scope)
            throws Exception {
        AccountingShare.uuid(proposal.getString("event"));
        if (!sender.equals(proposal.getString("author"))) {
            throw new IllegalArgumentException("Автор не совпадает");
        }
        validateExpense(proposal.getString("text"), proposal.getString("date"), proposal.optString("comment"),
                proposal.optString("supplier"), proposal.getString("currency"));
        long amount = proposal.getLong("amount");
        // Amount is in minor units and must be 1..100,000,000,000.
        if (amount <= 0 || amount > 100_000_000_000L) {
            throw new IllegalArgumentException("Некорректная сумма");
        }
        // Debt scopes accept only payment and debt_addition. Other scopes accept only expense.
        if (scope.getString("kind").equals("debt") ? !Arrays.asList("payment",
                "debt_addition").contains(proposal.getString("kind")) : !proposal.getString("kind").equals("expense")) {
            throw new IllegalArgumentException("Операция вне доступа");
        }
    }

    static String pendingKey(JSONObject scope, JSONObject proposal)
            throws Exception {
        return "accounting-share-pending:" + scope.getString("id") + ":" + proposal.getString("event");
    }

    /**
     * Stores the final status and tells every member.
     */
    void close(JSONObject proposal, JSONObject scope, String status)
            throws Exception {
        transport.accountingAtomic(() -> {
            transport.write(pendingKey(scope, proposal), copy(proposal).put("status", status));
            for (String member : keys(scope.getJSONObject("roles"))) {
                transport.accountingQueue(member,
                        new JSONObject().put("op", "result").put("id", scope.getString("id"))
                                .put("epoch", scope.getLong("epoch")).put("event", proposal.getString("event"))
                                .put("status", status));
            }
        });
    }

    /**
     * Turns a pending proposal into a book entry. The scope is re-read so a changed epoch, or an
     * author who lost edit rights, is refused. The proposal is validated again against the current
     * scope.
     */
    void commit(JSONObject proposal, JSONObject scope)
            throws Exception {
        if (proposal.optString("op").equals("debtCorrection260")) {
            new AccountingDebtCorrection(transport)
                    .commit(proposal, scope);
            return;
        }
        transport.accountingAtomic(() -> {
            JSONObject current = share.state(scope.getString("id"));
            if (current == null || current.getLong("epoch") != proposal.getLong("epoch")) {
                throw new IllegalArgumentException("Доступ изменён");
            }
            String author = proposal.getString("author");
            if (!author.equals(transport.deviceId) &&
                    !current.getJSONObject("roles").optString(author).equals("edit")) {
                throw new IllegalArgumentException("Доступ отозван");
            }
            validateProposal(author, proposal, current);
            String bookId = scope.getString("book");
            String eventId = proposal.getString("event");
            String kind = proposal.getString("kind");
            String entryKey = "accounting-book-entry:" + bookId + ":" + eventId;
            // If the entry already exists and its proposal is confirmed, this is a replay and
            // nothing is done. Any other existing entry is a collision.
            if (transport.read(entryKey) != null) {
                JSONObject pending = transport.read(pendingKey(scope, proposal));
                if (pending != null && pending.optString("status").equals("confirmed")) {
                    return;
                }
                throw new IllegalArgumentException("Запись уже существует");
            }
            JSONObject entry = accounting.record(bookId, kind, eventId, proposal.getString("text"),
                    proposal.getString("date"), proposal.optString("comment")).put("author", author)
                    .put("amount", proposal.getLong("amount")).put("currency", proposal.getString("currency"))
                    .put("supplier", proposal.optString("supplier"));
            JSONObject normalReverse = null;
            String normalReverseKey = null;
            if (kind.equals("expense")) {
                if (scope.optString("kind").equals("object")) {
                    entry.put("project", scope.getString("target"));
                }
                validateQuantity(entry);
            } else {
                // A debt operation may target the root debt or a debt derived from it, and only in
                // the debt's own currency.
                String rootDebtId = scope.getString("target");
                String debtId = proposal.optString("targetDebt");
                if (debtId.isEmpty()) {
                    debtId = rootDebtId;
                }
                JSONObject debt = accounting.entry(bookId, debtId);
                if (!debt.optString("kind").equals("debt") ||
                        (!debtId.equals(rootDebtId) && !debt.optString("originDebt").equals(rootDebtId)) ||
                        !debt.getString("currency").equals(proposal.getString("currency"))) {
                    throw new IllegalArgumentException("Долг вне доступа или другая валюта");
                }
                entry.put("debt", debtId);
                if (kind.equals("payment")) {
                    // A negative remaining is treated as 0.
                    long remaining = Math.max(0, accounting.remaining(bookId, debtId));
                    long amount = proposal.getLong("amount");
                    // Overpayment: only the remaining amount is applied. The excess becomes a new
                    // debt in the opposite direction. Example: remaining 3000, payment 5000 ->
                    // appliedAmount 3000, new debt 2000.
                    if (amount > remaining) {
                        entry.put("appliedAmount", remaining);
                        // The name-based UUID comes from the event id, so a retried commit yields
                        // the same reverse debt id.
                        String reverseId = UUID.nameUUIDFromBytes(
                                (eventId + ":reverse").getBytes(StandardCharsets.UTF_8)).toString();
                        normalReverse = accounting.record(bookId, "debt", reverseId, debt.getString("title"),
                                proposal.getString("date"),
                                "Переплата по платежу от " + proposal.getString("date"))
                                .put("author", author).put("amount", amount - remaining)
                                .put("currency", debt.getString("currency"))
                                .put("direction", debt.getString("direction").equals("we_owe") ? "owed_to_us" :
                                        "we_owe").put("originDebt", rootDebtId).put("originPayment", eventId);
                    }
                }
            }
            transport.accountingWrite(entryKey, entry, null,
                    normalReverse != null ? "accounting-book-entry:" + bookId + ":" + normalReverse.getString("id")
                            : normalReverseKey, normalReverse);
            close(proposal, scope, "confirmed");
            // Uses the freshly stored state, not the caller's copy.
            broadcast(share.state(scope.getString("id")), false);
        });
    }

    /**
     * Starts an operation on a scope. The owner may always propose. A member needs edit rights and
     * must have joined.
     */
    void propose(String scopeId, String eventId, String kind, long amount, String currency, String title,
            String date, String note, String supplier, String targetDebt)
            throws Exception {
        synchronized (transport) {
            JSONObject scope = share.state(scopeId);
            if (scope == null) {
                throw new IllegalArgumentException("Доступ недоступен");
            }
            boolean owner = transport.deviceId.equals(scope.optString("owner"));
            if (!owner && (!share.role(scope).equals("edit") || !scope.optBoolean("joined"))) {
                throw new IllegalArgumentException("Нет права добавления");
            }
            JSONObject proposal = new JSONObject().put("op", "proposal").put("id", scopeId).put("event",
                    eventId).put("author", transport.deviceId).put("kind", kind).put("amount", amount)
                    .put("currency", currency).put("text", title).put("date", date).put("comment", note)
                    .put("supplier", supplier).put("epoch", scope.getLong("epoch"))
                    .put("targetDebt", targetDebt).put("status", "pending");
            validateProposal(transport.deviceId, proposal, scope);
            // An owner's debt scope with no members has no one to approve the operation.
            if (owner && scope.getString("kind").equals("debt") &&
                    scope.getJSONObject("roles").length() == 0) {
                throw new IllegalArgumentException("Добавьте вторую сторону долга");
            }
            transport.accountingAtomic(() -> {
                // Each event id may be sent only once.
                if (transport.read(pendingKey(scope, proposal)) != null) {
                    throw new IllegalArgumentException("Операция уже отправлена");
                }
                transport.write(pendingKey(scope, proposal), proposal);
                // Owner, non-debt: commit locally. Owner, debt: send to the other side to approve.
                // Member: send to the owner.
                if (owner) {
                    if (!scope.getString("kind").equals("debt")) {
                        commit(proposal, scope);
                    } else {
                        for (String member : keys(scope.getJSONObject("roles"))) {
                            transport.accountingQueue(member, proposal);
                        }
                    }
                } else {
                    transport.accountingQueue(scope.getString("owner"), proposal);
                }
            });
        }
    }

    /**
     * Approves or rejects a pending debt operation authored by someone else, in the current epoch.
     * The owner applies the choice directly. A joined editor can only decide on the owner's
     * proposals, by sending the decision to the owner.
     */
    void decision(String scopeId, String eventId, boolean approved)
            throws Exception {
        synchronized (transport) {
            JSONObject scope = share.state(scopeId);
            JSONObject proposal = transport.read("accounting-share-pending:" + scopeId + ":" + eventId);
            if (scope == null || proposal == null || !scope.optString("kind").equals("debt") ||
                    proposal.getString("author").equals(transport.deviceId) ||
                    !proposal.optString("status").equals("pending") ||
                    proposal.getLong("epoch") != scope.getLong("epoch")) {
                throw new IllegalArgumentException("Операция недоступна");
            }
            if (transport.deviceId.equals(scope.getString("owner"))) {
                if (approved) {
                    commit(proposal, scope);
                } else {
                    close(proposal, scope, "rejected");
                }
            } else if (share.role(scope).equals("edit") && scope.optBoolean("joined") &&
                    proposal.getString("author").equals(scope.getString("owner"))) {
                transport.accountingQueue(scope.getString("owner"),
                        new JSONObject().put("op", "decision").put("id", scopeId).put("event", eventId)
                                .put("epoch", scope.getLong("epoch")).put("approve", approved));
            } else {
                throw new IllegalArgumentException("Нет права подтверждения");
            }
        }
    }
}
