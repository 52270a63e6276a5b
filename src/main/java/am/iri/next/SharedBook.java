/*
 * Checks who may change a shared book, flattens a book body into uniform rows, and queues a change
 * for the owner. In allows, the owner may perform all four operations. A joined device with the
 * "edit" role may create; update, delete and settings354 also need it in historyEditors, and
 * delete needs it in historyDeleters too. rows keeps entries first, then maps archive rows into
 * the same shape keyed by iriId. send checks rights, snapshot format and revision before queuing,
 * and returns the event id.
 */
package am.iri.next;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Android implementation of the revision-bound 375 shared-book wire contract. */
final class SharedBook {
    /**
     * device must not be null, since equals is called on it.
     */
    static boolean allows(JSONObject row, String device, String operation) {
        if (row == null || !"book".equals(row.optString("kind"))) return false;
        // An unknown operation is refused even for the owner.
        if (!Arrays.asList("create", "update", "delete", "settings354").contains(operation)) return false;
        if (device.equals(row.optString("owner"))) return true;
        JSONObject roles = row.optJSONObject("roles");
        if (!row.optBoolean("joined") || roles == null
                || !"edit".equals(roles.optString(device))) return false;
        if (operation.equals("create")) return true;
        if (!AccountingOwner.contains(row.optJSONArray("historyEditors"), device)) return false;
        return !operation.equals("delete") ||
                AccountingOwner.contains(row.optJSONArray("historyDeleters"), device);
    }

    static ArrayList<JSONObject> rows(JSONObject body) throws Exception {
        ArrayList<JSONObject> out = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        JSONArray entries = body.optJSONArray("entries");
        if (entries != null) for (int i = 0; i < entries.length(); i++) {
            // Each entry is copied through its text form, so output rows share no objects with
            // body; a missing id throws, and for a repeated id the first entry wins.
            JSONObject row = new JSONObject(entries.getJSONObject(i).toString());
            if (ids.add(row.getString("id"))) out.add(row);
        }
        JSONObject archive = body.optJSONObject("archive");
        if (archive == null) return out;
        // These map an archive row's own id to its iriId so references can be rewritten. Users and
        // salary_contracts share one map, so employee ids resolve against either; on a shared id,
        // salary_contracts overwrites users.
        Map<String, String> projects = ids(archive, "projects");
        Map<String, String> debts = ids(archive, "debts");
        Map<String, String> users = ids(archive, "users");
        users.putAll(ids(archive, "salary_contracts"));
        // tables and kinds are parallel arrays paired by index; changing one means changing the
        // other.
        String[] tables = {"projects", "users", "salary_contracts", "expenses", "debts", "debt_payments", "salary_accruals"};
        String[] kinds = {"object", "employee", "employee", "expense", "debt", "payment", "salary"};
        for (int table = 0; table < tables.length; table++) {
            JSONArray rows = archive.optJSONArray(tables[table]);
            if (rows == null) continue;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject source = rows.getJSONObject(i);
                String id = source.optString("iriId");
                // Rows without an iriId are dropped, as are ids already seen, so entries and
                // earlier tables take precedence.
                if (id.isEmpty() || !ids.add(id)) continue;
                JSONObject row = new JSONObject(source.toString()).put("id", id)
                        .put("table", tables[table]).put("kind", kinds[table]);
                // The first non-empty key in this order supplies the title; the date and note
                // below follow the same rule.
                row.put("title", first(source, "title", "material_name", "person_name",
                        "employee_name", "name", "full_name", "comment"));
                if (row.optString("title").isEmpty()) row.put("title", kinds[table]
                        .equals("payment") ? "Платёж" : kinds[table].equals("salary")
                        ? "Начисление" : "Запись");
                row.put("date", first(source, "date", "expense_date", "debt_date",
                        "payment_date", "accrual_date", "effective_date"));
                row.put("note", first(source, "description", "comment"))
                        .put("currency", source.optString("currency", "RUB"));
                // The amount becomes minor units: "12.34" gives 1234. "1.005" gives 100.5, and
                // longValueExact then throws ArithmeticException, as it does on overflow.
                if (source.has("amount")) row.put("amount", new BigDecimal(
                        source.get("amount").toString()).movePointRight(2).longValueExact());
                // An id with no mapping is kept as is; user_id is used only when employee_id is
                // absent.
                row.put("project", projects.getOrDefault(source.optString("project_id"), source.optString("project_id")))
                        .put("debt", debts.getOrDefault(source.optString("debt_id"), source.optString("debt_id")))
                        .put("employee", users.getOrDefault(source.optString("employee_id", source.optString("user_id")),
                                source.optString("employee_id", source.optString("user_id"))));
                out.add(row);
            }
        }
        return out;
    }

    static Map<String, String> ids(JSONObject archive, String table) {
        Map<String, String> out = new HashMap<>();
        JSONArray rows = archive.optJSONArray(table);
        if (rows == null) return out;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || row.optString("iriId").isEmpty()) continue;
            out.put(row.optString("id"), row.optString("iriId"));
        }
        return out;
    }

    static String first(JSONObject body, String... keys) {
        for (String key : keys) {
            String value = body.optString(key, "");
            // The literal text "null" counts as missing, like an empty value.
            if (!value.isEmpty() && !value.equals("null")) return value;
        }
        return "";
    }

    static String send(SignalTransport t, String root, String operation, JSONObject record,
                       String revision) throws Exception {
        AccountingShare catalog = new AccountingShare(t);
        catalog.sync();
        JSONObject book = catalog.state(root);
        JSONObject snapshot = catalog.snapshot(root);
        // A device that owns the book is refused here even though allows would accept it.
        if (book == null || t.deviceId.equals(book.optString("owner")) || !allows(book, t.deviceId, operation))
            throw new IllegalArgumentException("Нет права на это действие");
        if (snapshot == null || snapshot.optInt("formatVersion") < 353)
            throw new IllegalArgumentException("Обновите ИРИ на телефоне владельца");
        // The caller's revision must match the snapshot's bookRevision353 exactly, and an empty
        // revision is refused.
        if (revision.isEmpty() || !revision.equals(snapshot.optString("bookRevision353")))
            throw new IllegalArgumentException("Учёт изменился. Откройте запись заново");
        // Only the check matters: a missing id throws JSONException and a non-UUID id throws
        // IllegalArgumentException.
        UUID.fromString(record.getString("id"));
        String event = Accounting.id();
        JSONObject mutation = new JSONObject().put("op", "bookMutation353").put("id", root)
                .put("epoch", book.getLong("epoch")).put("event", event).put("action", operation)
                .put("record", record).put("revision", revision);
        // The pending marker, keyed by root and event, and the queued mutation for the owner are
        // written inside one accountingAtomic block.
        t.accountingAtomic(() -> {
            t.write("accounting-share-pending:" + root + ":" + event, new JSONObject()
                    .put("event", event).put("status", "pending").put("kind", "bookMutation353")
                    .put("text", record.optString("title", "Изменение записи"))
                    .put("author", t.deviceId));
            t.accountingQueue(book.getString("owner"), mutation);
        });
        // A failed flush is ignored, and the event id is returned once the mutation has been
        // queued.
        try { catalog.flush(); } catch (Exception ignored) {}
        return event;
    }
}
