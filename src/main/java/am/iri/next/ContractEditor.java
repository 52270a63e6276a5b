/*
 * Builds and runs a dialog form that creates a document from a contract set: either an act of
 * completed works or a supplementary agreement. show loads the creation context and the work
 * catalog in a background task, then draws the dialog on the UI thread. Selecting a kind in the
 * spinner calls renderFields, which rebuilds the lower form and resets the row lists. save
 * validates the fields, builds a JSON payload and posts it to /create-document, either as a PDF
 * preview or to save to the group, and locks the form until the request ends.
 */
package am.iri.next;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContractEditor {

    /**
     * Unit labels for the unit spinner; the selected position indexes this array when an item is
     * built, and a catalog unit not listed here falls back to index 0.
     */
    static final String[] UNITS = {"м²", "м³", "пог. м", "м", "шт.", "т", "кг", "л", "час", "смена",
            "усл.", "компл."};

    final JSONObject set;
    final CabinetDocumentsActivity333 activity;
    /**
     * Starts empty and is replaced in show; it becomes null if the response has no works array,
     * which every loop over it checks.
     */
    JSONArray catalog = new JSONArray();
    /**
     * Null until show's task finishes; supplies the title, next act number, tariffs, contract date
     * and revision, so draw must not run earlier.
     */
    JSONObject context;
    AlertDialog dialog;
    LinearLayout form;
    Spinner kind;
    EditText number;
    EditText date;
    LinearLayout lines;

    /**
     * One Line per act row currently on screen; renderFields clears it, and removing a custom row
     * drops that row.
     */
    final ArrayList<Line> entries = new ArrayList<>();
    LinearLayout lineRows;
    LinearLayout changeRows;
    EditText remarks;
    CheckBox priceAgreement;
    /**
     * Each element holds the three fields of one supplement change, in the order clause, current
     * wording, new wording.
     */
    final ArrayList<EditText[]> changes = new ArrayList<>();
    EditText place;
    EditText attachment;
    /**
     * True while a create-document request is in flight; save returns early while it is set.
     */
    boolean submitting;
    /**
     * Sent with every payload; it is kept while the form content stays equal to last and replaced
     * when that content changes.
     */
    String request = UUID.randomUUID().toString();
    String last = "";

    ContractEditor(CabinetDocumentsActivity333 activity, JSONObject set) {
        this.activity = activity;
        this.set = set;
    }

    /**
     * Both API calls run inside the background task, and draw is posted to the UI thread only if
     * both succeed.
     */
    void show() { activity.task(() -> {
        context = activity.client.api("/create-context?set=" + set.optString("id"), null);
        catalog = activity.client.api("/work-catalog?profile=" + activity.profile, null).optJSONArray("works");
        activity.ui(this::draw);
    }); }

    /**
     * Creates a padded EditText, appends it to parent and returns it; decimal switches the input
     * type to decimal numbers.
     */
    EditText field(LinearLayout parent, String label, String value, boolean decimal) {
        EditText input = new EditText(activity);
        input.setHint(label);
        input.setText(value);
        input.setTextSize(15);
        if (decimal) input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
        parent.addView(input);
        return input;
    }

    void draw() {
        form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(16));
        kind = activity.spinner(form, "Документ",
                List.of("Акт выполненных работ", "Дополнительное соглашение"), 0);
        form.addView(activity.text(context.optString("title"), 14));
        // Prefilled from nextActNumber, which defaults to 1, and disabled; the kind listener
        // enables it only for the supplement.
        number = field(form, "Номер", String.valueOf(context.optInt("nextActNumber", 1)), false);
        number.setEnabled(false);
        // Locale.ROOT keeps today's date in the yyyy-MM-dd layout whatever the device locale.
        date = field(form, "Дата", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()), false);
        DateField.attach(date, "Дата");
        lines = new LinearLayout(activity);
        lines.setOrientation(LinearLayout.VERTICAL);
        form.addView(lines);
        kind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int i, long n) {
                // Position 0 is the act and position 1 is the supplement.
                number.setEnabled(i == 1);
                renderFields(i == 0);
            }

            public void onNothingSelected(AdapterView<?> p) {
            }
        });
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);
        dialog = new AlertDialog.Builder(activity).setTitle("Создать документ").setView(scroll)
                .setNegativeButton("Закрыть", null).create();
        dialog.show();
    }

    /**
     * Replaces everything below the date with the fields for the chosen kind. The old entries and
     * changes are cleared so that save never reads removed views. Each call creates fresh row
     * containers, which line and change then fill.
     */
    void renderFields(boolean act) {
        lines.removeAllViews();
        entries.clear();
        changes.clear();
        lineRows = new LinearLayout(activity);
        lineRows.setOrientation(LinearLayout.VERTICAL);
        changeRows = new LinearLayout(activity);
        changeRows.setOrientation(LinearLayout.VERTICAL);
        if (act) {
            JSONArray tariffs = context.optJSONArray("tariffs");
            lines.addView(activity.text("Работы из договора — выберите и укажите объём", 14));
            lines.addView(lineRows);
            // Every contract tariff gets its own row, left unchecked until the user selects it.
            for (int i = 0; tariffs != null && i < tariffs.length(); i++)
                line(tariffs.optJSONObject(i));
            lines.addView(activity.button("＋ Добавить новую работу", () -> line(null)));
            remarks = field(lines, "Замечания (если есть)", "", false);
            priceAgreement = new CheckBox(activity);
            priceAgreement.setText("Согласовать расценки этим актом");
            priceAgreement.setChecked(true);
            lines.addView(priceAgreement);
        } else {
            place = field(lines, "Место заключения", "", false);
            lines.addView(changeRows);
            // The supplement starts with one empty change block.
            change();
            lines.addView(activity.button("＋ Добавить изменение", this::change));
            attachment = field(lines, "Приложение (если нужно)", "", false);
        }
        lines.addView(activity.button("Посмотреть PDF", () -> save(false)));
        lines.addView(activity.button("Сохранить в группу", () -> save(true)));
    }

    void change() {
        LinearLayout block = new LinearLayout(activity);
        block.setOrientation(LinearLayout.VERTICAL);
        changeRows.addView(block);
        EditText[] refs = {field(block, "Пункт договора", "", false),
                field(block, "Действующая редакция", "", false),
                field(block, "Новая редакция", "", false)};
        changes.add(refs);
    }

    /**
     * Adds one act row. With a tariff, the row is a checkbox showing name, price and unit, and its
     * quantity field appears only when checked. With null, it is a free row with name, unit and
     * price fields and a remove button.
     */
    void line(JSONObject tariff) {
        Line row = new Line();
        row.tariff = tariff;
        LinearLayout block = new LinearLayout(activity);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setPadding(0, activity.dp(8), 0, activity.dp(8));
        lineRows.addView(block);
        View head;
        if (tariff == null) {
            AutoCompleteTextView input = new AutoCompleteTextView(activity);
            input.setHint("Наименование работы");
            input.setThreshold(1);
            ArrayList<String> names = new ArrayList<>();
            for (int i = 0; catalog != null && i < catalog.length(); i++)
                names.add(catalog.optJSONObject(i).optString("name"));
            input.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, names));
            block.addView(input);
            row.name = input;
            row.unit = activity.spinner(block, "Единица", Arrays.asList(UNITS), 0);
            // Picking a suggestion sets the unit to the catalog unit of the entry with that name;
            // an unknown unit gives indexOf −1, which Math.max turns into 0.
            input.setOnItemClickListener((p, v, pos, id) -> {
                for (int i = 0; catalog != null && i < catalog.length(); i++) {
                    JSONObject catalogItem = catalog.optJSONObject(i);
                    if (catalogItem.optString("name").equals(input.getText().toString()))
                        row.unit.setSelection(Math.max(0, Arrays.asList(UNITS).indexOf(catalogItem.optString("unit"))));
                }
            });
            row.price = field(block, "Цена за единицу", "", true);
            // The row is removed from entries as well, so save no longer sends it.
            head = activity.button("Удалить строку", () -> {
                entries.remove(row);
                lineRows.removeView(block);
            });
        } else {
            row.selected = new CheckBox(activity);
            row.selected.setText(tariff.optString("name") + "\n" + tariff.optString("price") + " ₽ / "
                    + tariff.optString("unit"));
            head = row.selected;
        }
        block.addView(head);
        row.quantity = field(block, "Объём", "", true);
        if (tariff != null) {
            row.quantity.setVisibility(View.GONE);
            row.selected.setOnCheckedChangeListener((b, checked) ->
                    row.quantity.setVisibility(checked ? View.VISIBLE : View.GONE));
        }
        row.total = activity.text("Сумма: 0 ₽", 13);
        block.addView(row.total);
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            // Recomputes the row sum on any change to quantity or price. Commas become dots and
            // the product is rounded half-up to two decimals, so quantity 2,5 at price 100 shows
            // 250.00. Any value that does not parse shows a dash.
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                try {
                    BigDecimal quantity = new BigDecimal(row.quantity.getText().toString().replace(',', '.'));
                    BigDecimal price = new BigDecimal(row.tariff == null
                            ? row.price.getText().toString().replace(',', '.')
                            : row.tariff.optString("price"));
                    row.total.setText("Сумма: " + quantity.multiply(price).setScale(2, RoundingMode.HALF_UP) + " ₽");
                } catch (Exception e) {
                    row.total.setText("Сумма: —");
                }
            }

            public void afterTextChanged(Editable s) {
            }
        };
        row.quantity.addTextChangedListener(watcher);
        // Tariff rows have no price field because their price comes from the tariff.
        if (row.price != null) row.price.addTextChangedListener(watcher);
        entries.add(row);
    }

    /**
     * Recursively sets enabled on the view and all its descendants.
     */
    void lock(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                lock(((ViewGroup) view).getChildAt(i), enabled);
    }

    /**
     * Returns the trimmed text. Otherwise it marks the field with an error, focuses it and throws
     * IllegalArgumentException, which save catches silently to stop. Decimal fields turn commas
     * into dots and must parse above zero: "1,5" yields "1.5", while "0,0" fails.
     */
    String required(EditText input, boolean decimal) {
        // For non-decimal fields, replacing '\0' with itself leaves the text unchanged.
        String value = input.getText().toString().trim().replace(decimal ? ',' : '\0', decimal ? '.' : '\0');
        boolean ok = !value.isEmpty();
        try {
            if (decimal) ok = new BigDecimal(value).signum() > 0;
        } catch (Exception ignored) {
            ok = false;
        }
        if (!ok) {
            input.setError(decimal ? "Укажите число больше нуля" : "Заполните поле");
            input.requestFocus();
            throw new IllegalArgumentException();
        }
        return value;
    }

    void save(boolean save) {
        // Repeated clicks do nothing while this form is submitting or while the activity reports
        // busy.
        if (submitting || activity.busy) return;
        boolean act = kind.getSelectedItemPosition() == 0;
        try {
            // The contract date is sent as contractDate, so without it nothing is submitted.
            if (context.optString("date").isEmpty()) {
                Toast.makeText(activity, "Укажите дату в исходном договоре", Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject payload = activity.obj("set", set.optString("id"),
                    "revision", context.optInt("revision"),
                    "kind", act ? "act" : "supplement",
                    "number", required(number, false),
                    "date", date.getText().toString(),
                    "contractDate", context.optString("date"),
                    "automaticBasis", true);
            if (act) {
                JSONArray items = new JSONArray();
                for (Line row : entries) {
                    if (row.tariff != null && !row.selected.isChecked()) continue;
                    JSONObject item = row.tariff == null
                            ? activity.obj("name", required(row.name, false), "unit", UNITS[row.unit.getSelectedItemPosition()],
                            "price", required(row.price, true))
                            : new JSONObject(row.tariff.toString()).put("tariff", row.tariff.optString("id"));
                    item.put("quantity", required(row.quantity, true));
                    items.put(item);
                }
                // An act with no checked tariff rows and no custom rows is not sent.
                if (items.length() == 0) {
                    Toast.makeText(activity, "Выберите хотя бы одну работу", Toast.LENGTH_LONG).show();
                    return;
                }
                payload.put("autoNumber", true).put("items", items).put("remarks", remarks.getText().toString())
                        .put("priceAgreement", priceAgreement.isChecked());
            } else {
                JSONArray rows = new JSONArray();
                for (EditText[] row : changes) {
                    rows.put(activity.obj("point", required(row[0], false), "previous", required(row[1], false),
                            "next", required(row[2], false)));
                }
                payload.put("changes", rows).put("place", place.getText().toString())
                        .put("attachment", attachment.getText().toString());
            }
            // The draft is compared before request and preview are added. Switching between
            // preview and save with unchanged fields therefore reuses the same request id, while
            // any edit gets a new one.
            String draft = payload.toString();
            if (!draft.equals(last)) {
                request = UUID.randomUUID().toString();
                last = draft;
            }
            payload.put("request", request).put("preview", !save);
            // These flags are set on the UI thread before the task starts, and the task's finally
            // block undoes them.
            submitting = true;
            lock(form, false);
            dialog.setCancelable(false);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            activity.task(() -> {
                try {
                    JSONObject result = activity.client.api("/create-document", payload);
                    if (save) {
                        // A saved document refreshes the activity's list and then closes the
                        // dialog; a preview opens the result and leaves the form open.
                        activity.fetch();
                        activity.ui(dialog::dismiss);
                    } else {
                        activity.openGenerated(result, null);
                    }
                } catch (Exception e) {
                    activity.ui(() -> new AlertDialog.Builder(activity).setTitle("Документ не сохранён")
                            .setMessage(e instanceof StageSession.AuthFailure && ((StageSession.AuthFailure) e).status == 409
                                    ? "Договор изменился. Закройте форму и откройте её заново."
                                    : "Не удалось выполнить действие. Данные формы сохранены; проверьте соединение и повторите.")
                            .setPositiveButton("Понятно", null).show());
                } finally {
                    activity.ui(() -> {
                        submitting = false;
                        lock(form, true);
                        // lock re-enabled every view, so the number field is disabled again unless
                        // the supplement is selected.
                        number.setEnabled(kind.getSelectedItemPosition() == 1);
                        dialog.setCancelable(true);
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    });
                }
            });
        } catch (IllegalArgumentException ignored) {
        } catch (Exception e) {
            Toast.makeText(activity, "Проверьте заполненные поля", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * View references for one act row. For a custom row, tariff and selected are null and name,
     * unit and price are set. For a tariff row, only selected is set besides quantity and total.
     */
    final class Line {
        JSONObject tariff;
        EditText name;
        Spinner unit;
        EditText price;
        EditText quantity;
        CheckBox selected;
        TextView total;
    }
}
