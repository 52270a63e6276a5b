/*
 * Two settings forms for a shared book, renaming it and editing an employee's phone and email.
 * Both send settings354 operations through the owning screen's submit. Each form reads its current
 * values from the screen's state or snapshot, and back returns home.
 */
package am.iri.next;

import android.util.Patterns;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

final class SharedBookSettings {
    final SharedBookScreen screen;
    final AccountingActivity215 activity;
    SharedBookSettings(SharedBookScreen screen) {this.screen = screen; activity = screen.v;}

    void rename() {
        screen.frame("Название учёта", screen::home);
        EditText title = activity.field(activity.card(), "Название", screen.state.optString("title"));
        activity.button("Сохранить", () -> {try {
            Accounting.required(title.getText().toString());
            // The book's scope is used as the id, and the title is sent trimmed.
            screen.submit("settings354", new JSONObject().put("id", screen.scope).put("operation", "rename").put("title", title.getText().toString().trim()));
        } catch (Exception e) {activity.status.setText(e.getMessage());}});
    }

    void contact(JSONObject employee) {
        screen.frame("Контакт сотрудника", screen::home);
        JSONObject contacts = screen.snapshot.optJSONObject("contacts354");
        // A contacts354 entry takes precedence over the fields on the employee row, as it does on
        // the detail screen.
        JSONObject contact = contacts == null ? null : contacts.optJSONObject(employee.optString("id"));
        LinearLayout card = activity.card();
        EditText phone = activity.field(card, "Телефон", contact == null ? employee.optString("phone") : contact.optString("phone"));
        EditText email = activity.field(card, "Почта", contact == null ? employee.optString("email") : contact.optString("email"));
        activity.button("Сохранить", () -> {try {
            String phoneValue = phone.getText().toString().trim(), emailValue = email.getText().toString().trim();
            FormErrors errors = new FormErrors();
            if (phoneValue.length() > 80) errors.require(phone, false, "Слишком длинный номер");
            // An empty email passes. A non-empty one must match the platform email pattern and be
            // at most 254 characters. A phone may be at most 80 characters.
            if (emailValue.length() > 254 || !emailValue.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(emailValue).matches()) errors.require(email, false, "Проверьте почту");
            // Nothing is submitted while any field error is shown.
            if (errors.show()) return;
            // The linked contact id comes from the contacts354 entry when one exists, and from the
            // employee's contactID otherwise.
            screen.submit("settings354", new JSONObject().put("id", employee.getString("id")).put("operation", "employeeContact").put("phone", phoneValue).put("email", emailValue).put("contact", contact == null ? employee.optString("contactID") : contact.optString("contact")).put("title", employee.optString("title")));
        } catch (Exception e) {activity.status.setText(e.getMessage());}});
    }
}
