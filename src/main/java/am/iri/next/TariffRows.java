/*
 * Edits a list of priced work items as rows of views and keeps a plain text field in step with
 * them, one line per row in the form "number | name | unit | price". The constructor parses lines
 * already in the field into rows, adds a button for new rows and, when a category is given, loads
 * a work catalog in the background for name suggestions. Every text edit, unit choice or deletion
 * calls sync, which rewrites the whole field from the rows in their current order.
 */
package am.iri.next;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

final class TariffRows {
    static final String[] UNITS = {"м²", "м³", "пог. м", "м", "шт", "т", "кг", "л", "час", "смена", "усл.", "компл."};
    final Activity activity;
    final LinearLayout rows;
    final EditText value;
    final ArrayList<Row> entries = new ArrayList<>();
    /**
     * Work catalog entries with "name" and "unit"; it stays empty until the background load
     * succeeds, and then rows offer no suggestions.
     */
    JSONArray catalog = new JSONArray();

    static final class Row {
        LinearLayout box;
        AutoCompleteTextView name;
        EditText price;
        Spinner unit;
    }

    /**
     * Builds the editor inside view without returning it; the listeners it registers keep the
     * instance reachable.
     */
    static void attach(Activity activity, LinearLayout view,
                       EditText initialValue, String category) {
        new TariffRows(activity, view, initialValue, category);
    }

    TariffRows(Activity activity, LinearLayout view,
                  EditText initialValue, String category) {
        this.activity = activity;
        value = initialValue;
        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        view.addView(rows);
        // The split runs once before the loop, so the sync that each add triggers can rewrite the
        // field without disturbing the parse. The leading number is only checked here, and sync
        // renumbers it.
        for (var line : initialValue.getText().toString().split("\n")) {
            // The -1 limit keeps trailing empty parts, so "2 | Кладка | м³ | " still yields four
            // parts and a row with an empty price.
            var parts = line.split("\\|", -1);
            if (parts.length == 4 && parts[0].trim().matches("[0-9]+")) {
                add(parts[1].trim(), parts[2].trim(), parts[3].trim());
            }
        }
        var add = new Button(activity);
        add.setText("\uff0b Добавить работу");
        view.addView(add);
        add.setOnClickListener(v -> add("", "м²", ""));
        if (category.isEmpty()) return;
        new Thread(() -> {
            try {
                var response = new CabinetDocuments(activity)
                        .api("/work-catalog?profile=" + category, null);
                var works = response.getJSONArray("works");
                // The catalog and the adapters are replaced on the UI thread after checking that
                // the screen still exists, so rows added before the response also get suggestions.
                activity.runOnUiThread(() -> {
                    if (activity.isDestroyed()) return;
                    catalog = works;
                    for (var row : entries) suggestions(row);
                });
            } catch (Exception ignored) {
                // Manual entry remains available.
            }
        }).start();
    }

    void suggestions(Row row) {
        var names = new ArrayList<String>();
        for (var i = 0; i < catalog.length(); i++) {
            names.add(catalog.optJSONObject(i).optString("name"));
        }
        row.name.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_dropdown_item_1line, names));
    }

    /**
     * Builds one row of name field, unit spinner, price field and delete button, and wires each
     * change to sync. The final sync writes the new line into the field at once.
     */
    void add(String name, String unit, String price) {
        var row = new Row();
        entries.add(row);
        row.box = new LinearLayout(activity);
        row.box.setOrientation(LinearLayout.VERTICAL);
        rows.addView(row.box);

        row.name = new AutoCompleteTextView(activity);
        row.name.setText(name);
        row.name.setHint("Наименование работы");
        row.name.setThreshold(1);
        row.box.addView(row.name);

        var details = new LinearLayout(activity);
        row.box.addView(details);
        row.unit = new Spinner(activity);
        var units = new ArrayList<String>(Arrays.asList(UNITS));
        // Each row has its own copy of the list, so appending a unit that is not listed affects
        // only this row and ensures that indexOf below finds it.
        if (!units.contains(unit)) units.add(unit);
        row.unit.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, units));
        row.unit.setSelection(units.indexOf(unit));
        details.addView(row.unit, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.price = new EditText(activity);
        row.price.setHint("Цена, \u20bd");
        row.price.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        row.price.setText(price);
        details.addView(row.price, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        var delete = new Button(activity);
        delete.setText("\u2212");
        delete.setContentDescription("Удалить работу");
        details.addView(delete, new LinearLayout.LayoutParams(
                CabinetStyle.dp(activity, 48),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        delete.setOnClickListener(v -> {
            entries.remove(row);
            rows.removeView(row.box);
            sync();
        });

        var watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) { }
            public void onTextChanged(CharSequence s, int a, int c, int d) { sync(); }
            public void afterTextChanged(Editable s) { }
        };
        row.name.addTextChangedListener(watcher);
        row.price.addTextChangedListener(watcher);
        row.unit.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> p,
                            View v, int index, long id) { sync(); }
                    public void onNothingSelected(AdapterView<?> p) { }
                });
        // Choosing a suggestion finds the first catalog entry with exactly that name and selects
        // its unit if this row's list contains it; otherwise the unit is left unchanged.
        row.name.setOnItemClickListener((p, v, index, id) -> {
            for (var i = 0; i < catalog.length(); i++) {
                var work = catalog.optJSONObject(i);
                if (!work.optString("name").equals(row.name.getText().toString())) continue;
                var selected = units.indexOf(work.optString("unit"));
                if (selected >= 0) row.unit.setSelection(selected);
                break;
            }
        });
        suggestions(row);
        sync();
    }

    void sync() {
        var lines = new ArrayList<String>();
        for (var row : entries) {
            // Skips a row that is still being built, because add puts it into entries before its
            // views are set.
            if (row.name == null || row.price == null || row.unit == null) continue;
            // Pipes and newlines in the name become spaces, so each row stays one four-part line
            // that the constructor can parse back. For example, a second row "Окна|двери" with
            // unit "шт" and price " 900 " gives "2 | Окна двери | шт | 900".
            lines.add((lines.size() + 1) + " | "
                    + row.name.getText().toString().replace('|', ' ').replace('\n', ' ')
                    + " | " + row.unit.getSelectedItem()
                    + " | " + row.price.getText().toString().trim());
        }
        value.setText(String.join("\n", lines));
    }
}
