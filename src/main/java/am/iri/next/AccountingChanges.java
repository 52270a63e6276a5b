package am.iri.next;

import android.app.AlertDialog;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** Лента непросмотренных изменений в общих реестрах. */
final class AccountingChanges {
    final AccountingActivity215 activity;
    final LinkedHashMap<String,Item> items = new LinkedHashMap<>();
    boolean selecting; final Set<String> selected = new HashSet<>();
    static final class Item { JSONObject row; String title; Map<String,String> revisions = new LinkedHashMap<>(); }

    AccountingChanges(AccountingActivity215 activity) { this.activity = activity; }

    void load() {
        activity.frame("Новые изменения");
        activity.job(accounting -> {
            items.clear(); new AccountingShare(accounting.transport).sync();
            for (JSONObject share : accounting.scan("accounting-share:")) {
                boolean owner = accounting.transport.deviceId.equals(share.optString("owner"));
                JSONObject roles = share.optJSONObject("roles");
                if (!owner && (!share.optBoolean("joined") || roles == null || !roles.has(accounting.transport.deviceId)))
                    continue;
                if (share.optString("kind").equals("debt")) continue;
                String id = share.optString("id"); JSONObject pending = AccountingBadges.unreadEntries337(accounting.transport, id);
                if (pending.length() == 0) continue;
                JSONObject snapshot = owner ? new AccountingOwner(accounting.transport).snapshot(share)
                        : accounting.transport.read("accounting-share-snapshot:" + id);
                if (snapshot == null) continue;
                LinkedHashMap<String,JSONObject> rows = new LinkedHashMap<>(); AccountingCatalog.collect(rows, share.optString("owner"), id, snapshot);
                for (JSONObject row : rows.values()) {
                    String entryId = row.optString("iriId", row.optString("id"));
                    if (!pending.has(entryId)) continue; String key = share.optString("owner") + ":" + entryId;
                    Item item = items.get(key); if (item == null) { item = new Item(); item.row = row; item.title = share.optString("title"); items.put(key, item); }
                    item.revisions.put(id, pending.optString(entryId));
                }
            }
        }, this::render, false);
    }

    void render() {
        activity.frame("Новые изменения");
        if (items.isEmpty()) { activity.note("Все изменения просмотрены"); return; }
        activity.note("Удерживайте запись, чтобы выбрать несколько.");
        LinearLayout list = activity.card();
        for (Map.Entry<String, Item> entry : items.entrySet()) {
            String key = entry.getKey(); Item item = entry.getValue();
            activity.row(list, (selecting ? (selected.contains(key) ? "● " : "○ ") : "🔴 ") + item.row.optString("title", "Расход"),
                item.title + " · " + item.row.optString("date"), () -> {
                    if (selecting) { toggle(key); return; }
                    new AlertDialog.Builder(activity).setTitle(item.row.optString("title", "Расход"))
                            .setMessage(item.row.optString("date") + "\n" + item.row.optString("supplier") + "\n" + item.row.optString("note", item.row.optString("description")))
                            .setPositiveButton("Закрыть", (d, w) -> mark(Collections.singleton(key))).show();
                });
            list.getChildAt(list.getChildCount()-1).setOnLongClickListener(v -> { selecting = true; toggle(key); return true; });
        }
        if (selecting && !selected.isEmpty()) activity.button("Отметить выбранные как просмотренные", () -> mark(new HashSet<>(selected)));
        activity.button("Отметить всё как просмотренное", () -> mark(new HashSet<>(items.keySet())));
    }

    void toggle(String key) { if (!selected.add(key)) selected.remove(key); render(); }
    void mark(Set<String> keys) {
        Map<String, Item> marked = new LinkedHashMap<>();
        for (String key : keys) if (items.containsKey(key)) marked.put(key, items.get(key));
        activity.job(accounting -> {
            for (Item item : marked.values()) {
                String entry = item.row.optString("iriId", item.row.optString("id"));
                for (Map.Entry<String, String> pair : item.revisions.entrySet())
                    AccountingBadges.seenEntry(accounting.transport, pair.getKey(), entry, pair.getValue());
            }
        }, () -> { selected.clear(); selecting = false; load(); }, false);
    }
}
