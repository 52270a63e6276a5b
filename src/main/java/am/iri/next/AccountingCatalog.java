package am.iri.next;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Каталог наименований и поставщиков, карточки поставщиков и платежи им. */
final class AccountingCatalog {
    final Accounting accounting;
    final SignalTransport transport;

    AccountingCatalog(Accounting accounting) {
        this.accounting = accounting;
        this.transport = accounting.transport;
    }

    static String hash(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(AccountingValues.normal(value).getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 255));
        return out.toString();
    }

    String key(String kind, String name) throws Exception {
        if (!Arrays.asList("names", "suppliers").contains(kind)) throw new IllegalArgumentException();
        return "catalog200:" + kind + ":" + hash(name);
    }

    void remember(String kind, String name) throws Exception {
        if (name.trim().isEmpty()) return;
        Accounting.required(name);
        String key = key(kind, name);
        if (transport.read(key) == null)
            transport.write(key, new JSONObject().put("name", name.trim()).put("hidden", false));
    }

    /** Собирает активные и архивные расходы по ключу владельца. */
    static void collect(Map<String, JSONObject> expenses, String owner, String book,
            JSONObject object) throws Exception {
        JSONArray active = object.optJSONArray("entries");
        if (active != null) for (int index = 0; index < active.length(); index++) {
            JSONObject item = active.optJSONObject(index);
            if (item == null || !item.optString("kind").equals("expense") || item.optBoolean("deleted")) continue;
            String id = item.optString("id");
            if (!id.isEmpty()) expenses.put(owner + ":" + id, item);
        }
        JSONObject archive = object.optJSONObject("archive");
        JSONArray items = archive == null ? null : archive.optJSONArray("expenses");
        if (items == null) return;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null || item.optBoolean("deleted")) continue;
            String iriId = item.optString("iriId");
            String key = iriId.isEmpty() ? owner + ":" + book + ":legacy:"
                    + item.optString("id", String.valueOf(index)) : owner + ":" + iriId;
            if (!expenses.containsKey(key)) expenses.put(key, new JSONObject(item.toString())
                    .put("kind", "expense")
                    .put("title", item.optString("material_name"))
                    .put("supplier", item.optString("supplier")));
        }
    }

    Map<String, JSONObject> expenseCache;

    Map<String, JSONObject> expenses337() throws Exception {
        // Результат кэшируется на время жизни каталога.
        if (expenseCache != null) return expenseCache;
        transport.validateSession();
        LinkedHashMap<String, JSONObject> map = new LinkedHashMap<>();
        for (JSONObject book : accounting.books())
            collect(map, transport.deviceId, book.getString("id"),
                    new JSONObject().put("entries", new JSONArray(accounting.entries(book.getString("id")))));
        // Добавляем расходы из чужих общих реестров, к которым есть доступ.
        ArrayList<JSONObject> shares = accounting.scan("accounting-share:");
        shares.sort(Comparator.comparingLong(share -> share.optLong("snapshotRevision")));
        for (JSONObject share : shares) {
            JSONObject roles = share.optJSONObject("roles");
            String role = roles == null ? "" : roles.optString(transport.deviceId);
            if (transport.deviceId.equals(share.optString("owner")) || !share.optBoolean("joined")
                    || !role.equals("view") && !role.equals("edit")) continue;
            JSONObject object = transport.read("accounting-share-snapshot:" + share.optString("id"));
            if (object != null && share.optString("owner").equals(object.optString("owner")))
                collect(map, share.optString("owner"), share.optString("id"), object);
        }
        expenseCache = map;
        return map;
    }

    Map<String, Integer> counts337(String kind) throws Exception {
        HashMap<String, Integer> counts = new HashMap<>();
        String field = kind.equals("names") ? "title" : "supplier";
        for (JSONObject item : expenses337().values()) {
            String name = AccountingValues.normal(item.optString(field)); if (!name.isEmpty())
                counts.put(name, counts.getOrDefault(name, 0) + 1);
        }
        if (kind.equals("suppliers")) for (JSONObject item : accounting.scan("supplier-payment194:")) if (!item.optBoolean("deleted")) {
            String name = AccountingValues.normal(item.optString("supplier")); counts.put(name, counts.getOrDefault(name, 0) + 1); }
        return counts;
    }

    ArrayList<String> names(String kind) throws Exception {
        transport.validateSession();
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        Set<String> hidden = new HashSet<>();
        for (JSONObject item : accounting.scan("catalog200:" + kind + ":")) {
            String name = item.getString("name"); String key = AccountingValues.normal(name);
            if (item.optBoolean("hidden")) hidden.add(key); else map.put(key, name);
        }
        for (Map.Entry<String, JSONObject> source : expenses337().entrySet()) {
            String name = source.getValue().optString(kind.equals("names") ? "title" : "supplier").trim();
            String key = AccountingValues.normal(name);
            if (!name.isEmpty() && !hidden.contains(key)) {
                // В каталог сохраняются только имена из собственных расходов;
                // имена из общих реестров лишь показываются.
                if (!map.containsKey(key) && source.getKey().startsWith(transport.deviceId + ":"))
                    remember(kind, name);
                map.putIfAbsent(key, name);
            }
        }
        ArrayList<String> out = new ArrayList<>(map.values());
        out.sort(String.CASE_INSENSITIVE_ORDER); return out;
    }

    int count(String kind, String name) throws Exception {
        return counts337(kind).getOrDefault(AccountingValues.normal(name), 0);
    }

    void hide(String kind, String name) throws Exception {
        transport.validateSession();
        transport.write(key(kind, name), new JSONObject().put("name", name).put("hidden", true));
    }

    void rename(String kind, String oldName, String newName) throws Exception {
        synchronized (transport) {
        transport.validateSession();
        Accounting.required(newName);
        String oldKey = AccountingValues.normal(oldName);
        LinkedHashMap<String, JSONObject> records = new LinkedHashMap<>();
        for (String key : transport.keys()) {
            if (key.contains(":revision:")) continue;
            String field = null;
            if (key.startsWith("accounting-book-entry:")) {
                JSONObject entry = transport.read(key);
                if (entry != null && entry.optString("kind").equals("expense"))
                    field = kind.equals("names") ? "title" : "supplier";
            }
            if (kind.equals("suppliers") && (key.startsWith("supplier194:")
                    || key.startsWith("supplier-object194:"))) field = "name";
            if (kind.equals("suppliers") && key.startsWith("supplier-payment194:")) field = "supplier";
            if (field == null) continue;
            JSONObject row = transport.read(key);
            if (AccountingValues.normal(row.optString(field)).equals(oldKey)) {
                row.put(field, newName.trim()); records.put(key, row);
            }
        }
        records.put(key(kind, oldName), new JSONObject().put("name", oldName).put("hidden", true));
        records.put(key(kind, newName), new JSONObject().put("name", newName.trim()).put("hidden", false));
        // Записи и каталожные имена сохраняются одним пакетом.
        transport.accountingBatch(records, "catalog-rename217:" + Accounting.id());
        }
    }

    void object(String book, String objectId) throws Exception {
        if (!accounting.entry(book, objectId).getString("kind").equals("object"))
            throw new IllegalArgumentException("Объект недоступен");
    }

    void supplier(String book, String objectId, String name) throws Exception {
        object(book, objectId); Accounting.required(name); remember("suppliers", name);
        transport.write("supplier194:" + hash(name), new JSONObject().put("name", name));
        transport.write("supplier-object194:" + book + ":" + objectId
                + ":" + hash(name), new JSONObject().put("name", name));
    }

    ArrayList<JSONObject> payments(String book, String objectId) throws Exception {
        object(book, objectId); ArrayList<JSONObject> out = new ArrayList<>();
        for (JSONObject item : accounting.scan("supplier-payment194:" + book + ":" + objectId + ":"))
            if (!item.optBoolean("deleted")) out.add(item); return out;
    }

    void pay(String book, String objectId, String id, String supplier, String amount,
             String date, String note) throws Exception {
        object(book, objectId); Accounting.date(date); Accounting.required(supplier);
        String key = "supplier-payment194:" + book + ":" + objectId + ":" + id; UUID.fromString(id);
        JSONObject row = new JSONObject().put("id", id).put("book", book)
                .put("object", objectId).put("supplier", supplier)
                .put("amount", AccountingValues.money(amount)).put("currency", "RUB")
                .put("date", date).put("comment", note).put("created", System.currentTimeMillis());
        if (transport.read(key) != null) throw new IllegalArgumentException("Платёж уже сохранён");
        transport.accountingWrite(key, row, null, null, null); supplier(book, objectId, supplier);
    }

    void removePayment(String book, String objectId, String id) throws Exception {
        object(book, objectId);
        String key = "supplier-payment194:" + book + ":" + objectId + ":" + id;
        JSONObject row = transport.read(key); if (row == null) throw new IllegalArgumentException();
        JSONObject old = new JSONObject(row.toString()); row.put("deleted", true);
        transport.accountingWrite(key, row, old, null, null);
    }
}
