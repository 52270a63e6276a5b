/*
 * Turns a shared debt's snapshot into two lists, debts and operations, and draws the debt screen
 * from them. Archived records are reshaped into the same JSON form as projected entries, with
 * amounts in minor units. Only the operations change a debt's remaining amount, and those amounts
 * are summed per currency into a balance seen from the current user's side. The screen shows
 * pending proposals that the other party can approve or reject, the dated history and a form that
 * proposes a new payment or addition. Each server action runs through activity.job and then
 * reloads the shared screen.
 */
package am.iri.next;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountingSharedDebt {
    final AccountingActivity215 activity;
    final String id;
    final JSONObject shared;
    final JSONObject snapshot;
    /**
     * True when the current user is the sharer; this flips the sign of every balance and the
     * wording of repayments.
     */
    final boolean owner;
    /**
     * Debt records, both converted archive debts and projected entries whose kind is debt; the
     * editor relies on this order for its fallback choice.
     */
    final ArrayList<JSONObject> debts = new ArrayList<>();
    /**
     * Every non-debt entry, plus archived payments and adjustments rewritten into the projected
     * form.
     */
    final ArrayList<JSONObject> operations = new ArrayList<>();

    AccountingSharedDebt(AccountingActivity215 activity, String id, JSONObject shared, JSONObject snapshot) throws Exception {
        this.activity = activity;
        this.id = id;
        this.shared = shared;
        this.snapshot = snapshot;
        // Both archive and entries are required, so getJSONObject and getJSONArray throw if either
        // is missing, while the archive's inner arrays are optional.
        owner = activity.owner217.equals(shared.optString("owner"));
        JSONObject archive = snapshot.getJSONObject("archive");
        JSONArray archivedDebts = archive.optJSONArray("debts");
        if (archivedDebts != null) for (int index = 0; index < archivedDebts.length(); index++) {
            JSONObject source = archivedDebts.getJSONObject(index);
            // The archive key iriId becomes the debt id, so projected operations and remapped
            // archive items can match it. movePointRight(2) with longValueExact turns "12.34" into
            // 1234 and throws for "12.345" or for an empty amount.
            debts.add(new JSONObject()
                    .put("id", source.getString("iriId"))
                    .put("kind", "debt")
                    .put("title", source.optString("person_name"))
                    .put("date", source.optString("debt_date"))
                    .put("note", source.optString("comment"))
                    .put("amount", new BigDecimal(source.optString("amount")).movePointRight(2).longValueExact())
                    .put("currency", source.optString("currency", "RUB"))
                    .put("direction", source.optString("direction")));
        }
        // Entries are split only by kind, so anything not marked debt is treated as an operation.
        JSONArray projected = snapshot.getJSONArray("entries");
        for (int index = 0; index < projected.length(); index++) {
            JSONObject entry = projected.getJSONObject(index);
            (entry.optString("kind").equals("debt") ? debts : operations).add(entry);
        }
        // Платежи и корректировки из архива добавляются как операции;
        // ссылка debt_id переводится на iriId архивного долга.
        for (String type : new String[]{"debt_payments", "debt_adjustments"}) {
            JSONArray source = archive.optJSONArray(type);
            if (source == null) continue;
            for (int index = 0; index < source.length(); index++) {
                JSONObject item = source.getJSONObject(index);
                // If no archived debt has this id, target stays the raw debt_id and the operation
                // matches no debt in remaining.
                String target = item.optString("debt_id");
                if (archivedDebts != null) for (int debt = 0; debt < archivedDebts.length(); debt++)
                    if (target.equals(archivedDebts.getJSONObject(debt).optString("id"))) {
                        target = archivedDebts.getJSONObject(debt).optString("iriId");
                        break;
                    }
                // Falls back to the archive's own id when iriId is absent.
                operations.add(new JSONObject().put("id", item.optString("iriId", item.optString("id")))
                        .put("kind", type.equals("debt_payments") ? "payment" : "legacy_adjustment")
                        .put("debt", target)
                        .put("date", item.optString("payment_date", item.optString("adjustment_date")))
                        .put("amount", new BigDecimal(item.optString("amount")).movePointRight(2).longValueExact())
                        .put("currency", item.optString("currency", "RUB"))
                        .put("archived", !item.isNull("archived_at") && !item.optString("archived_at").isEmpty())
                        .put("title", item.optString("comment")));
            }
        }
    }

    /**
     * Starts from the debt's principal, subtracts payments and adds debt_addition amounts; legacy
     * adjustments and archived items are left out. For example, 10000 with a payment of 3000 and
     * an addition of 500 gives 7500. The exact math throws ArithmeticException on overflow.
     */
    long remaining(JSONObject debt) {
        long amount = debt.optLong("amount");
        for (JSONObject operation : operations) if (debt.optString("id").equals(operation.optString("debt"))
                && !operation.optBoolean("archived")) {
            if (operation.optString("kind").equals("payment"))
                amount = Math.subtractExact(amount, operation.optLong("appliedAmount", operation.optLong("amount")));
            else if (operation.optString("kind").equals("debt_addition"))
                amount = Math.addExact(amount, operation.optLong("amount"));
        }
        return amount;
    }

    /**
     * Returns one line per currency, sorted alphabetically by the TreeMap, or an empty string when
     * there are no debts.
     */
    String balance() {
        java.util.TreeMap<String, Long> totals = new java.util.TreeMap<>();
        for (JSONObject debt : debts) {
            // The sign is +1 for owed_to_us and -1 otherwise, then flipped for a non-owner. A
            // remaining 7500 owed_to_us reads +7500 ("Нам должны") for the owner and -7500 ("Мы
            // должны") for the other party.
            long value = remaining(debt) * (debt.optString("direction").equals("owed_to_us") ? 1 : -1) * (owner ? 1 : -1);
            String currency = debt.optString("currency", "RUB");
            totals.put(currency, Math.addExact(totals.getOrDefault(currency, 0L), value));
        }
        ArrayList<String> parts = new ArrayList<>();
        for (Map.Entry<String, Long> total : totals.entrySet())
            parts.add(total.getValue() == 0 ? "Расчёты закрыты"
                    : (total.getValue() > 0 ? "Нам должны: " : "Мы должны: ")
                    + CabinetStyle.money(Math.abs(total.getValue()), total.getKey()));
        return String.join("\n", parts);
    }

    void show() {
        activity.frame(shared.optString("title", "Долг"));
        activity.note("Подтверждённый остаток");
        activity.row(activity.card(), balance(), "", null);
        for (int index = 0; index < activity.extra.length(); index++) {
            JSONObject event = activity.extra.optJSONObject(index);
            // Shows proposals that are pending, or corrections in conflict, and only those from
            // the shared record's current epoch.
            if (event == null
                    || (!event.optString("status").equals("pending")
                    && !(event.optBoolean("correction")
                    && event.optString("status").equals("conflict")))
                    || event.optLong("epoch") != shared.optLong("epoch")) continue;
            boolean own = activity.owner217.equals(event.optString("author"));
            LinearLayout card = activity.card();
            // Proposals from the other party get a tinted card so the user sees that a decision is
            // needed.
            if (!own) card.setBackground(CabinetStyle.shape(activity,
                    CabinetStyle.dark(activity) ? 0xff39292d : 0xfffff1f1, 24));
            TextView badge = activity.text(own ? "Ожидает подтверждения второй стороны"
                    : "Нужно ваше подтверждение", 16);
            badge.setTextColor(own ? activity.sub : 0xffc73644);
            card.addView(badge);
            activity.row(card, event.optString("op").equals("debtCorrection260")
                    ? (event.optBoolean("remove") ? "Удаление операции" : "Изменение суммы")
                    : event.optString("kind").equals("payment") ? "Возврат долга" : "Дополнительный долг",
                    (event.optBoolean("correction") ? "Было: " + CabinetStyle.money(event.optLong("oldAmount"), event.optString("currency", "RUB")) + "\nСтало: " : "")
                    + CabinetStyle.money(event.optLong("amount"), event.optString("currency", "RUB"))
                    + " · " + event.optString("date") + "\n" + event.optString("text")
                    + "\nВ остаток пока не включено", null);
            if (event.optString("status").equals("conflict"))
                activity.row(card, "Записи изменились", "Откройте операцию и повторите изменение.", null);
            // Buttons appear only on the other party's pending proposals; a conflict or one's own
            // proposal is shown for information only.
            if (own || !event.optString("status").equals("pending")) continue;
            LinearLayout choices = new LinearLayout(activity);
            choices.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(12));
            for (boolean approve : new boolean[]{true, false}) {
                Button button = new Button(activity);
                button.setText(approve ? "Подтвердить" : "Отклонить"); button.setAllCaps(false);
                button.setTextColor(approve ? 0xffffffff : 0xffc73644);
                button.setBackground(CabinetStyle.shape(activity, approve ? AppAppearance.accent(activity)
                        : CabinetStyle.surface(activity), 14));
                LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0, activity.dp(44), 1);
                parameters.setMargins(0, 0, activity.dp(8), 0); choices.addView(button, parameters);
                // Taps are ignored while activity.busy is set, which stops a second decision from
                // starting during a running job.
                button.setOnClickListener(ignored -> { if (!activity.busy) decide(event, approve); });
            }
            card.addView(choices);
        }
        activity.note("История расчётов");
        ArrayList<JSONObject> history = new ArrayList<>(debts); history.addAll(operations);
        // Dates are compared as strings, newest first, which orders ISO yyyy-MM-dd dates
        // correctly.
        history.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        LinearLayout historyCard = activity.card();
        for (JSONObject item : history) {
            if (item.has("originDebt")) continue; // записи с originDebt в историю не выводятся
            activity.row(historyCard, historyTitle(item), activity.money(item)
                            + "\n" + item.optString("date") + "\n"
                            + item.optString("note", item.optString("title")),
                    (item.optString("kind").equals("payment") || item.optString("kind").equals("debt_addition")) && item.has("book") && item.optString("author", shared.optString("owner")).equals(activity.owner217)
                            ? () -> AccountingDebtEditor.open(activity, item, id, () ->
                            new AccountingSharedScreen(activity).scope(id)) : null);
        }
        CabinetStyle.headerAction(activity.root, "⚙", "Настройки долга", () -> new AlertDialog.Builder(activity)
                .setItems(owner ? new String[]{"Скачать выписку Excel", "Доступ"}
                        : new String[]{"Скачать выписку Excel"}, (dialog, which) -> {
                    // Index 1 exists only in the owner's menu, so a non-owner can only export.
                    if (which == 0) activity.excel(shared.optString("title"), history);
                    else new AccountingAccess(activity, "debt", shared.optString("target"),
                            shared.optString("title")).load();
                }).show());
        // The add button is shown to the owner or to a user whose role in roles is edit.
        if (!owner && (shared.optJSONObject("roles") == null
                || !shared.optJSONObject("roles").optString(activity.owner217).equals("edit"))) return;
        CabinetStyle.floating(activity.root, "＋", "Добавить операцию", this::editor);
    }

    String historyTitle(JSONObject item) {
        String kind = item.optString("kind");
        if (kind.equals("debt")) return "Долг";
        if (kind.equals("legacy_adjustment")) return "Изменение из архива · уже учтено";
        if (kind.equals("payment")) {
            if (item.optBoolean("archived")) return "Архивный платёж · не меняет остаток";
            for (JSONObject debt : debts) if (debt.optString("id").equals(item.optString("debt"))) {
                boolean owedToUs = debt.optString("direction").equals("owed_to_us");
                // A repayment on an owed_to_us debt reads "Нам вернули" for the owner and "Мы
                // вернули" for the other party, and the other way round for an owed-by-us debt.
                return owedToUs == owner ? "Нам вернули" : "Мы вернули";
            }
            // Used when the payment's debt id matches no loaded debt.
            return "Возврат долга";
        }
        return "Добавление долга";
    }

    void decide(JSONObject event, boolean approve) {
        activity.job(client -> {
            new AccountingOwner(client.t)
                    .decision(id, event.getString("event"), approve);
            // A failed flush is ignored, so the decision stands and the screen still reloads.
            try { new AccountingShare(client.t).flush(); } catch (Exception ignored) { }
        }, () -> new AccountingSharedScreen(activity).scope(id));
    }

    void editor() {
        activity.frame("Новая операция"); activity.formBack = this::show;
        LinearLayout card = activity.card();
        ArrayList<JSONObject> pickable = new ArrayList<>();
        // Only debts with a positive remaining amount are offered; if all are settled the first
        // debt is still offered, so additions stay possible.
        for (JSONObject debt : debts) if (remaining(debt) > 0) pickable.add(debt);
        if (pickable.isEmpty() && !debts.isEmpty()) pickable.add(debts.get(0));
        // With no debts at all the empty form frame stays up with just this note.
        if (pickable.isEmpty()) { activity.note("Долг недоступен"); return; }
        String[] names = new String[pickable.size()];
        for (int index = 0; index < names.length; index++) {
            JSONObject item = pickable.get(index);
            names[index] = (item.has("originDebt") ? "Встречный" : "Первоначальный")
                    + " · " + item.optString("date") + " · " + activity.money(item);
        }
        Spinner debt = new AccountingScreens(activity).spinner(card, "Долг", names, 0);
        // The selector row is hidden when there is only one choice; index 0 is then always used.
        if (pickable.size() == 1) ((View) debt.getParent()).setVisibility(View.GONE);
        Spinner kind = new AccountingScreens(activity).spinner(card, "Операция",
                new String[]{"Возврат долга", "Добавить долг"}, 0);
        EditText amount = activity.field(card, "Сумма", "");
        EditText currency = activity.field(card, "Валюта", pickable.get(0).optString("currency", "RUB"));
        // The currency always follows the chosen debt and is shown only; the proposal takes the
        // currency from the debt record, not from this field.
        currency.setEnabled(false);
        debt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                currency.setText(pickable.get(position).optString("currency", "RUB"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        EditText note = activity.field(card, "Примечание", "");
        activity.note("Вторая сторона увидит запись и подтвердит её. До этого остаток не меняется.");
        // Created once per form, so every send from this form uses the same event id.
        String event = Accounting.id();
        CabinetStyle.headerAction(activity.root, "Отправить", "Отправить на подтверждение", () -> activity.job(client -> {
            JSONObject base = pickable.get(debt.getSelectedItemPosition());
            String operation = kind.getSelectedItemPosition() == 0 ? "payment" : "debt_addition";
            String value = note.getText().toString().trim();
            // An empty note is replaced by the operation's default label.
            if (value.isEmpty()) value = operation.equals("payment") ? "Возврат долга" : "Дополнительный долг";
            new AccountingOwner(client.t).propose(id, event, operation,
                    AccountingValues.money(amount.getText().toString()), base.getString("currency"), value,
                    LocalDate.now().toString(), "", "", base.getString("id"));
            try { new AccountingShare(client.t).flush(); } catch (Exception ignored) { }
        }, () -> new AccountingSharedScreen(activity).scope(id)));
        activity.button("Отмена", this::show);
    }
}
