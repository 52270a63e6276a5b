/*
 * Shows accountings that others have shared with this device and lets a member join one, view it
 * and change its expenses. list and scope each load data in the first lambda of activity.job, keep
 * it in activity fields (extra, current, sharedSnapshot, unreadEntries337, authorNames), and read
 * those fields back in the second lambda to build the UI. scope picks one view from the invitation
 * state and snapshot: accept invitation, waiting for data, debt view, book view, or a merged
 * expense list built with CabinetExpenses. expense and correct220 open the shared expense editor
 * and hand the result to AccountingShare, which queues a proposal, correction or deletion, flushes
 * it, and reloads scope. canCorrect decides who may correct historical expenses.
 */
package am.iri.next;

import android.app.AlertDialog;
import android.widget.LinearLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screens for accountings shared with this device: the invitation list, one shared scope, and
 * proposing, correcting or deleting expenses in it. Data is loaded in the first lambda of
 * activity.job and drawn in the second, with results passed through activity fields such as extra,
 * current and sharedSnapshot.
 */
final class AccountingSharedScreen {
    final AccountingActivity215 activity;

    AccountingSharedScreen(AccountingActivity215 activity) { this.activity = activity; }

    /**
     * Builds the invitation list. The first lambda fills activity.extra, and the second lambda
     * draws one row per element, so the second must not run before the first.
     */
    void list() {
        activity.frame("Доступные мне учёты"); activity.job(accounting -> {
            activity.extra = new JSONArray();
            for (JSONObject item : new AccountingShare(accounting.t).list()) {
                // Each share is copied through toString before unread337 is added, so the object
                // returned by AccountingShare.list is not changed.
                activity.extra.put(new JSONObject(item.toString())
                        .put("unread337", AccountingBadges.unread(
                                accounting.t, item.optString("id"))));
            }
        }, () -> {
            LinearLayout card = activity.card();
            for (int i = 0; i < activity.extra.length(); i++) {
                JSONObject item = activity.extra.optJSONObject(i);
                // A red marker is put in front of the title when the share has unread items.
                // Tapping the row opens the same shared-scope screen whether or not the share is
                // joined.
                activity.row(card, (item.optBoolean("unread337") ? "🔴 " : "")
                                + item.optString("title"),
                        item.optBoolean("joined") ? "Открыть" : "Приглашение",
                        () -> activity.open("shared-scope", item.optString("id")));
            }
            // Only reached when AccountingShare.list returned nothing, since extra gets exactly
            // one element per listed share.
            if (activity.extra.length() == 0) {
                activity.note("Приглашений пока нет. Владелец может выдать доступ в настройках своего учёта на iPhone.");
            }
            activity.button("Обновить", this::list);
        });
    }

    void scope(String shareId) {
        activity.frame("Совместный учёт");
        // sync runs before state, so the invitation read here reflects the latest exchange. When
        // sync throws, the rest of this loading step is skipped.
        activity.job(accounting -> { AccountingShare share = new AccountingShare(accounting.t);
                share.sync(); activity.current = share.state(shareId);
                if (activity.current == null) {
                    // An unknown shareId stops the first lambda here, so current is never null
                    // when the draw lambda uses it.
                    throw new IllegalArgumentException("Приглашение не найдено");
                }
                // A snapshot is loaded only when the share is joined or this device's id is the
                // owner. Otherwise sharedSnapshot is null and the draw step shows the accept
                // button instead.
                activity.sharedSnapshot = !activity.current.optBoolean("joined")
                        && !accounting.t.deviceId.equals(activity.current.optString("owner"))
                        ? null : share.snapshot(shareId);
                // Pending local changes for this share are stored under keys that start with this
                // prefix. They become activity.extra and are listed under the changes heading.
                activity.extra = new JSONArray(accounting.scan(
                        "accounting-share-pending:" + shareId + ":"));
                // Cleared before refilling, so unread markers from a scope opened earlier do not
                // carry over.
                activity.unreadEntries337.clear();
                JSONObject unreadEntries =
                        AccountingBadges.unreadEntries337(accounting.t, shareId);
                Iterator<String> keys = unreadEntries.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    activity.unreadEntries337.put(key, unreadEntries.optString(key));
                }
        }, () -> {
            JSONObject current = activity.current;
            // Replaces the generic heading set before loading with the shared accounting's own
            // title.
            activity.frame(current.optString("title"));
            // Not joined and not the owner: only the invitation is shown. The check uses
            // activity.owner217, while the loading step compared against accounting.t.deviceId.
            if (!(current.optBoolean("joined") || activity.owner217.equals(current.optString("owner")))) {
                activity.note("Доступ выдаётся только к выбранному учёту или объекту.");
                activity.button("Принять приглашение", () -> activity.job(accounting -> {
                    AccountingShare share = new AccountingShare(accounting.t);
                    // Errors from flush are swallowed, so the accept stays recorded locally and
                    // scope still reloads through the second lambda.
                    share.accept(shareId); try { share.flush(); } catch (Exception ignored) { }
                }, () -> scope(shareId)));
                return;
            }
            JSONObject snapshot = activity.sharedSnapshot;
            // Joined but no snapshot has arrived yet. Refresh repeats the whole sync and load.
            if (snapshot == null) {
                activity.note("Ожидаем данные от владельца. Для первой передачи приложение владельца должно быть доступно.");
                activity.button("Обновить", () -> scope(shareId)); return;
            }
            // Debt shares get their own view. Any failure while reading the snapshot is shown in
            // the status line, and the generic list below is not drawn.
            if (current.optString("kind").equals("debt")) {
                try { new AccountingSharedDebt(activity, shareId, current, snapshot).show(); }
                catch (Exception error) { activity.status.setText(
                        "Не удалось прочитать долг: " + error.getMessage()); }
                return;
            }
            // A book is shown by SharedBookScreen only to non-owners. The owner falls through to
            // the generic expense list.
            if (current.optString("kind").equals("book")
                    && !activity.owner217.equals(current.optString("owner"))) {
                try { new SharedBookScreen(activity, shareId, current, snapshot).home(); }
                catch (Exception error) { activity.status.setText(
                        "Не удалось прочитать общий учёт: " + error.getMessage()); }
                return;
            }
            // entries starts with the snapshot's live entries, and archived expenses are appended
            // after them below.
            JSONArray entryArray = snapshot.optJSONArray("entries");
            ArrayList<JSONObject> entries = new ArrayList<>();
            if (entryArray != null) for (int i = 0; i < entryArray.length(); i++)
                entries.add(entryArray.optJSONObject(i));
            JSONObject archive = snapshot.optJSONObject("archive");
            if (archive != null) {
                JSONArray users = archive.optJSONArray("users");
                if (users != null) for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.optJSONObject(i);
                    if (user != null) {
                        // The display name falls back from name to full_name to a fixed label. It
                        // is stored under the user's id, and also under iriId when that is
                        // present, so author lookups by either id succeed.
                        String name = user.optString("name", user.optString("full_name", "Автор записи"));
                        activity.authorNames.put(user.optString("id"), name);
                        if (!user.optString("iriId").isEmpty())
                            activity.authorNames.put(user.optString("iriId"), name);
                    }
                }
                JSONArray expenses = archive.optJSONArray("expenses");
                if (expenses != null) for (int i = 0; i < expenses.length(); i++) {
                    JSONObject item = expenses.optJSONObject(i);
                    try {
                        // Archived amounts are decimal strings in major units and are turned into
                        // hundredths. For example, "12.50" becomes 1250. "12.345" would become
                        // 1234.5, which longValueExact rejects; a null item also fails here.
                        // Either failure skips that row and shows a format note.
                        entries.add(new JSONObject(item.toString())
                                .put("id", item.optString("iriId"))
                                .put("kind", "expense")
                                .put("title", item.optString("material_name", "Расход"))
                                .put("amount", new BigDecimal(item.optString("amount", "0"))
                                        .movePointRight(2).longValueExact())
                                .put("currency", item.optString("currency", "RUB"))
                                .put("date", item.optString("expense_date"))
                                .put("note", item.optString("description"))
                                .put("supplier", item.optString("supplier"))
                                .put("status", item.optString("status"))
                                .put("created", item.opt("created_at"))
                                .put("project", item.optString("project_id"))
                                .put("author", item.optString("user_id")));
                    } catch (Exception ignored) {
                        activity.note("Одна из исторических записей требует проверки формата суммы.");
                    }
                }
            }
            JSONObject s = current;
            if (!s.optString("kind").equals("debt")) {
            // The owner or a member with the "edit" role may propose new expenses
            JSONObject roles = s.optJSONObject("roles");
            // The owner always has edit rights. A member has them only when the roles object maps
            // activity.owner217 to "edit". Without edit rights no add callback is passed to
            // showShared.
            boolean edit = activity.owner217.equals(s.optString("owner"))
                    || (roles != null && roles.optString(activity.owner217).equals("edit"));
            CabinetExpenses shared = new CabinetExpenses(activity);
            shared.externalScope = shareId;
            // These external fields must be set before showShared, which receives the scope id,
            // the revisions for corrections, the correction permission and the reload callback.
            shared.externalRevisions = snapshot.optJSONObject("correctionRevisions");
            shared.externalCorrect = canCorrect(s, snapshot);
            shared.externalReload = () -> scope(shareId);
            shared.showShared(s.optString("title"), entries, record -> {
                // On tap, the owner opens the entry in their own book. A member allowed by
                // canCorrect gets the correction editor. Everyone else gets a read-only dialog
                // with amount, date, supplier and note.
                if (activity.owner217.equals(s.optString("owner"))) {
                    activity.book = s.optString("book"); activity.open("entry", record.optString("id"));
                } else if (canCorrect(s, snapshot)) {
                    correct220(shareId, record, snapshot);
                } else new AlertDialog.Builder(activity)
                        .setTitle(record.optString("title"))
                        .setMessage(activity.money(record) + "\n" +
                                record.optString("date") + "\n" +
                                record.optString("supplier") + "\n" +
                                record.optString("note"))
                        .setPositiveButton("Закрыть", null).show();
            }, edit ? () -> expense(shareId) : null);
            // This card is created on first use, so it appears only when there are non-expense
            // entries or archive rows.
            LinearLayout extraCard = null;
            for (JSONObject entry : entries) if (!entry.optString("kind").equals("expense")) {
                if (extraCard == null) extraCard = activity.card();
                activity.row(extraCard, entry.optString("title", entry.optString("kind")),
                    activity.money(entry) + " · " + entry.optString("date"), null);
            }
            if (archive != null) {
                // Archived debts, payments and accruals are listed with their raw amount strings,
                // not converted to hundredths. The name falls back from person_name to
                // employee_name to a label chosen by kind.
                String[] archiveKinds = {"debts", "debt_payments", "salary_accruals"};
                for (String key : archiveKinds) {
                    JSONArray values = archive.optJSONArray(key); if (values == null) continue;
                    for (int i = 0; i < values.length(); i++) {
                        JSONObject item = values.optJSONObject(i); if (item == null) continue;
                        if (extraCard == null) extraCard = activity.card();
                        activity.row(extraCard, item.optString("person_name", item.optString(
                                "employee_name", key.equals("debts") ? "Долг"
                                        : (key.equals("debt_payments") ? "Платёж" : "Начисление"))),
                                item.optString("amount") + " " +
                                        item.optString("currency", "RUB"), null);
                    }
                }
            }
            // Pending changes from the local queue are listed with their status. Any status other
            // than confirmed, rejected or conflict is shown as awaiting confirmation.
            if (activity.extra.length() > 0) {
                activity.note("Изменения");
                LinearLayout pending = activity.card();
                for (int i = 0; i < activity.extra.length(); i++) {
                    JSONObject item = activity.extra.optJSONObject(i); if (item == null) continue;
                    String status = item.optString("status");
                    activity.row(pending, item.optString("text"), status.equals("confirmed") ?
                        "Подтверждено" : status.equals("rejected") ? "Отклонено" :
                        status.equals("conflict") ? "Требует проверки" : "Ожидает подтверждения", null);
                }
            }
            return;
            }
            LinearLayout expenseCard = activity.card();
            Map<String, Long> confirmedExpenses = new LinkedHashMap<>();
            for (JSONObject item : entries) { String kind = item.optString("kind");
                if (kind.equals("expense") && (item.optString("status").isEmpty()
                        || item.optString("status").equals("approved")))
                    confirmedExpenses.put(item.optString("currency", "RUB"),
                            Math.addExact(confirmedExpenses.getOrDefault(
                                    item.optString("currency", "RUB"), 0L), item.optLong("amount")));
                    activity.row(expenseCard, item.optString("title", kind),
                        (item.has("amount") ? activity.money(item) + " · " : "") +
                            item.optString("date") + "\n" + item.optString("note"),
                        !kind.equals("expense") || !canCorrect(s, snapshot) ? null : () ->
                                correct220(shareId, item, snapshot));
            }
            for (Map.Entry<String, Long> entry : confirmedExpenses.entrySet())
                activity.note("Подтверждено расходов: " +
                        Accounting.amount(entry.getValue()) + " " + entry.getKey());
            activity.note(AccountingValues.breakdown(entries));
            activity.button("⚙ Скачать выписку Excel", () -> activity.excel(
                    s.optString("title"), entries));
                if (archive != null) {
                    String[] archiveKinds = {"debts", "debt_payments", "salary_accruals"};
                    for (String key : archiveKinds) {
                    JSONArray values = archive.optJSONArray(key); if (values == null) continue;
                    for (int i = 0; i < values.length(); i++) { JSONObject item = values.optJSONObject(i);
                        try { entries.add(new JSONObject().put("title", item.optString("person_name",
                            item.optString("employee_name", key))).put("date", item.optString("payment_date",
                            item.optString("debt_date", item.optString("accrual_date")))).put("amount",
                                new BigDecimal(item.optString("amount", "0")).movePointRight(2).longValueExact())
                                    .put("currency", item.optString("currency", "RUB")).put("status", key)
                                    .put("note", item.optString("comment"))); } catch (Exception ignored) {
                            activity.note("Для одной записи не удалось подготовить сумму выписки."); }
                        activity.row(expenseCard, item.optString("person_name", item.optString(
                                "employee_name", key.equals("debt_payments") ? "Платёж" : (key.equals("debts") ? "Долг" : "Начисление"))),
                            item.optString("amount") + " " + item.optString("currency", "RUB"), null); } } }
                for (int i = 0; i < activity.extra.length(); i++) {
                    JSONObject item = activity.extra.optJSONObject(i); String status = item.optString("status");
                    activity.row(expenseCard, item.optString("text"), status.equals("confirmed") ? "Подтверждено" :
                        (status.equals("rejected") ? "Отклонено" : (status.equals("conflict") ? "Требует проверки" :
                            "Ожидает подтверждения")), null);
                }
            JSONObject roles = s.optJSONObject("roles");
            if (roles != null && roles.optString(activity.owner217).equals("edit")
                    && !s.optString("kind").equals("debt")) activity.button("Добавить расход", () -> expense(shareId));
            activity.button("Обновить", () -> scope(shareId)); });
    }

    /**
     * Opens the expense editor with no existing expense. Saving queues a proposal for the owner
     * and then flushes it; a failed flush is ignored, and scope is reloaded afterwards either way.
     */
    void expense(String shareId) {
        new AccountingScreens(activity).expenseEditor(null, "",
                (mutable, title, amount, note, date, currency, supplier) -> {
                    AccountingShare share = new AccountingShare(mutable.t);
                    share.propose(shareId, title, amount, date, currency, supplier, note);
                    try { share.flush(); } catch (Exception ignored) { }
                }, () -> scope(shareId));
        activity.note("Расход будет отправлен владельцу на подтверждение.");
    }

    /**
     * Every condition is required: a historyEditors array, a snapshot formatVersion of at least
     * 220, a joined share, the "edit" role for activity.owner217, and activity.owner217 listed in
     * historyEditors. For example, a formatVersion of 219 returns false even for a listed editor.
     */
    boolean canCorrect(JSONObject item, JSONObject snapshot) {
        JSONArray editors = item.optJSONArray("historyEditors");
        if (editors == null || snapshot.optInt("formatVersion") < 220
                || !item.optBoolean("joined") || item.optJSONObject("roles") == null
                || !item.optJSONObject("roles").optString(activity.owner217).equals("edit")) {
            return false;
        }
        for (int i = 0; i < editors.length(); i++)
            if (activity.owner217.equals(editors.optString(i))) return true;
        return false;
    }

    /**
     * Opens the editor prefilled with the expense. The correction is sent with the record's
     * revision from correctionRevisions, or "" when that map is missing, so the owner can compare
     * it against the stored version. The original currency is passed last, next to the new values.
     */
    void correct220(String shareId, JSONObject expense, JSONObject snapshot) {
        JSONObject revisions = snapshot.optJSONObject("correctionRevisions");
        String revision = revisions == null ? "" : revisions.optString(expense.optString("id"));
        new AccountingScreens(activity).expenseEditor(expense, "",
                (mutable, title, amount, note, date, currency, supplier) -> {
                    AccountingShare share = new AccountingShare(mutable.t);
                    share.correct(shareId, expense.optString("id"), revision, amount,
                            date, currency, supplier, note,
                            expense.optString("currency", "RUB"));
                    try { share.flush(); } catch (Exception ignored) { }
                }, () -> scope(shareId));
        activity.note("Исправление появится после проверки владельцем прав доступа и версии записи.");
        // Deletion needs more than correction: current must be this share, joined with the "edit"
        // role, activity.owner217 must be in historyDeleters, and the snapshot formatVersion must
        // be at least 274.
        if (activity.current != null && activity.current.optString("id").equals(shareId)
                && activity.current.optBoolean("joined")
                && activity.current.optJSONObject("roles") != null
                && activity.current.optJSONObject("roles")
                .optString(activity.owner217).equals("edit")
                && AccountingOwner.contains(activity.current.optJSONArray(
                "historyDeleters"), activity.owner217)
                && snapshot.optInt("formatVersion") >= 274) {
            // Shows a confirmation dialog first. Deletion then queues deleteExpense with the same
            // revision read for the correction, flushes it ignoring errors, and reloads scope.
            activity.button("Удалить расход", () -> new AlertDialog.Builder(activity)
                    .setTitle("Удалить этот расход?")
                    .setMessage("Удаление доступно только с полным доступом. "
                            + "Расход будет исключён из списка и итога. "
                            + "Сообщения и чеки останутся в чате.")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Удалить", (dialog, which) ->
                            activity.job(mutable -> {
                                AccountingShare share =
                                        new AccountingShare(mutable.t);
                                share.deleteExpense(shareId, expense.optString("id"), revision);
                                try { share.flush(); } catch (Exception ignored) { }
                            }, () -> scope(shareId))).show());
        }
    }
}
