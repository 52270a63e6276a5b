package am.iri.next;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The access screen of a book, an object or a debt this device owns: its members with their
 * roles, who may correct and who may delete records. Changes stay on the screen until "Сохранить",
 * which configures the owner's scope and sends the new access to old and new members. A debt has
 * exactly one member, the other side, who always holds edit.
 */
final class AccountingAccess {
    final AccountingActivity215 activity;
    final String kind, target, title;
    /**
     * The members as edited on this screen: device id to "view" or "edit", and display names.
     * accepted and saved come from the stored scope.
     */
    LinkedHashMap<String, String> roles = new LinkedHashMap<>(), names = new LinkedHashMap<>();
    LinkedHashSet<String> editors = new LinkedHashSet<>(), deleters = new LinkedHashSet<>();
    Set<String> accepted = new HashSet<>(), saved = new HashSet<>();
    JSONArray peers = new JSONArray();
    int unread;
    String message;

    AccountingAccess(AccountingActivity215 activity, String kind, String target, String title) {
        this.activity = activity; this.kind = kind; this.target = target; this.title = title;
    }

    int limit() { return kind.equals("debt") ? 1 : 7; }

    /**
     * Reads the owner's scope for this target (for a debt, the scope of its root debt) and the
     * contacts to choose members from. Everything is filled into fresh collections on the io thread
     * and drawn afterwards.
     */
    void load() {
        activity.frame("Доступ");
        activity.job(accounting -> {
            JSONObject scope = new AccountingOwner(accounting.t).find(activity.book, kind, target);
            LinkedHashMap<String, String> roleMap = new LinkedHashMap<>(), nameMap = new LinkedHashMap<>();
            LinkedHashSet<String> editorSet = new LinkedHashSet<>(), deleterSet = new LinkedHashSet<>();
            Set<String> acceptedSet = new HashSet<>();
            JSONArray contacts = accounting.t.peers();
            int fresh = 0;
            if (scope != null) {
                JSONObject stored = scope.optJSONObject("roles"), known = scope.optJSONObject("names"), yes = scope.optJSONObject("accepted");
                for (String id : AccountingOwner.keys(stored)) {
                    roleMap.put(id, stored.getString(id));
                    if (known != null && !known.optString(id).isEmpty()) nameMap.put(id, known.getString(id));
                    if (yes != null && yes.optBoolean(id)) acceptedSet.add(id);
                }
                JSONArray list = scope.optJSONArray("historyEditors");
                if (list != null) for (int i = 0; i < list.length(); i++) editorSet.add(list.getString(i));
                list = scope.optJSONArray("historyDeleters");
                if (list != null) for (int i = 0; i < list.length(); i++) deleterSet.add(list.getString(i));
                fresh = AccountingBadges.unreadEntries337(accounting.t, scope.getString("id")).length();
            }
            // A member the scope names no one for takes the name of the contact.
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject peer = contacts.optJSONObject(i);
                if (peer != null && roleMap.containsKey(peer.optString("id")) && !nameMap.containsKey(peer.optString("id")))
                    nameMap.put(peer.optString("id"), peer.optString("name", "Участник"));
            }
            roles = roleMap; names = nameMap; editors = editorSet; deleters = deleterSet;
            accepted = acceptedSet; saved = new HashSet<>(roleMap.keySet()); peers = contacts; unread = fresh;
        }, () -> { render(); if (message != null) activity.status.setText(message); message = null; }, false);
    }

    void render() {
        activity.frame(kind.equals("book") ? "Доступ к учёту" : kind.equals("object") ? "Доступ к объекту" : "Доступ к долгу");
        activity.formBack = activity::load;
        LinearLayout about = activity.card();
        activity.row(about, title, kind.equals("debt") ? "Вторая сторона видит долг и подтверждает каждую операцию"
                : "Участники видят записи, а с правом изменения добавляют расходы", null);
        // New records from members are listed in the changes feed, where they are marked seen.
        if (unread > 0) activity.row(about, "🔴 Новые записи", "Непросмотренных: " + unread, () -> activity.open("changes337", ""));
        LinearLayout members = activity.card();
        for (String id : roles.keySet()) activity.row(members, names.getOrDefault(id, "Участник"), describe(id), () -> member(id));
        if (roles.size() < limit()) activity.row(members, kind.equals("debt") ? "Выбрать вторую сторону" : "Добавить участника", "", () -> {
            AccountingLinks links = new AccountingLinks(activity);
            links.peers = peers;
            links.chooseContact(roles.keySet(), peer -> {
                String id = peer.optString("id");
                roles.put(id, kind.equals("debt") ? "edit" : "view");
                names.put(id, peer.optString("name", "Участник"));
                if (kind.equals("debt")) render(); else member(id);
            }, this::render);
        });
        if (roles.isEmpty()) activity.note("Участников пока нет");
        activity.note(kind.equals("debt") ? "Вторая сторона должна быть в контактах, с открытой защищённой перепиской."
                : "До " + limit() + " участников из контактов, с открытой защищённой перепиской. Удалять записи может только тот, кто может их исправлять.");
        activity.button("Сохранить", () -> save("Доступ сохранён", roles, names, editors, deleters));
        if (!saved.isEmpty()) activity.button("Отозвать весь доступ", () -> new AlertDialog.Builder(activity)
                .setTitle("Отозвать весь доступ?").setMessage("Участники перестанут видеть записи и добавлять расходы.")
                .setNegativeButton("Отмена", null).setPositiveButton("Отозвать", (dialog, which) -> {
                    save("Доступ отозван", new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashSet<>(), new LinkedHashSet<>());
                }).show());
        activity.button("Отмена", activity::load);
    }

    String describe(String id) {
        String rights = "edit".equals(roles.get(id)) ? "Изменение" : "Просмотр";
        if (editors.contains(id)) rights += " · исправляет записи";
        if (deleters.contains(id)) rights += " · удаляет записи";
        return rights + "\n" + (accepted.contains(id) ? "Принял приглашение" : saved.contains(id) ? "Ожидает принятия"
                : "Получит приглашение после сохранения");
    }

    /**
     * One member's rights. Correcting needs edit and deleting needs correcting, so each switch is
     * enabled only while the one before allows it. A debt member has no choices.
     */
    void member(String id) {
        activity.frame(names.getOrDefault(id, "Участник"));
        activity.formBack = this::render;
        LinearLayout card = activity.card();
        boolean debt = kind.equals("debt");
        Spinner role = debt ? null : new AccountingScreens(activity).spinner(card, "Права", new String[]{"Просмотр", "Изменение"}, "edit".equals(roles.get(id)) ? 1 : 0);
        Switch correct = debt ? null : toggle(card, "Может исправлять записи", editors.contains(id));
        Switch delete = debt ? null : toggle(card, "Может удалять записи", deleters.contains(id));
        if (debt) activity.row(card, "Изменение", "Операции вступают в силу после подтверждения второй стороной", null);
        else {
            Runnable allow = () -> { boolean edit = role.getSelectedItemPosition() == 1; correct.setEnabled(edit); delete.setEnabled(edit && correct.isChecked()); };
            role.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> parent, View view, int position, long itemId) { allow.run(); } public void onNothingSelected(AdapterView<?> parent) {} });
            correct.setOnCheckedChangeListener((ignored, on) -> allow.run());
            allow.run();
            activity.note("Просмотр — только чтение. Изменение — добавление расходов, которые попадают в учёт после проверки.");
        }
        activity.button("Готово", () -> {
            if (!debt) {
                boolean edit = role.getSelectedItemPosition() == 1, corrects = edit && correct.isChecked();
                roles.put(id, edit ? "edit" : "view");
                if (corrects) editors.add(id); else editors.remove(id);
                if (corrects && delete.isChecked()) deleters.add(id); else deleters.remove(id);
            }
            render();
        });
        activity.button("Убрать участника", () -> { roles.remove(id); names.remove(id); editors.remove(id); deleters.remove(id); render(); });
        activity.button("Отмена", this::render);
    }

    Switch toggle(LinearLayout parent, String text, boolean on) {
        CabinetStyle.separator(parent);
        Switch value = new Switch(activity); value.setText(text); value.setTextColor(activity.ink); value.setTextSize(16); value.setChecked(on);
        value.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
        parent.addView(value, new LinearLayout.LayoutParams(-1, -2));
        return value;
    }

    /**
     * The members are copied before the job, so the io thread never reads what the UI changes, and
     * a refused save leaves the screen as it was. The new access is queued for every old and new member inside configure; a failed
     * send is retried by the next flush, so it does not fail the save.
     */
    void save(String done, Map<String, String> members, Map<String, String> labels, Set<String> correcting, Set<String> deleting) {
        Map<String, String> roleCopy = new LinkedHashMap<>(members), nameCopy = new LinkedHashMap<>(labels);
        JSONArray editorCopy = new JSONArray(correcting), deleterCopy = new JSONArray(deleting);
        activity.job(accounting -> {
            JSONObject roleMap = new JSONObject(), nameMap = new JSONObject();
            for (Map.Entry<String, String> member : roleCopy.entrySet()) {
                roleMap.put(member.getKey(), member.getValue());
                nameMap.put(member.getKey(), nameCopy.getOrDefault(member.getKey(), "Участник"));
            }
            new AccountingOwner(accounting.t).configure(activity.book, kind, target, title, roleMap, nameMap, editorCopy, deleterCopy);
            try { new AccountingShare(accounting.t).flush(); } catch (Exception ignored) { }
        }, () -> { message = done; load(); });
    }
}
