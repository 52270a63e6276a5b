/*
 * Shows a dialog for choosing people to add as members, then passes each chosen id to a Commit
 * callback. The contact list comes from peers loaded in the background and from results of the
 * Find button, all merged into one map. Typing in the search field only re-filters that map
 * locally. The users map, the selected set and the adding flag are read and changed only on the UI
 * thread. Peer loading, searches and commits all run on one single-thread worker, so they happen
 * one at a time in the order they were submitted.
 */
package am.iri.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class MemberPicker {
    /**
     * Called on the worker thread once per selected id, in selection order; a thrown exception
     * stops the remaining adds.
     */
    interface Commit {
        void add(String deviceId) throws Exception;
    }

    /**
     * Ids in existing are hidden from the list, and ids added successfully are put into it. When
     * multi is false, checking one row unchecks all the others.
     */
    static void show(Activity activity, Set<String> existing, boolean multi, Commit commit) {
        // Picker for adding members
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // Keyed by id, so a later search result with the same id replaces the earlier object;
        // render re-sorts, so insertion order does not matter.
        Map<String, JSONObject> users = new LinkedHashMap<>();
        // Lives outside render, so selections survive filtering and re-renders; the set's order is
        // the order ids are committed.
        Set<String> selected = new LinkedHashSet<>();
        // One-element array so lambdas can change it; it stays true while a commit is running and
        // keeps the positive button disabled.
        boolean[] adding = new boolean[1];
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, 8, 0, 12);
        root.setBackgroundColor(DirectoryStyle.dark(activity) ? 0xFF101D18 : 0xFFFFFFFF);
        EditText search = new EditText(activity);
        search.setSingleLine();
        search.setHint("Имя, @ник, номер или почта");
        DirectoryStyle.search(search);
        root.addView(search);
        TextView statusText = new TextView(activity);
        root.addView(statusText);
        Button find = new Button(activity);
        find.setText("Найти пользователя");
        root.addView(find);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        FrameLayout listFrame = new FrameLayout(activity);
        listFrame.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout index = new LinearLayout(activity); index.setOrientation(LinearLayout.VERTICAL); index.setGravity(android.view.Gravity.CENTER);
        // A 24dp letter index sits over the right edge of the scroll area; the list gets the same
        // right padding so rows are not covered by it.
        FrameLayout.LayoutParams indexParams = new FrameLayout.LayoutParams(Math.round(24 * activity.getResources().getDisplayMetrics().density), -1, android.view.Gravity.RIGHT); listFrame.addView(index, indexParams);
        root.addView(listFrame, new LinearLayout.LayoutParams(-1, 0, 1));
        list.setPadding(0, 0, Math.round(24 * activity.getResources().getDisplayMetrics().density), 0);
        // The positive listener is null here and set in the show listener, so a click does not
        // dismiss the dialog before the add finishes.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Добавить участников").setView(root).setNegativeButton("Отмена", null).setPositiveButton("Добавить", null).create();
        // A holder so that lambdas defined before and after this point can all call the same
        // render routine.
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            // Render uses the dialog's buttons, so calls made before show or after dismiss do
            // nothing.
            if (!dialog.isShowing()) {
                return;
            }
            list.removeAllViews(); index.removeAllViews();
            Map<String, View> anchors = new LinkedHashMap<>();
            // The query is trimmed and lowercased; an empty query shows every eligible user.
            String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            ArrayList<JSONObject> sorted = new ArrayList<>(users.values());
            Collator collator = Collator.getInstance(new Locale("ru"));
            // Sorted by Russian collation of the name, using the same default as the row label, so
            // the letter sections appear in that order.
            sorted.sort((a, b) -> collator.compare(a.optString("name", "Участник"), b.optString("name", "Участник")));
            String lastLetter = "";
            for (JSONObject user : sorted) {
                String id = user.optString("id");
                // Skips current members and entries flagged as group or notes.
                if (existing.contains(id) || user.optBoolean("group") || user.optBoolean("notes")) {
                    continue;
                }
                String name = user.optString("name", "Участник");
                // The contact line shows the email and falls back to the phone.
                String contact = user.optString("email", user.optString("phone"));
                // The query is matched as a substring of name, contact, phone and username joined
                // together; for example, "ann" matches a user named "Anna" or with username
                // "annie".
                if (!query.isEmpty() && !((name + " " + contact + " " + user.optString("phone") + " " + user.optString("username")).toLowerCase(Locale.ROOT).contains(query))) {
                    continue;
                }
                // Takes the first code point, not the first char, so a surrogate-pair character
                // stays whole; "мария" gives "М", an empty name gives "#", and a leading digit is
                // also grouped under "#".
                String letter = name.isEmpty() ? "#" : name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
                if (Character.isDigit(letter.codePointAt(0))) {
                    letter = "#";
                }
                // Because the list is sorted, a section header is added only when the letter
                // changes. The first view that section appends is stored as that letter's scroll
                // target.
                if (!letter.equals(lastLetter)) {
                    int before = list.getChildCount();
                    DirectoryStyle.section(list, letter);
                    anchors.put(letter, list.getChildAt(before));
                    lastLetter = letter;
                }
                CheckBox checkBox = new CheckBox(activity);
                checkBox.setButtonDrawable(new SelectionCircleDrawable(activity));
                checkBox.setText("");
                checkBox.setButtonTintList(ColorStateList.valueOf(AppAppearance.accent(activity)));
                // Restores the checked state from selected when the list is rebuilt.
                checkBox.setChecked(selected.contains(id));
                checkBox.setPadding(4, 4, 4, 4);
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        // Single-choice mode clears the set, then unchecks the last child of every
                        // row if it is another CheckBox. This relies on person placing the
                        // checkbox last in each row.
                        if (!multi) {
                            selected.clear();
                            for (int rowIndex = 0; rowIndex < list.getChildCount(); rowIndex++) {
                                View rowView = list.getChildAt(rowIndex);
                                if (rowView instanceof LinearLayout) {
                                    LinearLayout row = (LinearLayout) rowView;
                                    View candidate = row.getChildAt(row.getChildCount() - 1);
                                    if (candidate != buttonView && candidate instanceof CheckBox) {
                                        ((CheckBox) candidate).setChecked(false);
                                    }
                                }
                            }
                        }
                        selected.add(id);
                    } else {
                        selected.remove(id);
                    }
                    // The button is enabled only when nothing is being added and the set is
                    // non-empty; with three chosen, the label reads "Добавить · 3".
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!adding[0] && !selected.isEmpty());
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Добавить" + (selected.isEmpty() ? "" : " · " + selected.size()));
                });
                // Tapping the row toggles the checkbox, which goes through the same listener as a
                // direct tap.
                View row = DirectoryStyle.person(activity, name, contact, user.optString("avatar"), null, checkBox, () -> checkBox.setChecked(!checkBox.isChecked()));
                list.addView(row);
            }
            for (Map.Entry<String, View> anchor : anchors.entrySet()) {
                // One index entry per section, each with equal layout weight, so the entries share
                // the strip's height evenly.
                TextView entryView = new TextView(activity); entryView.setText(anchor.getKey()); entryView.setTextSize(10); entryView.setGravity(android.view.Gravity.CENTER); entryView.setTextColor(AppAppearance.accent(activity)); index.addView(entryView, new LinearLayout.LayoutParams(-1, 0, 1));
            }
            index.setOnTouchListener((indexView, motionEvent) -> {
                if (anchors.isEmpty()) {
                    return false;
                }
                // Maps the touch height to a section and clamps it to a valid index. For example,
                // on a 600px strip with 4 sections, y=450 gives 450/600*4 = 3, the last section.
                // The max(1, …) guards against a zero height.
                int targetIndex = Math.max(0, Math.min(anchors.size() - 1, (int) (motionEvent.getY() / Math.max(1, index.getHeight()) * anchors.size())));
                ArrayList<View> values = new ArrayList<>(anchors.values());
                // The anchor is a direct child of the scrolled list, so its top is its offset
                // inside the scroll content.
                scroll.scrollTo(0, values.get(targetIndex).getTop());
                return true;
            });
            // Refreshes the button after a rebuild, for example after a failed add has removed
            // some ids from the selection.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!adding[0] && !selected.isEmpty());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Добавить" + (selected.isEmpty() ? "" : " · " + selected.size()));
        };
        dialog.setOnShowListener(created -> {
            // Full width and 82% of screen height; a 2000px screen gives a 1640px dialog.
            dialog.getWindow().setLayout(-1, (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.82));
            render[0].run();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(positive -> {
                // Copies the ids and their user objects on the UI thread, so the worker never
                // reads the shared collections.
                final ArrayList<String> toAdd = new ArrayList<>(selected);
                final Map<String, JSONObject> toAddUsers = new LinkedHashMap<>();
                for (String id : toAdd) {
                    toAddUsers.put(id, users.get(id));
                }
                // Disables both buttons until the worker reports back.
                adding[0] = true;
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                find.setEnabled(false);
                statusText.setText("Добавляем…");
                // Adds ids one by one: a short-lived transport remembers the contact and is closed
                // before commit.add runs. The first exception stops the loop, so added holds only
                // the ids that succeeded before it.
                worker.execute(() -> {
                    boolean failed = false;
                    ArrayList<String> added = new ArrayList<>();
                    for (String id : toAdd) {
                        try {
                            try (SignalTransport transport = new SignalTransport(activity, true)) {
                                JSONObject user = toAddUsers.get(id);
                                if (user != null) {
                                    transport.rememberContact(user);
                                }
                            }
                            commit.add(id);
                            added.add(id);
                        } catch (Exception exception) {
                            failed = true;
                            break;
                        }
                    }
                    boolean finalFailed = failed;
                    // Succeeded ids move from selected to existing, so a re-render hides them. If
                    // everything worked the dialog closes; otherwise the failed and untried ids
                    // stay selected for a retry.
                    activity.runOnUiThread(() -> {
                        adding[0] = false;
                        selected.removeAll(added);
                        existing.addAll(added);
                        if (!finalFailed) {
                            dialog.dismiss();
                            return;
                        }
                        statusText.setText("Не удалось добавить выбранного участника. Проверьте связь и права.");
                        find.setEnabled(true);
                        render[0].run();
                    });
                });
            });
        });
        dialog.setOnDismissListener(dismiss -> worker.shutdown());
        // Shown before the watcher and the peer load are attached, so the first render comes from
        // the show listener.
        dialog.show();
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                render[0].run();
            }
        });
        // Loads peers and adds the transport's own device id to existing, which hides the user's
        // own device from the list; if loading fails, only a status message is shown.
        worker.execute(() -> {
            try (SignalTransport transport = new SignalTransport(activity, true)) {
                JSONArray loaded = transport.peers();
                activity.runOnUiThread(() -> {
                    existing.add(transport.deviceId); for (int i = 0; i < loaded.length(); i++) { JSONObject user = loaded.optJSONObject(i); users.put(user.optString("id"), user); } render[0].run();
                });
            } catch (Exception exception) {
                activity.runOnUiThread(() -> statusText.setText("Не удалось загрузить контакты"));
            }
        });
        find.setOnClickListener(v -> {
            String query = search.getText().toString().trim();
            find.setEnabled(false);
            worker.execute(() -> {
                try (SignalTransport transport = new SignalTransport(activity, true)) {
                    // A query starting with "+" is a phone search with everything except "+" and
                    // digits stripped ("+7 (912) 345" becomes "+7912345"); any other query goes
                    // lowercased to findMatches298.
                    JSONArray found = query.startsWith("+") ? transport.findPhone(query.replaceAll("[^+0-9]", "")) : transport.findMatches298(query.toLowerCase(Locale.ROOT));
                    activity.runOnUiThread(() -> {
                        // Merges results into users, where they stay until the dialog closes, then
                        // re-renders; the Find button is re-enabled on success and on failure.
                        for (int i = 0; i < found.length(); i++) {
                            JSONObject user = found.optJSONObject(i);
                            users.put(user.optString("id"), user);
                        }
                        statusText.setText(found.length() == 0 ? "Пользователь не найден" : "Выберите пользователя");
                        render[0].run();
                        find.setEnabled(true);
                    });
                } catch (Exception exception) {
                    activity.runOnUiThread(() -> {
                        statusText.setText("Укажите @ник, почту или номер с кодом страны. Проверьте связь.");
                        find.setEnabled(true);
                    });
                }
            });
        });
    }
}
