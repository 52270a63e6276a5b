/*
 * Draws a shared accounting book from one snapshot: a home screen of objects and categories
 * outside objects, lists by kind with totals per currency, record details with debt balances and
 * employee rates, and editors that turn form input into create, update, delete or settings354
 * operations sent through SharedBook.send. Each instance is bound to one scope, state and
 * snapshot, and rows is parsed once, so every screen it draws reads the same data. Each drawing
 * method sets v.dataRefresh so that reload can redraw the same place on a fresh instance. Saves
 * end in refresh, which hands the scope back to AccountingSharedScreen.
 */
package am.iri.next;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class SharedBookScreen {
    /**
     * v is the hosting activity that every method draws into; screen records the list kind last
     * shown (empty on home), and relation records that list's object id.
     */
    final AccountingActivity215 v; final String scope; String screen = "", relation = "";
    final JSONObject state, snapshot; final ArrayList<JSONObject> rows;
    SharedBookScreen(AccountingActivity215 activity, String scope, JSONObject state, JSONObject snapshot) throws Exception {
        // rows is computed only here, so screens drawn by this instance keep showing this snapshot
        // until reload builds a new instance.
        this.v = activity; this.scope = scope; this.state = state; this.snapshot = snapshot; rows = SharedBook.rows(snapshot);
    }
    /**
     * Both checks must pass: a snapshot whose formatVersion is below 353 hides every action
     * button, whatever SharedBook.allows says for v.owner217.
     */
    boolean can(String action) { return snapshot.optInt("formatVersion") >= 353 && SharedBook.allows(state, v.owner217, action); }
    /**
     * The back action is replaced together with the title, so back from a list returns home and
     * back from home finishes the activity.
     */
    void frame(String title, Runnable back) { v.frame(title); v.formBack = back; }
    void refresh() { new AccountingSharedScreen(v).scope(scope); }
    void home() {
        screen = ""; frame(state.optString("title"), v::finish); v.note("Объекты");
        LinearLayout card = v.card(); int objects = 0;
        // Tapping an object lists the expenses whose project equals that object's id.
        for (JSONObject row : rows) if (row.optString("kind").equals("object")) {
            final JSONObject object = row; objects++; v.row(card, object.optString("title"), "", () -> list("expense", object.optString("id"), object.optString("title")));
        }
        if (objects == 0) v.row(card, "Объектов пока нет", "", null);
        v.note("Вне объектов"); card = v.card();
        v.row(card, "Долги", count("debt"), () -> list("debt", "", "Долги"));
        v.row(card, "Зарплаты", count("salary"), () -> list("salary", "", "Зарплаты"));
        // An empty project selects expenses whose project is empty or absent, because optString
        // returns an empty string for a missing key.
        v.row(card, "Расходы без объекта", "", () -> list("expense", "", "Расходы без объекта"));
        v.row(card, "Сотрудники", count("employee"), () -> list("employee", "", "Сотрудники"));
        if (can("create")) v.button("Добавить объект", () -> edit(null, "object", ""));
        if (can("settings354")) v.button("Название учёта", () -> new SharedBookSettings(this).rename());
        // pending reads v.extra, which reload fills. Empty reload arguments bring the user back to
        // home.
        pending(); v.button("Обновить", this::refresh); v.dataRefresh = () -> reload("", "", "", "");
    }
    String count(String kind) { int count = 0; for (JSONObject row : rows) if (kind.equals(row.optString("kind"))) count += 1; return String.valueOf(count); }
    /**
     * Returns the title of the first row with that id, or an empty string if no row has it, so a
     * salary whose employee row is gone shows a blank name.
     */
    String name(String id) { for (JSONObject row : rows) if (id.equals(row.optString("id"))) return row.optString("title"); return ""; }
    void list(String kind, String project, String title) {
        screen = kind; relation = project; frame(title, this::home); LinearLayout card = v.card(); int count = 0;
        Map<String, Long> sums = new LinkedHashMap<>();
        // The project filter applies only to expenses. Debts, salaries and employees are listed
        // whatever their project.
        for (JSONObject row : rows) if (kind.equals(row.optString("kind")) && (!kind.equals("expense") || project.equals(row.optString("project")))) {
            // A salary line reads as employee name, money and date joined by " · ". A debt line
            // starts with its direction instead.
            count += 1; String text = row.has("amount") ? v.money(row) : ""; if (kind.equals("salary")) text = name(row.optString("employee")) + " · " + text;
            if (kind.equals("debt")) text = (row.optString("direction").equals("we_owe") ? "Мы должны" : "Нам должны") + " · " + text;
            if (!row.optString("date").isEmpty()) text += " · " + row.optString("date"); final JSONObject object = row;
            v.row(card, row.optString("title"), text, () -> detail(object, () -> list(kind, project, title)));
            // Sums are kept per currency in first-seen order, with RUB when no currency is set.
            // addExact throws ArithmeticException on overflow rather than wrapping. Example:
            // amounts 1500 and 2500 without a currency plus 700 in USD give RUB 4000 and USD 700.
            if (row.has("amount")) sums.merge(row.optString("currency", "RUB"), row.optLong("amount"), Math::addExact);
        }
        if (count == 0) v.row(card, "Записей пока нет", "", null);
        // Totals are drawn only for salaries and expenses. Debts and employees get none.
        if (kind.equals("salary") || kind.equals("expense")) for (Map.Entry<String, Long> item : sums.entrySet()) v.note("Итого: " + Accounting.amount(item.getValue()) + " " + item.getKey());
        // Suppliers are reachable only from an object's expense list, not from expenses outside
        // objects.
        if (kind.equals("expense") && !project.isEmpty()) v.button("Поставщики и оплаты", () -> new SharedSuppliers(this, project, title).home());
        v.dataRefresh = () -> reload(kind, project, title, "");
        if (can("create")) v.button(kind.equals("debt") ? "Добавить долг" : kind.equals("employee") ? "Добавить сотрудника" : kind.equals("salary") ? "Начислить зарплату" : "Добавить расход", () -> edit(null, kind, project));
    }
    void detail(JSONObject row, Runnable back) {
        frame(row.optString("title"), back); LinearLayout card = v.card(); if (row.has("amount")) v.row(card, v.money(row), row.optString("date"), null);
        if (!row.optString("note").isEmpty()) v.row(card, "Комментарий", row.optString("note"), null); String kind = row.optString("kind"), id = row.optString("id");
        // Reloading by id finds this record again in the fresh snapshot and falls back to home if
        // it is gone.
        v.dataRefresh = () -> reload("", "", "", id);
        if (kind.equals("debt")) {
            // The balance starts at the debt amount. Each row whose debt field names this debt
            // lowers it if it is a payment, using appliedAmount when present, and raises it
            // otherwise. Example: debt 10000, one addition of 2000 and a payment with
            // appliedAmount 3000 leave 9000.
            long remaining = row.optLong("amount");
            for (JSONObject child : rows) if (id.equals(child.optString("debt"))) {
                boolean payment = child.optString("kind").equals("payment");
                remaining = payment ? Math.subtractExact(remaining, child.optLong("appliedAmount", child.optLong("amount"))) : Math.addExact(remaining, child.optLong("amount"));
                // The child's back action reopens this debt with its own back, so the navigation
                // chain is kept.
                final JSONObject object = child; v.row(card, payment ? "Возврат" : "Новый долг", v.money(child) + " · " + child.optString("date"), () -> detail(object, () -> detail(row, back)));
            }
            v.row(card, "Остаток", Accounting.amount(remaining) + " " + row.optString("currency", "RUB"), null);
            // Both editors get the debt id as parent, which links a new child to this debt.
            if (can("create")) { v.button("Возврат долга", () -> edit(null, "payment", id)); v.button("Добавить к долгу", () -> edit(null, "debt_addition", id)); }
        }
        if (kind.equals("employee")) {
            // A contacts354 entry keyed by the employee id takes precedence over the phone and
            // email stored on the row.
            JSONObject contacts = snapshot.optJSONObject("contacts354"); JSONObject contact = contacts == null ? null : contacts.optJSONObject(id);
            v.row(card, "Телефон", contact == null ? row.optString("phone") : contact.optString("phone"), null);
            v.row(card, "Почта", contact == null ? row.optString("email") : contact.optString("email"), null);
            // Rates are shown in the order stored for this employee. An employee with no entry
            // shows none.
            JSONObject allRates = snapshot.optJSONObject("rates354"); JSONArray rates = allRates == null ? null : allRates.optJSONArray(id);
            if (rates != null) for (int index = 0; index < rates.length(); index += 1) {
                JSONObject rate = rates.optJSONObject(index); if (rate != null) v.row(card, "Оклад: " + rate.optString("monthly_salary"), rate.optString("effective_date"), null);
            }
            if (can("create")) v.button("Начислить зарплату", () -> edit(null, "salary", id));
            if (can("settings354")) v.button("Изменить оклад", () -> rate(row));
            if (can("settings354")) v.button("Контакт сотрудника", () -> new SharedBookSettings(this).contact(row));
        }
        // An empty parent is enough here, because edit and expense read parent only for new
        // records.
        if (can("update")) v.button("Редактировать", () -> edit(row, kind, ""));
        // The delete operation carries the whole row as its data.
        if (can("delete")) v.button("Удалить запись", () -> new AlertDialog.Builder(v).setTitle("Удалить запись?").setMessage("Владелец проверит права и связанные расчёты. Сам учёт останется.").setNegativeButton("Отмена", null).setPositiveButton("Удалить", (dialog, value) -> submit("delete", row)).show());
    }
    // Syncs the shared book in the background, then redraws the same screen and restores the scroll position.
    void reload(String kind, String project, String title, String childId) {
        // One-element holders carry results from the background lambda to the UI callback, since
        // lambdas can capture only effectively final locals. current[0] holds the state and
        // current[1] the snapshot.
        JSONObject[] current = new JSONObject[2]; JSONArray[] pending = new JSONArray[1];
        // The scroll offset is read before the screen is redrawn, so the same position can be
        // restored afterwards.
        final int scroll = v.content.getParent() instanceof ScrollView ? ((ScrollView) v.content.getParent()).getScrollY() : 0;
        // The snapshot and the pending queue are loaded only when a state exists, its role is
        // non-empty and it is marked joined. Otherwise current[1] stays null and the
        // revoked-access screen is shown.
        v.job(help -> { AccountingShare local = new AccountingShare(help.t); local.sync(); current[0] = local.state(scope); if (current[0] != null && !local.role(current[0]).isEmpty() && current[0].optBoolean("joined")) { current[1] = local.snapshot(scope); pending[0] = new JSONArray(help.scan("accounting-share-pending:" + scope + ":")); } }, () -> {
            try { if (current[1] == null) { frame("Доступ отозван", v::finish); v.note("Владелец изменил доступ к учёту."); return; }
                // v.extra must be set before any screen is built, because home reads it through
                // pending.
                v.extra = pending[0]; SharedBookScreen next = new SharedBookScreen(v, scope, current[0], current[1]);
                // The loop does not stop at a match, so the last row with that id is used. If no
                // row has it, home is shown.
                if (!childId.isEmpty()) { JSONObject child = null; for (JSONObject row : next.rows) if (childId.equals(row.optString("id"))) child = row; if (child != null) next.detail(child, next::home); else next.home(); }
                else if (!kind.isEmpty()) next.list(kind, project, title); else next.home();
                // The restore is posted so that it runs after the new layout. It is skipped if
                // another screen has replaced v.content in the meantime.
                LinearLayout root = v.content; root.post(() -> { if (v.content == root && root.getParent() instanceof ScrollView) ((ScrollView) root.getParent()).scrollTo(0, scroll); });
            } catch (Exception error) { v.status.setText("Не удалось обновить учёт"); }
        }, false);
    }
    // Shows queued changes that the owner has not confirmed yet.
    void pending() {
        LinearLayout card = null;
        for (int i = 0; i < v.extra.length(); i += 1) {
            // Skips entries that are not objects and entries the owner has confirmed. The heading
            // and card are created only for the first change shown.
            JSONObject change = v.extra.optJSONObject(i); if (change == null || change.optString("status").equals("confirmed")) continue;
            if (card == null) { v.note("Изменения"); card = v.card(); }
            String state = change.optString("status");
            // Any status other than rejected or conflict, including an empty one, is shown as
            // waiting for the owner.
            v.row(card, change.optString("text"), state.equals("rejected") ? "Нет права или запись недоступна" : state.equals("conflict") ? "Запись изменилась — откройте заново" : "Ожидает подтверждения владельца", null);
        }
    }
    void submit(String operation, JSONObject data) {
        // Every operation is sent with the bookRevision353 of the snapshot this screen was drawn
        // from.
        String revision = snapshot.optString("bookRevision353");
        v.job(help -> SharedBook.send(help.t, scope, operation, data, revision), this::refresh, false);
    }
    void edit(JSONObject old, String kind, String parent) {
        // Expenses go to the shared expense editor, so the rest of this method handles only the
        // other kinds.
        if (kind.equals("expense")) { expense(old, parent); return; }
        frame(old == null ? "Новая запись" : "Редактирование", this::home); LinearLayout card = v.card();
        EditText title = v.field(card, kind.equals("employee") ? "Имя сотрудника" : "Название", old == null ? (kind.equals("salary") ? "Зарплата" : kind.equals("payment") ? "Возврат долга" : "") : old.optString("title"));
        // Objects and employees have no amount field, and a null amount later keeps the amount out
        // of the data.
        EditText amount = Arrays.asList("object", "employee").contains(kind) ? null : v.field(card, "Сумма", old == null ? "" : Accounting.amount(old.optLong("amount")));
        // New records default to today's date in the yyyy-MM-dd form that LocalDate.toString
        // produces.
        EditText date = v.field(card, "Дата", old == null ? LocalDate.now().toString() : old.optString("date")); DateField.attach(date, "Дата");
        EditText note = v.field(card, "Комментарий", old == null ? "" : old.optString("note"));
        EditText supplier = kind.equals("expense") ? v.field(card, "Поставщик", old == null ? "" : old.optString("supplier")) : null;
        Spinner direction = new Spinner(v); boolean debt = kind.equals("debt");
        // Position 0 means we_owe and position 1 means owed_to_us. An existing debt with any other
        // direction opens on position 0.
        if (debt) { direction.setAdapter(new ArrayAdapter<>(v, android.R.layout.simple_spinner_dropdown_item, new String[] {"Мы должны", "Нам должны"})); direction.setSelection(old == null ? 0 : old.optString("direction").equals("owed_to_us") ? 1 : 0); card.addView(direction); }
        Spinner employee = new Spinner(v); ArrayList<String> ids = new ArrayList<>(), names = new ArrayList<>();
        // Index 0 is a placeholder with an empty id, which keeps ids and names aligned by
        // position.
        if (kind.equals("salary")) { ids.add(""); names.add("Выберите сотрудника"); for (JSONObject row : rows) if (row.optString("kind").equals("employee")) { ids.add(row.optString("id")); names.add(row.optString("title")); }
            // parent is an employee id when the form is opened from an employee's detail. An
            // unknown id gives indexOf -1, which Math.max turns into the placeholder.
            employee.setAdapter(new ArrayAdapter<>(v, android.R.layout.simple_spinner_dropdown_item, names)); employee.setSelection(Math.max(0, ids.indexOf(old == null ? parent : old.optString("employee")))); card.addView(employee); }
        // The id is fixed once per form, so repeated saves of a new record reuse the same id.
        String savedId = old == null ? Accounting.id() : old.optString("id");
        v.button("Сохранить", () -> {
            // An existing record is re-parsed from its text, so the new object can be changed
            // without touching the row held in rows.
            try { String name = title.getText().toString().trim(); Accounting.required(name); Accounting.date(date.getText().toString()); JSONObject data = old == null ? new JSONObject().put("id", savedId).put("kind", kind) : new JSONObject(old.toString());
                // AccountingValues.money yields a long that is written with two decimal places.
                // For example 150050 becomes "1500.50". The currency stays as before, or RUB for
                // new records.
                data.put("title", name).put("date", date.getText().toString()).put("note", note.getText().toString()); if (amount != null) data.put("amount", BigDecimal.valueOf(AccountingValues.money(amount.getText().toString()), 2).toPlainString()); data.put("currency", old == null ? "RUB" : old.optString("currency", "RUB"));
                if (debt) data.put("direction", direction.getSelectedItemPosition() == 1 ? "owed_to_us" : "we_owe"); if (kind.equals("expense")) { data.put("supplier", supplier.getText().toString()); if (old == null) data.put("project", parent); }
                // Leaving the placeholder selected throws, and its message ends up in the status
                // line.
                if (kind.equals("salary")) { String value = ids.get(employee.getSelectedItemPosition()); if (value.isEmpty()) throw new IllegalArgumentException("Выберите сотрудника"); data.put("employee", value); }
                // A new payment or debt addition is linked through its debt field and takes its
                // currency from the parent debt row.
                if (old == null && Arrays.asList("payment", "debt_addition").contains(kind)) { data.put("debt", parent); for (JSONObject row : rows) if (parent.equals(row.optString("id"))) data.put("currency", row.optString("currency", "RUB")); }
                submit(old == null ? "create" : "update", data);
            } catch (Exception error) { v.status.setText(error.getMessage() == null ? "Проверьте поля" : error.getMessage()); }
        });
    }
    void expense(JSONObject old, String project) {
        // The sorted, duplicate-free name lists are built from every expense in the book, not only
        // from this object's expenses.
        TreeSet<String> materials = new TreeSet<>(), suppliers = new TreeSet<>();
        for (JSONObject row : rows) if (row.optString("kind").equals("expense")) { materials.add(row.optString("title")); if (!row.optString("supplier").isEmpty()) suppliers.add(row.optString("supplier")); }
        v.materialNames = new ArrayList<>(materials); v.supplierNames = new ArrayList<>(suppliers);
        // The callback runs with the editor's generated id and field values, and sends directly
        // with the same revision rule as submit. refresh runs afterwards.
        new AccountingScreens(v).expenseEditor(old, project, (help, generatedId, title, supplier, amount, date, note) -> {
            JSONObject data = old == null ? new JSONObject().put("id", generatedId).put("kind", "expense").put("project", project) : new JSONObject(old.toString());
            // The amount gets the same two-decimal conversion as in edit, and an existing record
            // keeps its currency.
            data.put("title", title).put("supplier", supplier).put("amount", BigDecimal.valueOf(AccountingValues.money(amount), 2).toPlainString()).put("date", date).put("note", note).put("currency", old == null ? "RUB" : old.optString("currency", "RUB"));
            SharedBook.send(help.t, scope, old == null ? "create" : "update", data, snapshot.optString("bookRevision353"));
        }, this::refresh);
    }
    void rate(JSONObject employee) {
        frame("Изменить оклад", this::home); LinearLayout card = v.card();
        EditText amount = v.field(card, "Оклад", ""); EditText date = v.field(card, "Действует с", LocalDate.now().toString()); EditText note = v.field(card, "Комментарий", "");
        DateField.attach(date, "Действует с");
        // Accounting.money only validates the amount here. The typed text is sent as entered,
        // together with the employee's id and title.
        v.button("Сохранить", () -> { try { Accounting.money(amount.getText().toString()); Accounting.date(date.getText().toString()); submit("settings354", new JSONObject().put("id", employee.getString("id")).put("operation", "salaryRate").put("amount", amount.getText().toString()).put("date", date.getText().toString()).put("note", note.getText().toString()).put("title", employee.optString("title"))); } catch (Exception error) { v.status.setText(error.getMessage()); } });
    }
}
