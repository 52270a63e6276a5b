/*
 * Shows expenses either for one project object, taken from activity.rows minus archived ids, or
 * for a list supplied by showShared. The screen groups the rows by the chosen mode, shows
 * per-currency approved totals, and in the first mode also lists recent entries by day. show
 * builds the screen and wires search, mode, refresh and header actions. render rebuilds the groups
 * and the recent list from selected() whenever the query, mode or day window changes. The
 * external* fields switch behaviour between the own book and a shared scope, while selecting and
 * chosen hold the multi-select state that history and bulk share.
 */
package am.iri.next;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.json.JSONObject;

final class CabinetExpenses {
    final AccountingActivity215 activity;
    CabinetExpenses(AccountingActivity215 activity) { this.activity = activity; }
    /**
     * object is the project id, where empty means expenses without an object; mode indexes modes;
     * days is the recent-list window and grows by 4 with each tap on the more button.
     */
    String object = "", query = "";
    int mode = 0, days = 4;
    /**
     * A non-empty scope makes copy, openEntry and bulk write to that shared scope instead of the
     * book.
     */
    String externalScope = "";
    /**
     * Maps an entry id to its author label, so openEntry can drop the unread marker without
     * re-rendering.
     */
    final Map<String, TextView> authorLabels = new HashMap<>();
    final String[] modes = {"Категории", "Материалы", "Техника", "Поставщики", "Кто записал"};
    LinearLayout groups, recent; TextView summary, breakdown;
    /**
     * A non-null externalRows puts the screen in shared mode. chosen holds the ids picked while
     * selecting; both sets of fields live across show, history and bulk.
     */
    List<JSONObject> externalRows; String externalTitle; Consumer<JSONObject> externalOpen; Runnable externalAdd; boolean externalCorrect; Runnable externalReload; JSONObject externalRevisions; boolean selecting = false; final Set<String> chosen = new HashSet<>();
    /**
     * Tries the keys in order. A positive number above 1e11 is taken as milliseconds and anything
     * smaller as seconds, so 1700000000 becomes 1700000000000. Otherwise it tries an ISO instant,
     * then a local date-time (a space is allowed before the time) in the system zone, then a plain
     * date at midnight. A value that fails every parse moves on to the next key; the result is 0
     * if nothing parses.
     */
    static long created(JSONObject row) {
        for (String key : new String[]{"created", "created_at", "createdAt"}) { Object value = row.opt(key); if (value == null || value == JSONObject.NULL) continue;
            String text = value.toString();
            try { double seconds = Double.parseDouble(text); if (Double.isFinite(seconds) && seconds > 0) return seconds > 100000000000D ? (long) seconds : (long) (seconds * 1000D); } catch (Exception ignored) {}
            try { return Instant.parse(text).toEpochMilli(); } catch (Exception ignored) {}
            try { return LocalDateTime.parse(text.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(); } catch (Exception ignored) {}
            try { return LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(); } catch (Exception ignored) {} } return 0; }

    /**
     * Parses "date", then "expense_date", as an ISO date at the start of the day in the given
     * zone. A missing field gives an empty string, which fails to parse, so the result is 0 when
     * neither field parses.
     */
    static long expenseDate(JSONObject row, ZoneId zone) {
        for (String field : new String[]{"date", "expense_date"}) try { return LocalDate.parse(row.optString(field)).atStartOfDay(zone).toInstant().toEpochMilli(); }
        catch (Exception ignored) {}
        return 0; }

    /**
     * The window runs from midnight (days − 1) days before today up to, but not including,
     * midnight two days after today, so today and tomorrow are both inside. Example: days 4 and
     * today the 10th gives the 7th 00:00 up to the 12th 00:00; days below 1 count as 1. Rows with
     * no parsable date are dropped, and the rest are sorted newest first, with ties broken by id.
     */
    static List<JSONObject> recent(List<JSONObject> rows, int days, Instant now, ZoneId zone) {
        long from = now.atZone(zone).toLocalDate().minusDays(Math.max(1, days) - 1L).atStartOfDay(zone).toInstant().toEpochMilli();
        long until = now.atZone(zone).toLocalDate().plusDays(2L).atStartOfDay(zone).toInstant().toEpochMilli();
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject row : rows) { long date = expenseDate(row, zone); if (date > 0 && date >= from && date < until) result.add(row); }
        result.sort((a, b) -> { int order = Long.compare(expenseDate(b, zone), expenseDate(a, zone)); return order == 0 ? a.optString("id").compareTo(b.optString("id")) : order; });
        return result; }

    /**
     * Today, yesterday and tomorrow get word labels; any other day is formatted as a Russian long
     * date.
     */
    static String recentDay(JSONObject row, Instant now, ZoneId zone) {
        LocalDate day = Instant.ofEpochMilli(expenseDate(row, zone)).atZone(zone).toLocalDate(); LocalDate today = now.atZone(zone).toLocalDate();
        if (day.equals(today)) return "Сегодня"; if (day.equals(today.minusDays(1L))) return "Вчера"; if (day.equals(today.plusDays(1L))) return "Завтра";
        return day.format(DateTimeFormatter.ofPattern("d MMMM yyyy", new Locale("ru", "RU"))); }

    /**
     * Rows whose payment mark, read from the note, is the "Не указано" placeholder are left out
     * before the breakdown is built.
     */
    static String breakdown(List<JSONObject> rows) { List<JSONObject> known = new ArrayList<>(); for (JSONObject row : rows) if (!AccountingValues.mark(row.optString("note")).equals("Не указано")) known.add(row); return AccountingValues.breakdown(known); }

    // Approved (or status-less) amounts summed per currency.
    static String total(List<JSONObject> rows) {
        // The TreeMap orders currencies alphabetically, and a missing currency counts as RUB.
        // addExact throws ArithmeticException on overflow instead of wrapping. Each sum is
        // formatted by CabinetStyle.money and the parts are joined with " · "; with no counted
        // rows the result is "0 RUB".
        TreeMap<String, Long> sums = new TreeMap<>();
        for (JSONObject row : rows) { if (!row.optString("status").isEmpty() && !row.optString("status").equals("approved")) continue; String currency = row.optString("currency", "RUB"); sums.put(currency, Math.addExact(sums.getOrDefault(currency, 0L), row.optLong("amount"))); }
        List<String> parts = new ArrayList<>(); for (Map.Entry<String, Long> sum : sums.entrySet()) parts.add(CabinetStyle.money(sum.getValue(), sum.getKey()));
        return parts.isEmpty() ? "0 RUB" : String.join(" · ", parts); }

    /**
     * In own-book mode a row must have kind expense, belong to the current object and not be
     * archived. Shared rows are checked only for kind and the search. Mode 1 then drops equipment
     * rows and mode 2 keeps only them; other modes keep everything.
     */
    List<JSONObject> selected() {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject row : externalRows == null ? activity.rows : externalRows) if (row.optString("kind").equals("expense") && (externalRows != null || object.equals(row.optString("project")) && !activity.archived217.contains(row.optString("id")))
            && AccountingValues.matchesSearch(row, query, activity.authorName(row.optString("author")))) { boolean equipment = AccountingValues.isEquipmentRow(row); if ((mode == 1 && equipment) || (mode == 2 && !equipment)) continue; result.add(row); }
        return result;
    }

    /**
     * The shared list and callbacks must be stored before show runs, because show and render check
     * externalRows.
     */
    void showShared(String title, List<JSONObject> rows, Consumer<JSONObject> open, Runnable add) { externalRows = rows; externalTitle = title; externalOpen = open; externalAdd = add; show(""); }
    /**
     * Steps, in order: frame and title, the panel with the mode spinner and summary texts, the
     * group and recent containers, header actions, the search field, the add button and watchers,
     * the refresh hooks, and finally the first render.
     */
    void show(String id) {
        object = id; activity.frame(externalRows != null ? externalTitle : id.isEmpty() ? "Расходы без объекта" : activity.name(id));
        LinearLayout panel = activity.card(); Spinner modeBox = new AccountingScreens(activity).spinner(panel, "Группировать", modes, mode); CabinetStyle.separator(panel);
        summary = activity.text("", 15); summary.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(2)); panel.addView(summary);
        breakdown = activity.text("", 13); breakdown.setPadding(activity.dp(16), 0, activity.dp(16), activity.dp(14)); breakdown.setTextColor(activity.sub); panel.addView(breakdown);
        groups = new LinearLayout(activity); groups.setOrientation(LinearLayout.VERTICAL); activity.content.addView(groups);
        recent = new LinearLayout(activity); recent.setOrientation(LinearLayout.VERTICAL); activity.content.addView(recent);
        // The object-only options appear only when id is non-empty. The menu index maps to the
        // position in the array, so reordering entries changes which action runs.
        CabinetStyle.headerAction(activity.root, "⚙", "Настройки", () -> new AlertDialog.Builder(activity).setItems(id.isEmpty() ? new String[]{"Скачать выписку Excel", "Поставщики"} : new String[]{"Скачать выписку Excel", "Поставщики", "Изменить название", "В архив", "Доступ", "Чат объекта"}, (dialog, index) -> {
            // Index 2 looks up the object's own row in activity.rows to edit it; index 3 archives
            // the object in a background job, then closes the activity.
            if (index == 0) activity.excel(id.isEmpty() ? "Расходы без объекта" : activity.name(id), selected()); else if (index == 1) activity.open("suppliers", id); else if (index == 2) { for (JSONObject row : activity.rows) if (id.equals(row.optString("id"))) { activity.editor("object", row, ""); break; } } else if (index == 3) activity.job((AccountingActivity215.Work) accounting -> accounting.archive(activity.book, id, true), activity::finish); else if (index == 4) new AccountingAccess(activity, "object", id, activity.name(id)).load(); else new AccountingLinks(activity).objectChat(id, activity.name(id)); }).show());
        if (externalRows != null) CabinetStyle.headerAction(activity.root, "⚙", "Скачать выписку Excel", () -> activity.excel(externalTitle, selected()));
        EditText search = new EditText(activity); activity.inputStyle(search, "Поиск по всем полям записи"); search.setText(query);
        DirectoryStyle.search(search); search.setBackground(CabinetStyle.shape(activity, CabinetStyle.surface(activity), 26));
        // Inserted at childCount − 1, just before the root's last child.
        LinearLayout.LayoutParams page = new LinearLayout.LayoutParams(-1, -2); page.setMargins(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(12)); activity.root.addView(search, activity.root.getChildCount() - 1, page);
        // dataRefresh is set only for the own book, where rows and archived ids are reloaded
        // before render.
        if (externalRows == null || externalAdd != null) CabinetStyle.floating(activity.root, "＋", "Добавить расход", () -> { if (externalRows != null) externalAdd.run(); else activity.editor("expense", null, id); }); AccountingScreens.watch(search, () -> { query = search.getText().toString(); render(); }); if (externalRows == null) activity.dataRefresh = () -> activity.job(accounting -> { activity.rows = accounting.entries(activity.book); activity.archived217 = accounting.archived(activity.book); }, this::render); activity.resumeRenderer = this::render;
        // Picking a mode stores its index and re-renders; the query and the day window are kept.
        modeBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> parent, View view, int position, long itemId) { mode = position; render(); } public void onNothingSelected(AdapterView<?> parent) {} }); render();
    }

    /**
     * Adds a styled vertical card with a 16dp bottom gap to parent and returns it for filling.
     */
    LinearLayout card(LinearLayout parent) { LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); CabinetStyle.card(card); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.bottomMargin = activity.dp(16); parent.addView(card, params); return card; }

    /**
     * Does nothing until show has created the containers. Each call clears them and rebuilds
     * everything from selected().
     */
    void render() {
        if (groups == null) return;
        List<JSONObject> filtered = selected(); String altTotals = "";
        summary.setText("Подтверждено: " + total(filtered));
        String map = breakdown(filtered); breakdown.setText(map); breakdown.setVisibility(map.isEmpty() ? View.GONE : View.VISIBLE); groups.removeAllViews(); recent.removeAllViews();
        TreeMap<String, List<JSONObject>> buckets = new TreeMap<>();
        // Bucket key: mode 0 splits rows into equipment and material; modes 1 and 2 use the title,
        // 3 the supplier and 4 the author id, and an empty key becomes "Не указано". The TreeMap
        // sorts by key, so in mode 4 the order follows author ids, not displayed names.
        for (JSONObject row : filtered) { String key = mode == 0 ? (AccountingValues.isEquipmentRow(row) ? "Техника" : "Материал") : row.optString(mode == 3 ? "supplier" : mode == 4 ? "author" : "title"); if (key.isEmpty()) key = "Не указано"; buckets.computeIfAbsent(key, ignored -> new ArrayList<>()).add(row); }
        LinearLayout box = card(groups);
        // Extra totals are computed only in modes 1–3. Tapping a group clears any selection, then
        // opens the author history (mode 4), whose back button returns here, or otherwise
        // groupDetail.
        for (Map.Entry<String, List<JSONObject>> entry : buckets.entrySet()) { String title = mode == 4 ? activity.authorName(entry.getKey()) : entry.getKey(); if (mode > 0 && mode < 4) altTotals = AccountingValues.totals(entry.getValue()); activity.row(box, title, "Записей: " + entry.getValue().size() + "\nПодтверждено: " + total(entry.getValue()) + (altTotals.isEmpty() ? "" : "\n" + altTotals) + "\n" + breakdown(entry.getValue()), () -> { selecting = false; chosen.clear(); if (mode == 4) history(title, entry.getValue(), () -> show(object)); else groupDetail(title, entry.getValue()); }); }
        if (filtered.isEmpty()) activity.row(box, "Расходов пока нет", "", null);
        if (mode == 0) {
            TextView heading = activity.text("Недавние расходы", 15); heading.setTextColor(activity.sub); recent.addView(heading);
            // The recent section exists only in grouping mode 0.
            List<JSONObject> latest = recent(filtered, days, java.time.Instant.now(), ZoneId.systemDefault()); LinearLayout section = null; String sectionDay = "";
            // Rows come sorted newest date first, so a label change means a new day: each day gets
            // one heading and one card for its rows.
            for (JSONObject row : latest) { String day = recentDay(row, java.time.Instant.now(), ZoneId.systemDefault()); if (!day.equals(sectionDay)) { TextView label = activity.text(day, 15); label.setGravity(Gravity.CENTER); label.setTextColor(activity.sub); label.setAccessibilityHeading(true); recent.addView(label); section = card(recent); sectionDay = day; } expense(section, row, true); }
            if (latest.isEmpty()) activity.row(card(recent), "Недавних расходов нет", "", null);
            // The more button appears only if an almost unlimited window finds more rows than the
            // current one; each tap widens the window by 4 days.
            if (recent(filtered, 100000, java.time.Instant.now(), ZoneId.systemDefault()).size() > latest.size()) { Button more = new Button(activity); more.setText("Ещё"); CabinetStyle.action(more); recent.addView(more, new LinearLayout.LayoutParams(-1, -2)); more.setOnClickListener(ignored -> { days += 4; render(); }); }
        }
    }

    /**
     * When showAuthor is set, draws an author line whose red marker shows the entry is unread,
     * plus a copy button in own-book mode or when the shared list allows adding. It then draws the
     * entry row and a line with payment type and supplier.
     */
    void expense(LinearLayout parent, JSONObject row, boolean showAuthor) {
        CabinetStyle.separator(parent);
        if (showAuthor) {
            LinearLayout author = new LinearLayout(activity); author.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = activity.text((activity.unreadEntries337.containsKey(row.optString("id")) ? "🔴 " : "") + "Добавил: " + activity.authorName(row.optString("author")), 13);
            label.setPadding(activity.dp(16), activity.dp(2), 0, activity.dp(2)); label.setTextColor(AppAppearance.accent(activity));
            authorLabels.put(row.optString("id"), label); label.setOnClickListener(ignored -> author(row)); author.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            if (externalRows == null || externalAdd != null) { TextView duplicate = activity.text("⧉", 24); duplicate.setGravity(Gravity.CENTER); duplicate.setPadding(0,0,0,0); duplicate.setTextColor(AppAppearance.accent(activity)); duplicate.setContentDescription("Копировать расход"); author.addView(duplicate, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44))); duplicate.setOnClickListener(ignored -> copy(row)); } parent.addView(author);
        }
        String note = row.optString("note");
        String mark = AccountingValues.mark(note);
        String displayNote = AccountingValues.plain(note);
        // quantity holds a value and its unit taken from the note; the line is added only when the
        // value is non-empty.
        String[] quantity = AccountingValues.quantity(note);
        String info = activity.money(row) + " · " + row.optString("date");
        if (!quantity[0].isEmpty()) info += "\nКоличество: " + quantity[0] + " " + quantity[1];
        if (!displayNote.isEmpty()) info += "\n" + displayNote;
        activity.row(parent, row.optString("title"), info, () -> openEntry(row), true);
        LinearLayout meta = new LinearLayout(activity); meta.setGravity(Gravity.TOP); meta.setPadding(activity.dp(16), 0, activity.dp(16), activity.dp(6));
        // Left blank when the payment mark is the placeholder.
        TextView paymentType = activity.text(mark.equals("Не указано") ? "" : "Оплата: " + mark, 13); paymentType.setPadding(0, 0, activity.dp(4), 0); paymentType.setTextColor(activity.sub);
        TextView supplier = activity.text(row.optString("supplier"), 13); supplier.setPadding(activity.dp(4),0,0,0); supplier.setTextColor(activity.sub); supplier.setGravity(Gravity.END);
        meta.addView(paymentType, new LinearLayout.LayoutParams(0, -2, 1)); meta.addView(supplier, new LinearLayout.LayoutParams(0, -2, 1)); parent.addView(meta);
    }

    /**
     * Copies only the listed fields into a new row with a fresh id and a copy marker. It captures
     * the book, scope and owner now, so the save callback uses the values from when the copy was
     * opened. Any exception while opening the editor shows a status message instead.
     */
    void copy(JSONObject source) {
        try {
            JSONObject row = new JSONObject();
            for (String name : new String[]{"title", "amount", "currency", "date", "supplier", "note", "project"}) if (source.has(name)) row.put(name, source.get(name));
            row.put("id", Accounting.id()).put("_copy279", true); String book = activity.book, scope = externalScope; String owner = activity.owner217;
            new AccountingScreens(activity).expenseEditor(row, row.optString("project"), (accounting, id, title, supplier, amount, date, note) -> {
                // Refuses to save if the device account differs from the owner captured when the
                // copy was opened.
                if (!accounting.t.deviceId.equals(owner)) throw new IllegalStateException("Аккаунт изменился. Откройте учёт заново.");
                // In a shared scope the copy is sent as a proposal and the share is flushed; a
                // flush failure is ignored, and the method returns without saving to the book.
                if (!scope.isEmpty()) { AccountingShare share = new AccountingShare(accounting.t); new AccountingOwner(accounting.t).propose(scope, id, "expense", AccountingValues.money(amount), row.optString("currency", "RUB"), title, date, note, supplier,""); try { share.flush(); } catch (Exception ignored) {} return; }
                JSONObject entry = accounting.record(book, "expense", id, title, date, note).put("amount", AccountingValues.money(amount)).put("currency", row.optString("currency", "RUB")).put("supplier", supplier);
                String project = row.optString("project"); if (!project.isEmpty()) entry.put("project", project); accounting.save(entry);
            }, externalReload == null ? activity::load : externalReload);
        } catch (Exception ignored) { activity.status.setText("Не удалось открыть копию расхода."); }
    }

    /**
     * Without an unread marker the entry opens at once. Otherwise a background job first marks it
     * seen, in the external scope or in every share of this book owned by this device, and only
     * then runs open. open removes the unread entry, resets the author label and uses externalOpen
     * if it is set.
     */
    void openEntry(JSONObject row) { String id = row.optString("id"), unread = activity.unreadEntries337.get(id); Runnable open = () -> { activity.unreadEntries337.remove(id); TextView label = authorLabels.get(id); if (label != null) label.setText("Добавил: " + activity.authorName(row.optString("author"))); if (externalOpen != null) externalOpen.accept(row); else activity.open("entry", id); }; if (unread == null) open.run(); else activity.job(accounting -> { if (!externalScope.isEmpty()) AccountingBadges.seenEntry(accounting.t, externalScope, id, unread); else for (JSONObject share : accounting.scan("accounting-share:")) if (accounting.t.deviceId.equals(share.optString("owner")) && activity.book.equals(share.optString("book"))) AccountingBadges.seenEntry(accounting.t, share.optString("id"), id, unread); }, open); }

    /**
     * An empty author id shows the local name straight away. Otherwise a job loads this device's
     * own account or the matching contact, then shows its name (falling back to the local name),
     * email and phone.
     */
    void author(JSONObject row) { String author = row.optString("author"), local = activity.authorName(author); if (author.isEmpty()) { new AlertDialog.Builder(activity).setTitle("Кто заполнил").setMessage(local).setPositiveButton("Закрыть", null).show(); return; } final JSONObject[] found = {null}; activity.job(accounting -> found[0] = author.equals(accounting.t.deviceId) ? accounting.t.account(false) : accounting.t.contact(author, false), () -> { JSONObject known = found[0]; new AlertDialog.Builder(activity).setTitle("Автор записи").setMessage(known.optString("name", local) + "\n" + known.optString("email") + "\n" + known.optString("phone")).setPositiveButton("Закрыть", null).show(); }); }
    /**
     * Dates are grouped in reverse string order, so ISO dates run newest first. matches is
     * refilled on each filter change and is also what the Excel action exports. Day rows and the
     * history row open history views whose back button rebuilds this detail.
     */
    void groupDetail(String title, List<JSONObject> rows) { activity.frame(title); activity.formBack = () -> show(object); LinearLayout panel = activity.card(); EditText filter = activity.field(panel, "Поиск по всем полям записи", ""); LinearLayout box = activity.card(); List<JSONObject> matches = new ArrayList<>(); Runnable filternow = () -> { matches.clear(); box.removeAllViews(); TreeMap<String, List<JSONObject>> byDate = new TreeMap<>(Collections.reverseOrder());
        for (JSONObject row : rows) if (AccountingValues.matchesSearch(row, filter.getText().toString(), activity.authorName(row.optString("author")))) { matches.add(row); byDate.computeIfAbsent(row.optString("date"), ignored -> new ArrayList<>()).add(row); } activity.row(box, "Подтверждено: " + total(matches), breakdown(matches) + "\n" + AccountingValues.totals(matches), null); for (Map.Entry<String, List<JSONObject>> day : byDate.entrySet()) activity.row(box, day.getKey(), total(day.getValue()) + " · " + AccountingValues.totals(day.getValue()), () -> history(day.getKey(), day.getValue(), () -> groupDetail(title, rows))); activity.row(box, "История", "Все записи", () -> history(title, new ArrayList<>(matches), () -> groupDetail(title, rows))); }; AccountingScreens.watch(filter, filternow); activity.resumeRenderer = filternow; filternow.run(); CabinetStyle.headerAction(activity.root, "⚙", "Скачать выписку Excel", () -> activity.excel(title, matches)); }

    /**
     * Sorts the matches by date string, newest first, then by creation time, newest first.
     */
    void history(String title, List<JSONObject> rows, Runnable back) {
        activity.frame(title); activity.formBack = back;
        LinearLayout panel = activity.card();
        EditText filter = activity.field(panel, "Поиск по всем полям записи", "");
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL);
        activity.content.addView(box); List<JSONObject> matches = new ArrayList<>();
        // A one-element array lets the lambda call itself, for example after a checkbox change.
        Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> { matches.clear(); box.removeAllViews();
            for (JSONObject row : rows) if (AccountingValues.matchesSearch(row, filter.getText().toString(), activity.authorName(row.optString("author")))) matches.add(row);
            matches.sort((a, b) -> { int dateOrder = b.optString("date").compareTo(a.optString("date")); return dateOrder == 0 ? Long.compare(created(b), created(a)) : dateOrder; });
            // Collects only the chosen ids among the current matches; nothing happens when none
            // are chosen.
            Runnable bulkEdit = () -> { List<JSONObject> selectedRows = new ArrayList<>(); for (JSONObject row : matches) if (chosen.contains(row.optString("id"))) selectedRows.add(row); if (!selectedRows.isEmpty()) bulk(title, selectedRows, () -> history(title, rows, back)); };
            // Menus: a read-only shared list offers only Excel; while selecting, edit / Excel /
            // finish; otherwise select / Excel. Index 1 is Excel in both editable menus and
            // exports only the chosen rows while selecting. Index 0 while selecting runs the bulk
            // edit; any other choice toggles selecting and clears chosen.
            CabinetStyle.headerAction(activity.root, "⚙", "Действия с расходами", () -> { String[] actions = externalRows != null && !externalCorrect ? new String[]{"Скачать выписку Excel"} : selecting ? new String[]{"Редактировать выбранные", "Скачать выписку Excel", "Завершить выбор"} : new String[]{"Выбрать записи", "Скачать выписку Excel"}; new AlertDialog.Builder(activity).setItems(actions, (dialog, which) -> { if (externalRows != null && !externalCorrect) activity.excel(title, matches); else if (which == 1) { List<JSONObject> wanted = new ArrayList<>(); for (JSONObject row : matches) if (!selecting || chosen.contains(row.optString("id"))) wanted.add(row); if (!wanted.isEmpty()) activity.excel(title, wanted); } else if (selecting && which == 0) bulkEdit.run(); else { selecting = !selecting; chosen.clear(); refresh[0].run(); } }).show(); });
            // Select-all removes every match if all are already chosen and otherwise adds them
            // all; in read-only shared mode it changes nothing.
            if (selecting) { LinearLayout selectedCard = card(box); int selected = 0; for (JSONObject row : matches) if (chosen.contains(row.optString("id"))) selected++; activity.row(selectedCard, "Выбрано: " + selected, selected == matches.size() ? "Снять всё" : "Выбрать всё", () -> { boolean all = true; for (JSONObject row : matches) all = all && chosen.contains(row.optString("id")); for (JSONObject row : matches) if (externalRows == null || externalCorrect) { if (all) chosen.remove(row.optString("id")); else chosen.add(row.optString("id")); } refresh[0].run(); }); }
            // Checkboxes are disabled in read-only shared mode. Each toggle re-runs refresh so the
            // chosen count stays current.
            for (JSONObject row : matches) { LinearLayout item = card(box); if (selecting) { CheckBox check = new CheckBox(activity); check.setText(row.optString("title") + " · " + activity.money(row)); check.setTextColor(activity.ink); check.setChecked(chosen.contains(row.optString("id"))); check.setEnabled(externalRows == null || externalCorrect); item.addView(check); check.setOnCheckedChangeListener((ignored, on) -> { if (on) chosen.add(row.optString("id")); else chosen.remove(row.optString("id")); refresh[0].run(); }); } else expense(item, row, true); } };
        AccountingScreens.watch(filter, refresh[0]); activity.resumeRenderer = refresh[0]; refresh[0].run();
    }

    /**
     * Each field changes only while its switch is on; a switch that is off gives null, and all
     * null stops with a status message. Own-book rows are saved through AccountingBulk.save.
     * Shared rows go through AccountingBulk.shared with externalRevisions, followed by a flush
     * whose failure is ignored. Afterwards selection is cleared and the data reloaded.
     */
    void bulk(String title, List<JSONObject> rows, Runnable back) {
        activity.frame("Изменить выбранные"); activity.formBack = back; activity.note("Выбрано записей: " + rows.size());
        activity.note("Изменятся только включённые поля. Суммы и количество сохранятся.");
        LinearLayout nameCard = activity.card(); Switch changeName = toggle(nameCard, "Наименование"); AutoCompleteTextView name = new AccountingScreens(activity).auto(nameCard, "Новое наименование", "", activity.materialNames); name.setVisibility(View.GONE); changeName.setOnCheckedChangeListener((ignored, on) -> name.setVisibility(on ? View.VISIBLE : View.GONE));
        LinearLayout supplierCard = activity.card(); Switch changeSupplier = toggle(supplierCard, "Поставщик"); AutoCompleteTextView supplier = new AccountingScreens(activity).auto(supplierCard, "Новое имя поставщика", "", activity.supplierNames); supplier.setVisibility(View.GONE); changeSupplier.setOnCheckedChangeListener((ignored, on) -> supplier.setVisibility(on ? View.VISIBLE : View.GONE));
        LinearLayout markCard = activity.card(); Switch changeMark = toggle(markCard, "Тип оплаты"); Spinner mark = new Spinner(activity); mark.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, AccountingValues.MARKS)); markCard.addView(mark); mark.setVisibility(View.GONE); changeMark.setOnCheckedChangeListener((ignored, on) -> mark.setVisibility(on ? View.VISIBLE : View.GONE));
        LinearLayout priceCard = activity.card(); Switch changePrice = toggle(priceCard, "Ставка"); EditText price = activity.field(priceCard, "Ставка за единицу", ""); price.setVisibility(View.GONE); changePrice.setOnCheckedChangeListener((ignored, on) -> price.setVisibility(on ? View.VISIBLE : View.GONE));
        activity.note("Ставка сохраняется как пометка. Суммы не пересчитываются.");
        activity.button("Сохранить", () -> { String replacementName = changeName.isChecked() ? name.getText().toString() : null, replacementSupplier = changeSupplier.isChecked() ? supplier.getText().toString() : null, replacementMark = changeMark.isChecked() ? mark.getSelectedItem().toString() : null, replacementRate = changePrice.isChecked() ? price.getText().toString() : null;
            if (replacementName == null && replacementSupplier == null && replacementMark == null && replacementRate == null) { activity.status.setText("Включите поле, которое нужно изменить"); return; } activity.job(accounting -> { if (externalRows == null) AccountingBulk.save(accounting, rows, replacementName, replacementSupplier, replacementMark, replacementRate); else { AccountingBulk.shared(accounting.t, externalScope, externalRevisions, rows, replacementName, replacementSupplier, replacementMark, replacementRate); try { new AccountingShare(accounting.t).flush(); } catch (Exception ignored) {} } }, () -> { selecting = false; chosen.clear(); if (externalReload != null) externalReload.run(); else activity.load(); }); });
        activity.button("Отмена", back); }

    /**
     * Adds a full-width labelled switch to parent and returns it so the caller can read or observe
     * its state.
     */
    Switch toggle(LinearLayout parent, String text) { Switch value = new Switch(activity); value.setText(text); value.setTextColor(activity.ink); value.setTextSize(16); value.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12)); parent.addView(value, new LinearLayout.LayoutParams(-1, -2)); return value; }
}
