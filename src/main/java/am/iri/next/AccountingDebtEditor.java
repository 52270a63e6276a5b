package am.iri.next;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

final class AccountingDebtEditor {
    static void open(AccountingActivity215 activity, JSONObject entry, String scope, Runnable back) {
        JSONObject[] data = new JSONObject[1];
        String book = entry.optString("book", activity.book);
        String id = entry.optString("id");
        // Context is loaded in a background job. Its result is used in the completion callback.
        activity.job(app -> data[0] = new AccountingDebtCorrection(app.t).context(book, id, scope), () -> {
            JSONObject ready = data[0];
            JSONObject row = ready.optJSONObject("row");
            activity.frame("Изменить операцию");
            activity.formBack = back;
            LinearLayout form = activity.card();
            EditText amount = activity.field(form, "Сумма", Accounting.amount(row.optLong("amount")));
            EditText comment = activity.field(form, "Комментарий", row.optString("note"));
            String shared = ready.optString("scope");
            // Shared debts change only after the other side confirms, so the user is told the
            // balance stays the same until then.
            if (!shared.isEmpty()) {
                activity.note("Изменение суммы или удаление будет отправлено второй стороне на подтверждение. До подтверждения остаток не меняется.");
            }
            activity.button("Сохранить", () -> save(activity, book, id, shared, ready.optString("revision"), amount, comment, false, back));
            activity.button("Удалить операцию", () -> new AlertDialog.Builder(activity)
                    .setTitle("Удалить эту операцию?")
                    .setMessage("Будет пересчитан остаток. Остальные операции сохранятся.")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton(shared.isEmpty() ? "Удалить" : "На подтверждение",
                            (dialog, choice) -> save(activity, book, id, shared, ready.optString("revision"),
                                    amount, comment, true, back))
                    .show());
            activity.button("Отмена", back);
        });
    }

    static void save(AccountingActivity215 activity, String book, String id, String shared, String revision,
                     EditText amount, EditText comment, boolean remove, Runnable back) {
        activity.job(app -> {
            new AccountingDebtCorrection(app.t).change(book, id, shared, revision,
                    remove ? 1 : AccountingValues.money(amount.getText().toString()), comment.getText().toString(), remove);
            // A flush failure does not fail the save, because the change is already written before
            // this line.
            try { new AccountingShare(app.t).flush(); } catch (Exception ignored) {}
        }, back);
    }
}
