package am.iri.next;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountingDebtCorrection {
    final SignalTransport transport;
    final Accounting accounting;
    final AccountingShare share;
    final AccountingOwner owner;

    AccountingDebtCorrection(SignalTransport t) {
        transport = t;
        accounting = new Accounting(t);
        share = new AccountingShare(t);
        owner = new AccountingOwner(t);
    }

    /**
     * Replays every payment and addition on a root debt and its overpayment debts, returning the
     * book rows to write. A payment larger than the remaining balance spills the excess into a
     * child debt running the other way.
     */
    static List<JSONObject> rebuild(JSONObject root, List<JSONObject> entries, String selected,
            long amount, String comment, boolean remove) throws Exception {
        Map<String, JSONObject> copies = new LinkedHashMap<>();
        Set<String> originIds = new HashSet<>();
        String rootId = root.getString("id");
        originIds.add(rootId);
        JSONObject target = null;
        for (JSONObject r : entries) {
            if (r.optString("id").equals(selected)) {
                target = r;
            }
            // Existing overpayment debts are reset to zero and keyed by their payment, so a replay
            // reuses their ids instead of creating duplicates.
            if (r.optString("originDebt").equals(rootId) && r.has("originPayment")) {
                JSONObject copy = AccountingOwner.copy(r).put("amount", 0);
                copies.put(r.getString("originPayment"), copy);
                originIds.add(copy.getString("id"));
            }
        }
        // The edited row must sit on the root or one of its overpayment debts. Amount must be 1 to
        // 100000000000 and the comment at most 2000 characters.
        if (target == null || !Arrays.asList("payment", "debt_addition").contains(target.optString("kind")) ||
                !originIds.contains(target.optString("debt")) || amount < 1 || amount > 100000000000L ||
                comment.length() > 2000) {
            throw new IllegalArgumentException("Некорректная операция");
        }
        Map<String, Long> balance = new HashMap<>();
        Map<String, String> direction = new HashMap<>();
        balance.put(rootId, root.getLong("amount"));
        direction.put(rootId, root.getString("direction"));
        for (JSONObject copy : copies.values()) {
            direction.put(copy.getString("id"), copy.getString("direction"));
        }
        ArrayList<JSONObject> result = new ArrayList<>(), relevant = new ArrayList<>();
        // Rows of this debt tree are replayed from copies. Old overpayment debts are dropped here
        // and re-added from copies at the end. When removing, the selected row is left out
        // entirely.
        for (JSONObject r : entries) {
            if (originIds.contains(r.optString("debt")) && Arrays.asList("payment", "debt_addition").contains(r.optString("kind"))) {
                if (!remove || !r.getString("id").equals(selected)) {
                    relevant.add(AccountingOwner.copy(r));
                }
            } else if (!r.optString("originDebt").equals(rootId)) {
                result.add(r);
            }
        }
        // Replay order is creation time, with id breaking ties so the result is the same on every
        // device.
        relevant.sort((a, b) -> {
            int c = Long.compare(a.optLong("created"), b.optLong("created"));
            return c == 0 ? a.optString("id").compareTo(b.optString("id")) : c;
        });
        Map<String, JSONObject> relevantById = new HashMap<>();
        Map<String, String> copyPayment = new HashMap<>();
        for (JSONObject r : relevant) {
            relevantById.put(r.getString("id"), r);
        }
        for (JSONObject copy : copies.values()) {
            copyPayment.put(copy.getString("id"), copy.getString("originPayment"));
        }
        List<JSONObject> ordered = new ArrayList<>();
        HashSet<String> visiting = new HashSet<>(), visited = new HashSet<>();
        // Creation order alone can put a row on an overpayment debt before the payment that
        // creates that debt.
        for (JSONObject row : relevant) {
            visit(row, relevantById, copyPayment, visited, visiting, ordered);
        }
        for (JSONObject r : ordered) {
            String id = r.getString("id"), node = r.getString("debt");
            if (id.equals(selected)) {
                r.put("amount", amount).put("note", comment);
            }
            // Only nodes already reached in the replay have a balance, so a row whose debt is not
            // yet created fails here. Rows in another currency also fail.
            if (!balance.containsKey(node) || !root.getString("currency").equals(r.getString("currency"))) {
                throw new IllegalArgumentException("Долг недоступен");
            }
            long entryAmount = r.getLong("amount"), current = balance.get(node);
            if (r.getString("kind").equals("debt_addition")) {
                // addExact and subtractExact throw on long overflow instead of wrapping.
                balance.put(node, Math.addExact(current, entryAmount));
            } else {
                // Only a positive balance absorbs a payment. For example, balance 500 and payment
                // 700 apply 500 and leave a surplus of 200.
                long applied = Math.min(entryAmount, Math.max(0, current)), surplus = entryAmount - applied;
                r.put("appliedAmount", applied);
                balance.put(node, Math.subtractExact(current, applied));
                // An overpayment debt that already exists is kept even when its surplus is now 0.
                // Its row is rewritten with amount 0 rather than deleted.
                if (surplus > 0 || copies.containsKey(id)) {
                    JSONObject child = copies.get(id);
                    if (child == null) {
                        child = new JSONObject()
                                .put("id", UUID.randomUUID().toString())
                                .put("book", r.getString("book"))
                                .put("kind", "debt")
                                .put("title", root.getString("title"))
                                .put("date", r.getString("date"))
                                .put("currency", root.getString("currency"));
                        String source = direction.get(node);
                        // The excess is owed back, so the child debt takes the opposite direction.
                        child.put("direction", source.equals("we_owe") ? "owed_to_us" : "we_owe")
                                .put("note", "Переплата по платежу от " + r.getString("date"))
                                .put("created", r.getLong("created"));
                    }
                    child.put("amount", surplus).put("originDebt", rootId).put("originPayment", id);
                    if (r.has("author")) {
                        child.put("author", r.get("author"));
                    }
                    copies.put(id, child);
                    balance.put(child.getString("id"), surplus);
                    direction.put(child.getString("id"), child.getString("direction"));
                }
            }
            result.add(r);
        }
        // Copies whose payment was removed or no longer replays still go out, with amount 0.
        result.addAll(copies.values());
        return result;
    }

    // Orders rows so that a payment whose overpayment created a debt comes before the rows of that debt.
    static void visit(JSONObject row, Map<String, JSONObject> relevantById, Map<String, String> copyPayment,
            Set<String> visited, Set<String> visiting, List<JSONObject> ordered) throws Exception {
        // Depth-first search. The visiting set catches a payment that leads back to itself through
        // its overpayment debts.
        String id = row.getString("id");
        if (visited.contains(id)) {
            return;
        }
        if (!visiting.add(id)) {
            throw new IllegalArgumentException("Циклическая связь");
        }
        String parent = copyPayment.get(row.optString("debt"));
        if (parent != null && relevantById.containsKey(parent)) {
            visit(relevantById.get(parent), relevantById, copyPayment, visited, visiting, ordered);
        }
        visiting.remove(id);
        visited.add(id);
        ordered.add(row);
    }

    /**
     * Finds the row to edit and the revision the edit must be based on. Without a requested scope,
     * the debt is treated as shared only if its root is recognized with at least one role.
     */
    JSONObject context(String book, String entryId, String requested) throws Exception {
        share.sync();
        String scope = requested;
        if (requested == null || requested.isEmpty()) {
            JSONObject row = accounting.entry(book, entryId);
            JSONObject debt = accounting.entry(book, row.getString("debt"));
            JSONObject recognized = owner.find(book, "debt", debt.optString("originDebt", debt.getString("id")));
            if (recognized != null && recognized.getJSONObject("roles").length() > 0) {
                scope = recognized.getString("id");
            }
        }
        if (scope != null && !scope.isEmpty()) {
            JSONObject state = share.state(scope);
            JSONObject root = share.snapshot(scope);
            JSONArray rows = root.getJSONArray("entries");
            JSONObject row = null;
            for (int i = 0; i < rows.length(); i++) {
                if (rows.getJSONObject(i).optString("id").equals(entryId)) {
                    row = rows.getJSONObject(i);
                }
            }
            boolean owned = transport.deviceId.equals(state.optString("owner"));
            // Shared rows can be changed by the owner or by a joined editor, and only by the row's
            // author. A row with no author counts as the owner's.
            if ((owned || state.optBoolean("joined") && share.role(state).equals("edit")) &&
                    row != null && row.optString("author", state.getString("owner")).equals(transport.deviceId) &&
                    Arrays.asList("payment", "debt_addition").contains(row.optString("kind"))) {
                return new JSONObject().put("row", row).put("scope", scope)
                        .put("revision", root.optString("debtRevision260"));
            }
            throw new IllegalArgumentException("Нет права изменения");
        }
        JSONObject row = accounting.entry(book, entryId);
        if (!row.optString("author", transport.deviceId).equals(transport.deviceId) ||
                !Arrays.asList("payment", "debt_addition").contains(row.optString("kind"))) {
            throw new IllegalArgumentException("Нет права изменения");
        }
        return new JSONObject().put("row", row)
                .put("revision", AccountingOwner.hash(new JSONObject().put("entries", new JSONArray(accounting.entries(book)))));
    }

    void change(String book, String entryId, String requested, String revision, long amount, String comment, boolean remove) throws Exception {
        synchronized (transport) {
            JSONObject context = context(book, entryId, requested);
            // Rejects edits made from a stale view of the entries.
            if (revision.isEmpty() || !revision.equals(context.optString("revision"))) {
                throw new IllegalArgumentException("Записи изменились. Откройте операцию заново.");
            }
            if (amount < 1 || amount > 100000000000L || comment.length() > 2000) {
                throw new IllegalArgumentException("Проверьте сумму и комментарий");
            }
            JSONObject row = context.getJSONObject("row");
            // On removal the pending record carries the row's current amount, not the value from
            // the form.
            if (remove) {
                amount = row.getLong("amount");
            }
            if (!context.has("scope")) {
                apply(book, entryId, amount, comment, remove, transport.deviceId);
                return;
            }
            String scope = context.getString("scope");
            JSONObject state = share.state(scope);
            boolean owned = transport.deviceId.equals(state.getString("owner"));
            if (owned) {
                // Every partner must have accepted and reported build 260 or newer before a
                // correction is sent.
                for (String partner : AccountingOwner.keys(state.getJSONObject("roles"))) {
                    if (!state.getJSONObject("accepted").optBoolean(partner) ||
                            state.optJSONObject("acceptedVersions") == null ||
                            state.getJSONObject("acceptedVersions").optInt(partner) < 260) {
                        throw new IllegalArgumentException("Обеим сторонам нужна сборка 260 или новее");
                    }
                }
            } else if (share.snapshot(scope).optInt("formatVersion") < 260) {
                throw new IllegalArgumentException("Обеим сторонам нужна сборка 260 или новее");
            }
            JSONObject pending = new JSONObject()
                    .put("op", "debtCorrection260").put("id", scope).put("event", Accounting.id())
                    .put("author", transport.deviceId).put("kind", row.getString("kind"))
                    .put("amount", amount).put("oldAmount", row.getLong("amount"))
                    .put("currency", row.getString("currency")).put("text", "Исправление операции")
                    .put("comment", comment).put("date", row.getString("date"))
                    .put("epoch", state.getLong("epoch")).put("status", "pending")
                    .put("correction", true).put("remove", remove)
                    .put("entry", entryId).put("revision", revision);
            // The pending record and its queued copies are written together, so none is sent
            // without the others.
            transport.accountingAtomic(() -> {
                transport.write(AccountingOwner.pendingKey(state, pending), pending);
                if (owned) {
                    for (String partner : AccountingOwner.keys(state.getJSONObject("roles"))) {
                        transport.accountingQueue(partner, pending);
                    }
                } else {
                    transport.accountingQueue(state.getString("owner"), pending);
                }
            });
        }
    }

    void apply(String book, String entryId, long amount, String comment, boolean remove, String actor) throws Exception {
        JSONObject row = accounting.entry(book, entryId);
        if (!row.optString("author", transport.deviceId).equals(actor)) {
            throw new IllegalArgumentException("Нет права изменения");
        }
        JSONObject debt = accounting.entry(book, row.getString("debt"));
        // The replay always starts from the root debt, even when the row sits on an overpayment
        // debt.
        JSONObject root = accounting.entry(book, debt.optString("originDebt", debt.getString("id")));
        List<JSONObject> before = accounting.entries(book);
        List<JSONObject> next = rebuild(root, before, entryId, amount, comment, remove);
        transport.accountingAtomic(() -> {
            // The whole book as it was before the correction is stored under a unique key,
            // alongside all rewritten rows, in one atomic write.
            transport.write("accounting-debt-revision260:" + book + ":" + entryId + ":" + Accounting.id(),
                    new JSONObject().put("before", new JSONArray(before)).put("author", actor)
                            .put("created", System.currentTimeMillis()));
            for (JSONObject r : next) {
                transport.write("accounting-book-entry:" + book + ":" + r.getString("id"), r);
            }
            if (remove) {
                transport.write("accounting-hidden-entry:" + book + ":" + entryId, new JSONObject().put("hidden", true));
            }
        });
    }

    /**
     * Runs on the owner. The actor and epoch are checked again against current state, because the
     * pending record may have been created under older roles or an older epoch.
     */
    void commit(JSONObject pending, JSONObject state) throws Exception {
        transport.accountingAtomic(() -> {
            JSONObject current = share.state(state.getString("id"));
            String actor = pending.getString("author");
            if (current == null || !transport.deviceId.equals(current.optString("owner")) ||
                    !current.optString("kind").equals("debt") || current.optLong("epoch") != pending.optLong("epoch") ||
                    !(actor.equals(transport.deviceId) || current.getJSONObject("roles").optString(actor).equals("edit"))) {
                throw new IllegalArgumentException("Нет права изменения");
            }
            JSONObject snapshot = owner.snapshot(current);
            JSONArray rows = snapshot.getJSONArray("entries");
            JSONObject row = null;
            for (int i = 0; i < rows.length(); i++) {
                if (rows.getJSONObject(i).optString("id").equals(pending.optString("entry"))) {
                    row = rows.getJSONObject(i);
                }
            }
            if (row == null || !row.optString("author", transport.deviceId).equals(actor) ||
                    !Arrays.asList("payment", "debt_addition").contains(row.optString("kind"))) {
                throw new IllegalArgumentException("Операция вне доступа");
            }
            // If the snapshot moved on since the edit was opened, the request is closed as a
            // conflict and not applied.
            if (!snapshot.optString("debtRevision260").equals(pending.optString("revision"))) {
                owner.close(pending, state, "conflict");
                return;
            }
            apply(state.getString("book"), pending.getString("entry"), pending.getLong("amount"),
                    pending.optString("comment"), pending.optBoolean("remove"), actor);
            owner.close(pending, state, "confirmed");
            owner.broadcast(current, false);
        });
    }

    static void validate(JSONObject pending, JSONObject state) throws Exception {
        if (!state.optString("kind").equals("debt")) {
            throw new IllegalArgumentException();
        }
        AccountingShare.uuid(pending.getString("entry"));
        // Revision must be 64 lowercase hex characters. Remove must be a real JSON boolean, not a
        // string.
        if (!pending.optString("revision").matches("[0-9a-f]{64}") ||
                !(pending.get("remove") instanceof Boolean)) {
            throw new IllegalArgumentException();
        }
    }
}
