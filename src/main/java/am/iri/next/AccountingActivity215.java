/*
 * A single Android activity that shows every accounting screen, choosing what to draw from the
 * "page", "book" and "target" intent extras. load() clears the screen, runs a background job that
 * fills shared fields such as rows, current, archived217, the unread maps and the author names,
 * and then calls render(), which either draws the screen itself or hands it to a helper class.
 * Child screens are further instances of this activity started through open() and openBook().
 * Coming back from one, onResume reloads the data, and sync notifications reload it through
 * refreshDelivery(). Excel export builds the file bytes first, asks the system document picker for
 * a place to save, and writes the bytes in onActivityResult.
 */
package am.iri.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each page value either draws its screen in render(), detail(), rates() or bookEditor(), or
 * passes the activity to a helper that uses these fields and methods.
 */
public final class AccountingActivity215 extends Activity {
/**
 * Runs on the io thread with an Accounting wrapper over the transport that job opens and closes
 * around it.
 */
interface Work { void run(Accounting accounting) throws Exception; }
/**
 * One worker thread, so jobs and Excel writes run one at a time in the order they are submitted.
 */
final ExecutorService io = Executors.newSingleThreadExecutor();
/**
 * Set when a child screen starts and cleared on the next onResume, which uses it to decide whether
 * to reload.
 */
boolean childOpened = false;
LinearLayout root, content; TextView status;
/**
 * book and target default to "" and page to "books" in onCreate, so they are never null later.
 */
String book = "", page = "", target = "";
/**
 * On the "books" page this holds the list of books. On every other page that loads it, it holds
 * the entries of the current book.
 */
ArrayList<JSONObject> rows = new ArrayList<>();
JSONObject current = new JSONObject();
/**
 * Nothing in this class reads or writes this field, so any helper that uses it owns its contents.
 */
JSONObject sharedSnapshot;
JSONArray extra = new JSONArray();
ArrayList<String> materialNames = new ArrayList<>(), supplierNames = new ArrayList<>(), linkedNames = new ArrayList<>();
String owner217 = ""; Set<String> archived217 = new HashSet<>();
/**
 * Holds "kind:target" keys for shared deliveries that still have unread items.
 */
Set<String> unreadTargets = new HashSet<>();
Map<String, String> authorNames = new HashMap<>();
/**
 * Final and refilled in place by each load, so a reference held elsewhere sees the new contents.
 */
final Map<String, String> unreadEntries337 = new HashMap<>();
/**
 * While formBack is set, Back runs it instead of closing the screen. dataRefresh replaces a full
 * reload when deliveries change, and resumeRenderer is rerun after a child screen returns. busy
 * allows one job at a time, and deliveryChanged records a sync notification that has not yet been
 * applied.
 */
Runnable formBack, dataRefresh, resumeRenderer; boolean busy, deliveryChanged;
CabinetSync sync;
/**
 * ARGB colours for the main text, the secondary text and the card fill, chosen once in onCreate
 * from the night mode.
 */
int ink, sub, surface;

/**
 * The name is looked up in this order: an empty id, a non-empty name cached by load, then whether
 * the id is this device's own. For example, the owner's id with no cached name gives "Вы".
 */
String authorName(String author) {
if (author.isEmpty()) return "Автор не указан";
String known = authorNames.get(author);
if (known != null && !known.isEmpty()) return known;
return author.equals(owner217) ? "Вы" : "Автор записи";
}

/**
 * Passes true, so after the work the list of shares is refreshed as well.
 */
void job(Work work, Runnable done) { job(work, done, true); }
/**
 * While another job runs, the call returns at once, so neither this work nor its done callback
 * ever runs.
 */
void job(Work work, Runnable done, boolean listMayChange) {
if (busy) return; busy = true; status.setText("Загрузка…");
// The transport is closed by try-with-resources once the work and the optional refresh finish. An
// error in the refresh is swallowed so that it cannot fail the job. An error in the work clears
// busy and shows its message, with a fixed text when the message is null, and done is skipped. UI
// callbacks do nothing once the activity is finishing.
io.execute(() -> { try (SignalTransport t = new SignalTransport(this, true)) { work.run(new Accounting(t)); if (listMayChange) try { new AccountingOwner(t).refresh(); } catch (Exception ignored) {} runOnUiThread(() -> { if (!isFinishing()) { busy = false; status.setText(""); done.run(); } }); } catch (Exception e) { runOnUiThread(() -> { if (!isFinishing()) { busy = false; status.setText(e.getMessage() == null ? "Не удалось открыть учёт. Повторите попытку." : e.getMessage()); } }); } });
}

/**
 * Every plain startActivity marks that a child screen was opened, so onResume refreshes on return.
 * excel uses startActivityForResult, which does not pass through this override, so returning
 * from the file picker triggers no refresh.
 */
@Override public void startActivity(Intent intent) { childOpened = true; super.startActivity(intent); }

@Override public void onCreate(Bundle saved) {
// FLAG_SECURE stops the window content from being captured in screenshots and shown on non-secure
// displays.
super.onCreate(saved); getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
book = getIntent().getStringExtra("book"); page = getIntent().getStringExtra("page"); target = getIntent().getStringExtra("target");
// A missing page falls back to the list of books.
if (book == null) book = ""; if (page == null) page = "books"; if (target == null) target = "";
// Masks the UI mode bits to test for night mode.
boolean night = (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
ink = night ? 0xFFF2F2F7 : 0xFF1C1C1E; sub = night ? 0xFF98989F : 0xFF8E8E93; surface = night ? 0xFF1C1C1E : 0xFFFFFFFF;
}

@Override public void onResume() {
super.onResume();
// Sync exists only between onResume and onPause. Its callback marks a pending change and tries to
// apply it at once.
if (sync == null) sync = new CabinetSync(this, () -> { deliveryChanged = true; refreshDelivery(); });
// root is null until frame first runs, so the first resume builds the screen through load().
if (root == null) { childOpened = false; load(); return; }
// After a child screen closes, entries are read again and each old row object gets the fields of
// the fresh row with the same id. For example, old {id:a, amount:5} becomes {id:a, amount:7}, so
// closures that captured the old objects see new values. The loop variable named current hides the
// field, which stays unchanged. With an open form and no renderer, nothing reloads, so the typed
// input is kept.
if (childOpened) { childOpened = false; if (resumeRenderer != null) { Runnable refresh = resumeRenderer; job(accounting -> { ArrayList<JSONObject> fresh = accounting.entries(book); for (JSONObject old : rows) for (JSONObject current : fresh) if (old.optString("id").equals(current.optString("id"))) { for (String key : AccountingOwner.keys(old)) old.remove(key); for (String key : AccountingOwner.keys(current)) old.put(key, current.get(key)); break; } rows = fresh; }, refresh); } else if (formBack == null) load(); }
}

/**
 * Stops the delivery listener while the screen is not in the foreground.
 */
@Override public void onPause() { if (sync != null) { sync.close(); sync = null; } super.onPause(); }
void refreshDelivery() {
// A refresh is put off while a job runs, while a form without dataRefresh is open, or while a text
// field has focus. deliveryChanged stays true, so a later call applies it.
if (!deliveryChanged || busy || (formBack != null && dataRefresh == null) || getCurrentFocus() instanceof EditText) return;
deliveryChanged = false;
// Screens that set dataRefresh redraw themselves. The shared-scope page is redrawn by its helper,
// and everything else reloads.
if (dataRefresh != null) dataRefresh.run();
else if (page.equals("shared-scope")) new AccountingSharedScreen(this).scope(target);
else load();
}

/**
 * Back is ignored while a job runs, so a result cannot arrive for a screen that has already
 * closed.
 */
@Override public void onBackPressed() { if (busy) return; if (formBack != null) formBack.run(); else super.onBackPressed(); }

/**
 * The executor accepts no new tasks after shutdown, but tasks already queued still run.
 */
@Override public void onDestroy() { io.shutdown(); super.onDestroy(); }

/**
 * Opens a new instance of this activity for the same book, with value as its page and id as its
 * target.
 */
void open(String value, String id) { childOpened = true; startActivity(new Intent(this, AccountingActivity215.class).putExtra("page", value).putExtra("book", book).putExtra("target", id)); }
void openBook(String id) { childOpened = true; startActivity(new Intent(this, AccountingActivity215.class).putExtra("page", "book").putExtra("book", id)); }
/**
 * Every label goes through DateField.display before it is shown.
 */
int dp(int n) { return CabinetStyle.dp(this, n); } TextView text(String s, int size) { TextView t = new TextView(this); t.setText(DateField.display(s)); t.setTextColor(ink); t.setTextSize(size); t.setPadding(dp(16), dp(12), dp(16), dp(12)); return t; }
/**
 * frame clears formBack, dataRefresh and resumeRenderer, so a screen that needs them must
 * set them after calling it. The whole content view is replaced. The scroll area takes weight 1
 * with zero height to fill the space between header and status. The status line stays hidden while
 * empty.
 */
void frame(String title) { formBack = null; dataRefresh = null; resumeRenderer = null; root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(CabinetStyle.background(this)); setContentView(root); root.setOnApplyWindowInsetsListener((v, insets) -> { Rect safe = SafeInsets.read(insets, true); v.setPadding(safe.left, safe.top, safe.right, safe.bottom); return insets; }); root.requestApplyInsets(); root.addView(CabinetStyle.header(this, title, this::onBackPressed)); ScrollView scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(16), dp(12), dp(16), dp(24)); scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); status = text("", 13); status.setTextColor(sub); status.setVisibility(View.GONE); status.addTextChangedListener(new android.text.TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) { status.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE); } public void afterTextChanged(android.text.Editable s) {} }); root.addView(status); }
/**
 * Each call appends a new rounded card to content, with a 16dp gap below it, and returns it for
 * rows to be added.
 */
LinearLayout card() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); GradientDrawable d = new GradientDrawable(); d.setColor(surface); d.setCornerRadius(dp(24)); l.setBackground(d); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.bottomMargin = dp(16); content.addView(l, p); return l; }
void row(LinearLayout c, String title, String second, Runnable click) { row(c, title, second, click, false); }
/**
 * The vertical padding of the title shrinks when the second line is present or the row is compact.
 * From the marker "Подтверждено:" to the end of its line, the second line is drawn in the main ink
 * colour. Only rows with a click action get the arrow, focus and a content description, and taps
 * are ignored while busy. Non-compact rows get a separator above them.
 */
void row(LinearLayout c, String title, String second, Runnable click, boolean compact) { LinearLayout r = new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL); LinearLayout texts = new LinearLayout(this); texts.setOrientation(LinearLayout.VERTICAL); texts.setPadding(0, dp(compact ? 0 : 5), 0, dp(compact ? 0 : 5)); TextView main = text(title, 17); main.setPadding(dp(16), dp(compact ? 2 : 9), dp(16), dp(second.isEmpty() ? (compact ? 2 : 9) : (compact ? 1 : 3))); texts.addView(main); if (!second.trim().isEmpty()) { TextView s = text(second.trim(), 13); s.setPadding(dp(16), 0, dp(16), dp(compact ? 2 : 9)); s.setTextColor(sub); android.text.SpannableString spanned = new android.text.SpannableString(DateField.display(second.trim())); int marker = second.trim().indexOf("Подтверждено:"); if (marker >= 0) { int end = second.trim().indexOf('\n', marker); spanned.setSpan(new android.text.style.ForegroundColorSpan(ink), marker, end < 0 ? spanned.length() : end, 0); } s.setText(spanned); texts.addView(s); } r.addView(texts, new LinearLayout.LayoutParams(0, -2, 1)); if (click != null) { TextView arrow = text("›", 24); if (compact) arrow.setPadding(dp(8), 0, dp(16), 0); arrow.setTextColor(sub); r.addView(arrow); r.setOnClickListener(v -> { if (!busy) click.run(); }); r.setFocusable(true); r.setContentDescription(title + ". " + second); } if (!compact) CabinetStyle.separator(c); c.addView(r); }
/**
 * When CabinetStyle.formAction returns true it has taken the action, and no button is added to
 * content.
 */
void button(String label, Runnable run) { if (CabinetStyle.formAction(root, label, run)) return; Button b = new Button(this); b.setText(label); CabinetStyle.action(b); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.bottomMargin = dp(12); content.addView(b, p); b.setOnClickListener(v -> { if (!busy) run.run(); }); }
/**
 * Single-line field on a transparent background with a 52dp minimum height, and the hint doubles
 * as its accessibility label.
 */
void inputStyle(EditText input, String hint) { input.setHint(hint); input.setContentDescription(hint); input.setTextSize(17); input.setTextColor(ink); input.setHintTextColor(sub); input.setSingleLine(); input.setBackgroundColor(Color.TRANSPARENT); input.setMinHeight(dp(52)); input.setPadding(dp(16), dp(12), dp(16), dp(12)); }

EditText field(LinearLayout c, String hint, String value) {
CabinetStyle.separator(c);
EditText input = new EditText(this);
inputStyle(input, hint); input.setText(value);
c.addView(input, new LinearLayout.LayoutParams(-1, -2));
// Amount tools are attached by matching the hint text, so these two hints must stay exactly as
// written.
if (hint.equals("Сумма") || hint.equals("Оклад")) CabinetStyle.amountTools(input, c);
return input;
}

void note(String message) { TextView t = text(message, 13); t.setTextColor(sub); content.addView(t); }

/**
 * Two pages draw their own screens without the shared load. Every other page calls frame before
 * job, so status exists when job writes to it.
 */
void load() {
if (page.equals("changes337")) { new AccountingChanges(this).load(); return; }
if (page.equals("new-book")) { bookEditor("", ""); return; }
frame("Учёт");
// The material and supplier name lists are loaded for every page, since editors on any page can
// use them.
job(t -> { owner217 = t.t.deviceId;
AccountingCatalog catalog = new AccountingCatalog(t); materialNames = catalog.names("names"); supplierNames = catalog.names("suppliers");
// Shared pages load their own data in their helpers, so only the catalogs are read here.
if (page.startsWith("shared-")) return;
if (page.equals("books")) { rows = t.books(); return; }
// On the "entry" page current is the entry itself. On other pages it is the book. rows always
// holds the book's entries.
archived217 = t.archived(book); current = page.equals("entry") ? t.entry(book, target) : t.book(book); rows = t.entries(book);
// Cleared before the scan so that badges read earlier do not stay after they are read.
unreadTargets.clear(); unreadEntries337.clear();
for (JSONObject delivery : t.scan("accounting-share:")) {
// Skips deliveries owned by another device or made for another book.
if (!t.t.deviceId.equals(delivery.optString("owner")) || !book.equals(delivery.optString("book"))) continue;
JSONObject unread = AccountingBadges.unreadEntries337(t.t, delivery.optString("id"));
java.util.Iterator<String> keys = unread.keys();
while (keys.hasNext()) { String key = keys.next(); unreadEntries337.put(key, unread.optString(key)); }
// For example, kind "debt" with target "d1" adds "debt:d1".
if (AccountingBadges.unread(t.t, delivery.optString("id"))) unreadTargets.add(delivery.optString("kind") + ":" + delivery.optString("target"));
}
// Each distinct author is looked up once. The map is built locally and assigned in one step, so
// readers never see it half filled.
Map<String, String> authors = new HashMap<>();
for (JSONObject row : rows) {
String author = row.optString("author");
if (author.isEmpty() || authors.containsKey(author)) continue;
JSONObject known = author.equals(owner217) ? t.t.account(false) : t.t.contact(author, false);
authors.put(author, known.optString("name", author.equals(owner217) ? "Вы" : "Автор записи"));
}
authorNames = authors;
}, this::render); }

/**
 * Linear search by id; an unknown id gives "Сотрудник".
 */
String name(String id) { for (JSONObject row : rows) if (row.optString("id").equals(id)) return row.optString("title"); return "Сотрудник"; }

/**
 * The currency defaults to RUB when the row has none.
 */
String money(JSONObject row) { return CabinetStyle.money(row.optLong("amount"), row.optString("currency", "RUB")); }

void render() {
// Only archived rows are listed here. Tapping one unarchives it and reloads, which redraws the
// list without it.
if (page.equals("archive")) { frame("Архив"); LinearLayout c = card(); for (JSONObject row : rows) if (archived217.contains(row.optString("id"))) row(c, row.optString("title"), "Нажмите, чтобы вернуть", () -> job(t -> t.archive(book, row.optString("id"), false), this::load)); return; }
if (page.equals("shared-list")) { new AccountingSharedScreen(this).list(); return; }
if (page.equals("shared-scope")) { new AccountingSharedScreen(this).scope(target); return; }
if (page.equals("catalog")) { new AccountingScreens(this).catalog(target); return; }
if (page.equals("suppliers")) { new AccountingScreens(this).suppliers(target); return; }
if (page.equals("object") || page.equals("expense")) { new CabinetExpenses(this).show(page.equals("object") ? target : ""); return; }
// Each book opens as a child activity with the "book" page.
if (page.equals("books")) { frame("Учёт"); LinearLayout c = card(); for (JSONObject row : rows) row(c, row.optString("title"), "", () -> openBook(row.optString("id"))); if (rows.isEmpty()) note("Создайте личный учёт для сотрудников, зарплат и долгов."); button("Создать учёт", () -> bookEditor("", "")); button("Доступные мне учёты", () -> open("shared-list", "")); note("Записи хранятся зашифрованно на этом устройстве в вашем аккаунте."); return; }
if (page.equals("entry")) { detail(); return; }
// Deleting the book finishes this screen once the job succeeds.
if (page.equals("settings")) { frame("Настройки учёта"); button("Скачать выписку Excel", () -> excel(current.optString("title"), rows)); LinearLayout c = card(); row(c, "Доступ", "Участники и права", () -> new AccountingAccess(this, "book", "", current.optString("title")).load()); row(c, "Справочник сотрудников", "Добавление, контакты и оклад", () -> open("employee", "")); row(c, "Архив", "Объекты и долги", () -> open("archive", "")); row(c, "Материалы и техника", "Справочник", () -> open("catalog", "names")); row(c, "Поставщики", "Общий справочник", () -> open("catalog", "suppliers")); row(c, "Переименовать учёт", current.optString("title"), () -> bookEditor(book, current.optString("title"))); button("Удалить учёт", () -> new AlertDialog.Builder(this).setTitle("Удалить учёт?").setMessage("Учёт и его записи исчезнут из списка. Общие справочники сохранятся.").setNegativeButton("Отмена", null).setPositiveButton("Удалить", (d, w) -> job(t -> t.deleteBook(book), this::finish)).show()); return; }
if (page.equals("book")) { new CabinetLedger(this).book(); return; }
if (page.equals("debt")) { new CabinetLedger(this).debts(); return; }
if (page.equals("salary")) { new CabinetLedger(this).salaries(); return; }
if (page.equals("rates")) { rates(); return; }
String heading = page.equals("employee") ? "Сотрудники" : page.equals("salary") ? "Зарплаты" : page.equals("debt") ? "Долги" : page.equals("object") ? name(target) : "Расходы без объекта";
// On the object page, expenses whose project equals target are shown. On the expense page, only
// expenses with no project are shown. On other pages rows match on kind, and archived rows are
// always skipped. Math.addExact throws ArithmeticException on overflow instead of wrapping. Salary
// rows get the employee's name and debt rows their direction before the amount and date.
frame(heading); LinearLayout c = card(); long sum = 0; ArrayList<JSONObject> shown = new ArrayList<>(); int count = 0; for (JSONObject row : rows) { String rowKind = row.optString("kind"); boolean visible = page.equals("object") ? rowKind.equals("expense") && target.equals(row.optString("project")) : rowKind.equals(page) && (!page.equals("expense") || row.optString("project").isEmpty()); if (!visible || archived217.contains(row.optString("id"))) continue; shown.add(row); count++; sum = Math.addExact(sum, row.optLong("amount")); String description = rowKind.equals("employee") ? row.optString("phone") : money(row) + " · " + row.optString("date"); if (rowKind.equals("salary")) description = name(row.optString("employee")) + " · " + description; if (rowKind.equals("debt")) description = (row.optString("direction").equals("we_owe") ? "Мы должны" : "Нам должны") + " · " + description; row(c, row.optString("title"), description, () -> open("entry", row.optString("id"))); }
// Exports exactly the rows shown on screen.
button("⚙ Скачать выписку Excel", () -> excel(heading, shown));
if (page.equals("expense")) note(AccountingValues.breakdown(shown));
// A new record on the object page is created as an expense whose parent is the object.
if (count == 0) note("Записей пока нет"); if (page.equals("salary") || page.equals("expense") || page.equals("object")) note("Всего: " + Accounting.amount(sum) + " ₽"); button(page.equals("employee") ? "Добавить сотрудника" : page.equals("salary") ? "Начислить зарплату" : page.equals("debt") ? "Добавить долг" : "Добавить расход", () -> editor(page.equals("object") ? "expense" : page, null, page.equals("object") ? target : "")); }

/**
 * A new id is made before saving so the same id can open the new book afterwards. When it was
 * opened from the new-book page, this screen closes once the book is open.
 */
void bookEditor(String id, String value) { frame(id.isEmpty() ? "Новый учёт" : "Название учёта"); formBack = page.equals("new-book") ? this::finish : this::load; EditText title = field(card(), "Название", value); String bookId = id.isEmpty() ? Accounting.id() : id; button("Сохранить", () -> job(t -> t.saveBook(bookId, title.getText().toString()), () -> { if (id.isEmpty()) { openBook(bookId); if (page.equals("new-book")) finish(); } else load(); })); }

/**
 * The remaining debt is the amount minus each payment's appliedAmount (or its amount if that is
 * absent) plus each debt_addition. For example, 1000 − 300 + 200 = 900. "Добавить операцию" opens
 * the shared scope when this debt's owned share has roles, and otherwise opens the payment editor.
 * The export holds the record and every row linked to it by the debt field.
 */
void detail() { String kind = current.optString("kind"); frame(current.optString("title")); LinearLayout c = card(); if (current.has("amount")) row(c, money(current), current.optString("date"), null); if (!current.optString("note").isEmpty()) row(c, "Комментарий", current.optString("note"), null); if (kind.equals("employee")) { row(c, "Телефон", current.optString("phone"), null); row(c, "Почта", current.optString("email"), null); button("Контактные данные", () -> new AccountingLinks(this).employee(target)); button("Оклад и история изменений", this::rates); button("Начислить зарплату", () -> editor("salary", null, target)); } if (kind.equals("debt")) { button("В архив", () -> job(t -> t.archive(book, target, true), this::finish)); row(c, current.optString("direction").equals("we_owe") ? "Мы должны" : "Нам должны", "", null); long left = current.optLong("amount"); for (JSONObject row : rows) if (target.equals(row.optString("debt"))) { if (row.optString("kind").equals("payment")) left -= row.optLong("appliedAmount", row.optLong("amount")); else if (row.optString("kind").equals("debt_addition")) left += row.optLong("amount"); row(c, "Платёж · " + money(row), row.optString("date"), () -> open("entry", row.optString("id"))); } row(c, "Осталось: " + Accounting.amount(left) + " ₽", "", null); button("Доступ", () -> new AccountingAccess(this, "debt", target, current.optString("title")).load()); button("Добавить операцию", () -> { JSONObject[] found = new JSONObject[1]; job(t -> found[0] = new AccountingOwner(t.t).find(book, "debt", target), () -> { if (found[0] != null && found[0].optJSONObject("roles").length() > 0) open("shared-scope", found[0].optString("id")); else editor("payment", null, target); }); }); } ArrayList<JSONObject> selected = new ArrayList<>(); selected.add(current); for (JSONObject row : rows) if (target.equals(row.optString("debt"))) selected.add(row); button("⚙ Скачать выписку Excel", () -> excel(current.optString("title"), selected));
String editText = kind.equals("payment") || kind.equals("debt_addition") ? "Изменить сумму или удалить" : "Редактировать";
// Payments and debt additions are changed in the debt editor, and everything else in the general
// editor.
Runnable editAction = kind.equals("payment") || kind.equals("debt_addition") ? () -> AccountingDebtEditor.open(this, current, null, this::load) : () -> editor(kind, current, "");
button(editText, editAction);
// After the record is hidden, the detail screen closes.
if (!kind.equals("payment") && !kind.equals("debt_addition")) button("Удалить запись", () -> new AlertDialog.Builder(this).setTitle("Удалить запись?").setMessage("Связанные записи и расчёты будут проверены перед удалением.").setNegativeButton("Отмена", null).setPositiveButton("Удалить", (d, w) -> job(t -> t.hide(book, target), this::finish)).show()); }

/**
 * The frame is drawn before the job, so status is there while the rates load. The change form sets
 * formBack to rates, so Back returns to the list, and the date starts at today in ISO format.
 */
void rates() { frame("Оклад"); ArrayList<JSONObject> list = new ArrayList<>(); job(t -> list.addAll(t.rates(book, target)), () -> { LinearLayout c = card(); for (JSONObject row : list) row(c, row.optString("monthly_salary") + " ₽", "С " + row.optString("effective_date") + " · " + row.optString("comment"), null); if (list.isEmpty()) note("Оклад ещё не задан"); button("Изменить оклад", () -> { frame("Изменить оклад"); formBack = this::rates; LinearLayout r = card(); EditText salary = field(r, "Оклад", ""); EditText date = field(r, "Действует с", LocalDate.now().toString()); EditText comment = field(r, "Комментарий", ""); DateField.attach(date, "Действует с"); note("Сохраняет оклад с выбранной даты. Старые начисления не меняются. Автоматическое начисление пока не включено."); button("Сохранить", () -> job(t -> t.rate(book, target, salary.getText().toString(), date.getText().toString(), comment.getText().toString()), this::rates)); }); }); }

void editor(String kind, JSONObject row, String parent) {
// Expenses use their own editor, so the general form below is used for the other kinds.
if (kind.equals("expense")) { new AccountingScreens(this).expenseEditor(row, parent); return; }
// The id is fixed when the form opens, so a new record keeps one id. Employees and objects get no
// amount field, so amount stays null for them.
frame(row == null ? "Новая запись" : "Редактирование"); formBack = this::load; LinearLayout c = card(); String id = row == null ? Accounting.id() : row.optString("id"); EditText title = kind.equals("expense") ? new AccountingScreens(this).auto(c, "Наименование", row == null ? "" : row.optString("title"), materialNames) : field(c, kind.equals("employee") ? "Имя сотрудника" : "Название", row == null ? (kind.equals("salary") ? "Зарплата" : kind.equals("payment") ? "Платёж" : "") : row.optString("title")); EditText amount = kind.equals("employee") || kind.equals("object") ? null : field(c, "Сумма", row == null ? "" : Accounting.amount(row.optLong("amount"))); EditText date = field(c, "Дата", row == null ? LocalDate.now().toString() : row.optString("date")); DateField.attach(date, "Дата");
EditText comment = field(c, "Комментарий", row == null ? "" : (kind.equals("expense") ? AccountingValues.plain(row.optString("note")) : row.optString("note"))); EditText phone = kind.equals("employee") ? field(c, "Телефон", row == null ? "" : row.optString("phone")) : null; EditText email = kind.equals("employee") ? field(c, "Почта", row == null ? "" : row.optString("email")) : null; EditText quantity = kind.equals("expense") ? field(c, "Количество", row == null ? "" : AccountingValues.quantity(row.optString("note"))[0]) : null; Spinner unit = new Spinner(this); Spinner payment = new Spinner(this);
EditText supplier = kind.equals("expense") ? new AccountingScreens(this).auto(c, "Поставщик / арендодатель", row == null ? "" : row.optString("supplier"), supplierNames) : null;
// The unit list is rebuilt whenever the title changes. It keeps the chosen unit if the new list
// contains it and a quantity is entered. Otherwise it selects the default unit for the title,
// falling back to index 0. The salary spinner starts with an empty-id placeholder, so ids.size()
// == 1 means there are no employees. Direction index 1 maps to owed_to_us.
if (kind.equals("expense")) { String[] baseUnit = {row == null ? AccountingValues.defaultUnit(title.getText().toString()) : AccountingValues.quantity(row.optString("note"))[1]}; Runnable units = () -> { String current = baseUnit[0]; if (unit.getSelectedItem() != null) current = unit.getSelectedItem().toString(); String[] items = AccountingValues.equipment(title.getText().toString()) ? AccountingValues.TIME : AccountingValues.MATERIAL; unit.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items)); int index = Arrays.asList(items).indexOf(current); unit.setSelection(Math.max(0, index < 0 || quantity.getText().toString().isEmpty() ? Arrays.asList(items).indexOf(AccountingValues.defaultUnit(title.getText().toString())) : index)); }; units.run(); c.addView(unit); AccountingScreens.watch(title, units); c.addView(text("Тип оплаты", 13)); payment.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, AccountingValues.MARKS)); payment.setSelection(row == null ? 0 : Math.max(0, Arrays.asList(AccountingValues.MARKS).indexOf(AccountingValues.mark(row.optString("note"))))); c.addView(payment); TextView total = text("", 13); c.addView(total); if (amount != null) AccountingScreens.watch(amount, () -> { try { total.setText("Итого: " + Accounting.amount(AccountingValues.money(amount.getText().toString())) + " ₽"); } catch (Exception ignored) { total.setText(""); } }); } Spinner direction = new Spinner(this); if (kind.equals("debt")) { direction.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"Мы должны", "Нам должны"})); direction.setSelection(row != null && row.optString("direction").equals("owed_to_us") ? 1 : 0); c.addView(direction); } Spinner employee = new Spinner(this); ArrayList<String> ids = new ArrayList<>(); ArrayList<String> names = new ArrayList<>(); if (kind.equals("salary")) { ids.add(""); names.add("Выберите сотрудника"); for (JSONObject r : rows) if (r.optString("kind").equals("employee")) { ids.add(r.optString("id")); names.add(r.optString("title")); } employee.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names)); employee.setSelection(Math.max(0, ids.indexOf(row == null ? parent : row.optString("employee")))); c.addView(employee); note("Ручное начисление. Не создаёт повторный долг автоматически."); if (ids.size() == 1) note("Сначала добавьте сотрудника: настройки учёта → Справочник сотрудников."); } if (kind.equals("payment")) note("Если платёж больше остатка, разница создаст встречный долг.");
EditText finalTitle = title; EditText finalDate = date; EditText finalAmount = amount; EditText finalPhone = phone; EditText finalEmail = email; EditText finalQuantity = quantity; Spinner finalUnit = unit; Spinner finalPayment = payment; EditText finalSupplier = supplier;
button("Сохранить", () -> {
// Form values are read on the UI thread before the background job starts.
String titleValue = finalTitle.getText().toString(); String dateValue = finalDate.getText().toString(); String noteValue = comment.getText().toString();
String amountValue = finalAmount == null ? "" : finalAmount.getText().toString();
// ids is empty for every kind except salary. For salary, the placeholder at position 0 gives an
// empty employee.
String employeeValue = ids.isEmpty() ? "" : ids.get(employee.getSelectedItemPosition());
// Computed for every kind but stored only for debts.
String directionValue = direction.getSelectedItemPosition() == 1 ? "owed_to_us" : "we_owe";
String phoneValue = finalPhone == null ? "" : finalPhone.getText().toString();
String emailValue = finalEmail == null ? "" : finalEmail.getText().toString();
String quantityValue = finalQuantity == null ? "" : finalQuantity.getText().toString();
String unitValue = finalUnit.getSelectedItem() == null ? "" : finalUnit.getSelectedItem().toString();
// With nothing selected, the first payment mark is used.
String paymentValue = finalPayment.getSelectedItem() == null ? AccountingValues.MARKS[0] : finalPayment.getSelectedItem().toString();
String supplierValue = finalSupplier != null ? finalSupplier.getText().toString() : "";
job(t -> {
// An edited record is a copy made through its JSON text, so the shown row changes only when the
// reload after saving runs.
JSONObject item = row == null ? t.record(book, kind, id, titleValue, dateValue, noteValue) : new JSONObject(row.toString()).put("title", titleValue).put("date", dateValue).put("note", noteValue);
// The amount is parsed on the worker thread. A parse error goes down job's error path and shows
// its message, without saving.
if (finalAmount != null) item.put("amount", AccountingValues.money(amountValue));
if (kind.equals("expense")) item.put("note", AccountingValues.note(noteValue, quantityValue, unitValue, paymentValue, titleValue)).put("supplier", supplierValue);
if (kind.equals("employee")) item.put("phone", phoneValue).put("email", emailValue);
if (kind.equals("salary")) item.put("employee", employeeValue);
if (kind.equals("debt")) item.put("direction", directionValue);
if (kind.equals("payment")) item.put("debt", parent);
if (kind.equals("expense") && !parent.isEmpty()) item.put("project", parent);
// Save and Cancel both end by reloading the page that opened the form.
t.save(item); }, this::load); }); button("Отмена", this::load); }

/**
 * The bytes are built before the picker opens and kept in pendingExcel. Request code 220 ties the
 * picker's result to onActivityResult. A build error shows a status message and opens no picker.
 */
void excel(String title, java.util.List<JSONObject> source) { try { pendingExcel = AccountingExcel.expenses(title, source); startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").putExtra(Intent.EXTRA_TITLE, "Выписка.xlsx"), 220); } catch (Exception e) { status.setText("Не удалось создать выписку"); } }
byte[] pendingExcel;
/**
 * pendingExcel is cleared before the result checks, so a cancelled picker drops the bytes. The
 * write runs on the io thread, behind any job already queued there.
 */
@Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); if (request != 220) return; byte[] bytes = pendingExcel; pendingExcel = null; if (result != RESULT_OK || data == null || data.getData() == null || bytes == null) return; android.net.Uri uri = data.getData(); io.execute(() -> { try (OutputStream out = getContentResolver().openOutputStream(uri)) { if (out == null) throw new IOException(); out.write(bytes); runOnUiThread(() -> status.setText("Выписка сохранена")); } catch (Exception e) { runOnUiThread(() -> status.setText("Не удалось сохранить выписку")); } }); }
}
