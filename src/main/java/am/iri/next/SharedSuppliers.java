/*
 * Shows the suppliers of one object's expenses, with each supplier's expenses and payments, and
 * offers forms to add supplier names, add payments and delete payments. Names are merged from
 * three sources: the object's expense rows, its supplierNames354 entries and its payments in
 * supplierPayments354 that are not marked deleted. Every write goes through the screen's submit
 * tagged with operation354, so it is sent with the snapshot's revision and followed by a refresh.
 * Back from the supplier list returns to the object's expense list.
 */
package am.iri.next;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.time.LocalDate;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class SharedSuppliers {
    final SharedBookScreen screen;
    final AccountingActivity215 activity;
    /**
     * object is the object's id, matched against each expense's project and each payment's or
     * name's object field.
     */
    final String object, title;

    SharedSuppliers(SharedBookScreen screen, String object, String title) {
        this.screen = screen; activity = screen.v; this.object = object; this.title = title;
    }

    JSONArray payments() {
        JSONArray array = screen.snapshot.optJSONArray("supplierPayments354");
        // A snapshot without the array behaves as having no payments.
        return array == null ? new JSONArray() : array;
    }

    boolean matches(JSONObject payment, String supplier) {
        // Payments must be non-null, belong to this object and supplier, and not be marked
        // deleted.
        return payment != null && object.equals(payment.optString("object")) && supplier.equals(payment.optString("supplier")) && !payment.optBoolean("deleted");
    }

    void home() {
        screen.frame("Поставщики", () -> screen.list("expense", object, title));
        // The TreeSet sorts the names and merges duplicates across the three sources.
        TreeSet<String> names = new TreeSet<>();
        // Expenses without a supplier add no name.
        for (JSONObject row : screen.rows) if (object.equals(row.optString("project")) && !row.optString("supplier").isEmpty()) names.add(row.optString("supplier"));
        JSONArray supplierNames = screen.snapshot.optJSONArray("supplierNames354");
        if (supplierNames != null) for (int index = 0; index < supplierNames.length(); index++) {
            JSONObject supplierName = supplierNames.optJSONObject(index);
            if (supplierName != null && object.equals(supplierName.optString("object"))) names.add(supplierName.optString("name"));
        }
        JSONArray payments = payments();
        for (int index = 0; index < payments.length(); index++) {
            JSONObject payment = payments.optJSONObject(index);
            if (payment != null && object.equals(payment.optString("object")) && !payment.optBoolean("deleted")) names.add(payment.optString("supplier"));
        }
        LinearLayout card = activity.card();
        for (String supplier : names) {
            int count = 0;
            // The count adds expenses and live payments. For example two expenses and one payment
            // show "Записей: 3".
            for (JSONObject row : screen.rows) if (object.equals(row.optString("project")) && supplier.equals(row.optString("supplier"))) count++;
            for (int index = 0; index < payments.length(); index++) if (matches(payments.optJSONObject(index), supplier)) count++;
            activity.row(card, supplier, "Записей: " + count, () -> detail(supplier));
        }
        if (names.isEmpty()) activity.row(card, "Поставщиков пока нет", "", null);
        if (screen.can("create")) activity.button("Добавить поставщика", this::add);
    }

    void add() {
        screen.frame("Новый поставщик", this::home);
        EditText name = activity.field(activity.card(), "Название", "");
        activity.button("Сохранить", () -> {try {
            Accounting.required(name.getText().toString());
            // The trimmed name is sent both as name and as title.
            screen.submit("create", new JSONObject().put("id", Accounting.id()).put("operation354", "supplierName").put("object", object).put("name", name.getText().toString().trim()).put("title", name.getText().toString().trim()));
        } catch (Exception e) {name.setError(e.getMessage()); name.requestFocus();}});
    }

    void detail(String supplier) {
        screen.frame(supplier, this::home);
        LinearLayout expenses = activity.card();
        int count = 0;
        for (JSONObject row : screen.rows) if (object.equals(row.optString("project")) && supplier.equals(row.optString("supplier"))) {
            count++;
            // Back from the expense detail returns to this supplier.
            activity.row(expenses, row.optString("title"), activity.money(row), () -> screen.detail(row, () -> detail(supplier)));
        }
        if (count == 0) activity.row(expenses, "Расходов пока нет", "", null);
        activity.note("Оплаты");
        LinearLayout payments = activity.card();
        JSONArray supplierPayments = payments();
        int paymentCount = 0;
        for (int index = 0; index < supplierPayments.length(); index++) {
            JSONObject payment = supplierPayments.optJSONObject(index);
            if (!matches(payment, supplier)) continue;
            paymentCount++;
            // Each payment row shows its money and date and opens that payment.
            activity.row(payments, activity.money(payment), payment.optString("date"), () -> paymentDetail(supplier, payment));
        }
        if (paymentCount == 0) activity.row(payments, "Оплат пока нет", "", null);
        if (screen.can("create")) activity.button("Добавить оплату", () -> createPayment(supplier));
    }

    void paymentDetail(String supplier, JSONObject payment) {
        screen.frame("Оплата: " + supplier, () -> detail(supplier));
        LinearLayout card = activity.card();
        activity.row(card, activity.money(payment), payment.optString("date"), null);
        if (!payment.optString("comment").isEmpty()) activity.row(card, "Комментарий", payment.optString("comment"), null);
        if (screen.can("delete")) activity.button("Удалить оплату", () -> new AlertDialog.Builder(activity).setTitle("Удалить оплату?").setNegativeButton("Отмена", null).setPositiveButton("Удалить", (dialog, choice) -> {try {
            // The delete operation carries the full payment object.
            screen.submit("delete", new JSONObject().put("id", payment.getString("id")).put("operation354", "supplierPayment").put("payment", payment).put("title", supplier));
        } catch (Exception e) {activity.status.setText(e.getMessage());}}).show());
    }

    void createPayment(String supplier) {
        screen.frame("Оплата поставщику", () -> detail(supplier));
        LinearLayout card = activity.card();
        // Accounting.money parses the amount into a long, and the currency is always RUB.
        EditText money = activity.field(card, "Сумма, ₽", "");
        EditText date = activity.field(card, "Дата", LocalDate.now().toString());
        EditText comment = activity.field(card, "Комментарий", "");
        DateField.attach(date, "Дата");
        // Generated once per form, so repeated saves submit the same payment id.
        String identifier = Accounting.id();
        activity.button("Сохранить", () -> {try {
            long amount = Accounting.money(money.getText().toString()); Accounting.date(date.getText().toString());
            // created records the save time in epoch milliseconds.
            JSONObject payment = new JSONObject().put("id", identifier).put("object", object).put("supplier", supplier).put("amount", amount).put("currency", "RUB").put("date", date.getText().toString()).put("comment", comment.getText().toString()).put("created", System.currentTimeMillis());
            screen.submit("create", new JSONObject().put("id", identifier).put("operation354", "supplierPayment").put("payment", payment).put("title", supplier));
        } catch (Exception e) {activity.status.setText(e.getMessage());}});
    }
}
