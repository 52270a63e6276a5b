/*
 * Shows the business cabinet, one page at a time, in a single activity. onCreate reads the intent
 * extras and picks a page from the mode extra. Each page method sets back and reload. It runs its
 * network calls through job on a single-thread executor, then posts the drawing to the UI thread
 * with ui. Drawing starts with frame, which replaces the whole screen, so card, row, field, note
 * and button always add to the page that frame built last. The shared fields busy, after, back and
 * reload tie these steps together: a job can name the next page with then, and onResume redraws
 * the page through reload.
 */
package am.iri.next;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The business "Кабинет". Without a mode it lists the account's company cards (each opens its
 * document cabinet), the groups and contracts other companies opened to it, the accounting books
 * and the notices. The mode extra opens one page instead: a company card's settings, a new
 * contract, the notices of a company, or what the group chat asks for a contract (its workspace,
 * its documents, a new act or invoice, an act or invoice, a request for a document, a file).
 */
public final class BusinessActivity extends Activity {
    /**
     * business() puts this prefix before its route. For example, "/notices?profile=x" is sent as
     * "/api/business/v1/notices?profile=x". Calls through client.api pass their own paths and do
     * not use it.
     */
    static final String ROOT = "/api/business/v1";
    /**
     * Job lets page work throw checked exceptions. job() catches them on the io thread and turns
     * them into a status message instead of a crash.
     */
    interface Job { void run() throws Exception; }

    /**
     * One job at a time, in order. A job started while another runs is dropped.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * True while a job runs. CabinetStyle's header, form and floating actions ignore taps then.
     */
    boolean busy;
    /**
     * The client is created in onCreate before any page is chosen. If creating it throws, the
     * activity closes with a sign-in toast. business() reuses its token.
     */
    CabinetDocuments client;
    /**
     * Each of these comes from an intent extra of the same name, read through extra(), so an extra
     * that is absent gives "" and never null.
     */
    String mode = "", profile = "", contract = "";
    /**
     * The "data" extra is parsed as JSON in onCreate. If it is missing or invalid, this stays an
     * empty object, and optString reads on it give "".
     */
    JSONObject data = new JSONObject();
    /**
     * These are photo file paths from the "businessPhotos" extra. A saved act uploads them into
     * the contract's documents. Without the extra the list stays empty.
     */
    ArrayList<String> photos = new ArrayList<>();
    /**
     * frame builds new views for both fields each time it runs. Any helper that adds to content or
     * root must therefore run after frame on the current page.
     */
    LinearLayout root, content;
    /**
     * This is null until the first frame. job checks for null before showing the loading text, and
     * its error path builds a frame when no page exists yet.
     */
    TextView status;
    /**
     * back is what the header's back and the system back do on the current page; reload redraws
     * the current page with fresh data when the user returns from a screen this one started.
     */
    Runnable back = this::finish, reload;
    /**
     * then() writes this on the io thread and job reads it on the UI thread, so it is volatile.
     * job reads it once and clears it, so a page runs at most once.
     */
    volatile Runnable after;
    /**
     * The startActivity override sets this and onResume clears it, so only a return from a screen
     * that this activity launched triggers a reload.
     */
    boolean childOpened;
    /**
     * These text colours are read once in onCreate and used by every helper that makes text,
     * fields and checkboxes.
     */
    int ink, muted;

    /**
     * Converts density-independent pixels to pixels for this activity's display.
     */
    int dp(int value) { return CabinetStyle.dp(this, value); }

    /**
     * Builds a JSON object from alternating keys and values, such as obj("id", id, "name", value).
     */
    JSONObject obj(Object... values) { return CabinetDocuments.object(values); }

    /**
     * Turns an absent string extra into "". Callers can then test isEmpty() without a null check.
     */
    String extra(String name) {
        String value = getIntent().getStringExtra(name);
        return value == null ? "" : value;
    }

    /**
     * Work posted from the io thread is dropped once the screen is closing.
     */
    void ui(Runnable work) {
        // The check runs when the work reaches the UI thread, not when it is posted. A job that
        // ends after the user has left draws nothing.
        runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) work.run(); });
    }

    /**
     * Every caller runs on the UI thread: onCreate, a click handler or a ui callback. busy is
     * therefore read and set in one place, before the work is queued.
     */
    void job(Job work) {
        if (busy) return;
        busy = true;
        // On the first load, as in home(), no frame exists yet. The loading text is skipped there,
        // and the status line appears with the first page.
        if (status != null) status.setText("Загрузка…");
        // The work runs on the io thread. Anything it shows must go through ui(), and it chooses
        // the next page with then().
        io.execute(() -> {
            try {
                work.run();
                // A page the job moves on to starts after busy is cleared, so it may run jobs of
                // its own.
                ui(() -> {
                    busy = false;
                    // The job's own ui() posts were queued earlier from the same thread and run
                    // first. status here is therefore the status line of the page the job just
                    // drew.
                    status.setText("");
                    // after is read and cleared before it runs, so the next page runs once even if
                    // it starts another job that sets after again.
                    Runnable next = after;
                    after = null;
                    if (next != null) next.run();
                });
            } catch (Exception failure) {
                // A failed job never moves on: the page it named with then() is dropped, and the
                // user stays on the form with the message.
                after = null;
                // A stale revision (409) asks for a refresh; a refusal says access is missing.
                int code = failure instanceof StageSession.AuthFailure ? ((StageSession.AuthFailure) failure).status : 0;
                String message = code == 409 ? "Данные изменились. Обновите страницу перед повтором."
                        : code == 403 || code == 404 ? "Нет доступа к этим данным."
                        : "Не удалось выполнить действие. Проверьте соединение и права доступа.";
                // If the very first load fails, no page exists yet. A bare "Кабинет" frame is
                // built so the message has a status line, and the current back still closes or
                // returns.
                ui(() -> { busy = false; if (status == null) frame("Кабинет", back); status.setText(message); });
            }
        });
    }

    /**
     * Called from a job: the page to show once it has finished.
     */
    void then(Runnable page) { after = page; }

    /** Calls a business route outside the cabinet ("/profiles", "/notices", "/finance") with the cabinet's session. */
    JSONObject business(String route, JSONObject body) throws Exception {
        client.check();
        // The route is appended to ROOT. A failing response reaches job() as an exception, and the
        // status of an AuthFailure picks the message.
        JSONObject result = StageSession.api(this, ROOT + route, body, client.token);
        client.check();
        return result;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        ink = DirectoryStyle.ink(this);
        muted = DirectoryStyle.muted(this);
        mode = extra("mode");
        profile = extra("profile");
        contract = extra("contract");
        try {
            // An empty extra keeps the default empty object. Bad JSON is caught and also gives an
            // empty object, so the later optString reads never see null.
            if (!extra("data").isEmpty()) data = new JSONObject(extra("data"));
        } catch (Exception invalid) {
            data = new JSONObject();
        }
        // This is null when the extra is absent, and the empty list from the field declaration
        // then stays in place.
        ArrayList<String> chosen = getIntent().getStringArrayListExtra("businessPhotos");
        if (chosen != null) photos = chosen;
        try {
            // Creating the client may throw. In that case no page is drawn and the activity
            // finishes, so no code below runs without a client.
            client = new CabinetDocuments(this);
        } catch (Exception signedOut) {
            Toast.makeText(this, "Войдите в ИРИ и повторите", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // "finance-entry" opens an act or invoice with its answer buttons, and "finance-preview"
        // opens it for viewing only. An empty or unknown mode shows the home list.
        switch (mode) {
            case "profile-settings": settings(profile); break;
            case "new-contract": newContract(); break;
            case "notices": notices(profile); break;
            case "documents": documents(); break;
            case "finance-new": financeNew(data); break;
            case "finance-entry": entry(contract, true); break;
            case "finance-preview": entry(contract, false); break;
            case "request": request(); break;
            case "chat-file": chatFile(data.optString("file")); break;
            case "chat-workspace": case "contract": case "workspace-item": case "chat-contract-version":
                workspace(); break;
            default: home();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Every launch through this activity's startActivity sets the flag: opening a cabinet, a
        // group or accounting. onResume then reads the page again.
        childOpened = true;
        super.startActivity(intent);
    }

    @Override
    protected void onResume() {
        // If a job is still running on return, childOpened stays set, and the reload happens on a
        // later resume.
        super.onResume();
        // Back from a screen this page opened (a cabinet, the viewer), the page is read again.
        if (childOpened && reload != null && !busy) { childOpened = false; reload.run(); }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while a job runs. The page that the job names through then() is shown
        // when it finishes.
        if (busy) return;
        back.run();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running job. Any ui() work it still posts is dropped by the
        // isDestroyed check.
        io.shutdownNow();
        super.onDestroy();
    }

    // ------------------------------------------------------------------ page parts

    /**
     * Header, a scrolling content column and a status line. CabinetStyle.floating and
     * formAction expect exactly this order.
     */
    void frame(String title, Runnable back) {
        // The back field is replaced on every frame, so the system back and the header back follow
        // the newest page.
        this.back = back;
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(CabinetStyle.background(this));
        // setContentView replaces the previous page's views completely. Old rows and buttons and
        // their listeners are no longer shown.
        setContentView(root);
        // The root is new on every frame, so the insets are asked for again and applied as padding
        // of the new root.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Rect safe = SafeInsets.read(insets, true);
            view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            return insets;
        });
        root.requestApplyInsets();
        root.addView(CabinetStyle.header(this, title, back));
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(12), dp(16), dp(24));
        scroll.addView(content);
        // Zero height with weight 1 lets the scroll area take all the space between the header and
        // the status line.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // status is made with text(), so it gets the same padding as the other lines. muted then
        // replaces the ink colour.
        status = text("", 13);
        status.setTextColor(muted);
        root.addView(status);
    }

    TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(DateField.display(value));
        view.setTextColor(ink);
        view.setTextSize(size);
        view.setPadding(dp(16), dp(10), dp(16), dp(10));
        return view;
    }

    LinearLayout card() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        CabinetStyle.card(card);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(16);
        // Each card is appended to the current content with a 16 dp bottom margin. Cards therefore
        // stack in the order the page creates them.
        content.addView(card, params);
        return card;
    }

    /**
     * Rows with an action get an arrow; taps are ignored while a job runs.
     */
    void row(LinearLayout card, String title, String second, Runnable click) {
        CabinetStyle.separator(card);
        LinearLayout line = new LinearLayout(this);
        line.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView main = text(title, 17);
        // When a second line follows, the title's bottom padding shrinks to 2 dp, so the two lines
        // read as one item.
        main.setPadding(dp(16), dp(10), dp(16), dp(second.isEmpty() ? 10 : 2));
        texts.addView(main);
        if (!second.isEmpty()) {
            TextView below = text(second, 13);
            below.setTextColor(muted);
            below.setPadding(dp(16), 0, dp(16), dp(10));
            texts.addView(below);
        }
        line.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        if (click != null) {
            TextView arrow = text("›", 24);
            arrow.setTextColor(muted);
            line.addView(arrow);
            // The accessibility description joins both lines, for example "Уведомления. События в
            // кабинетах".
            line.setContentDescription(title + ". " + second);
            line.setOnClickListener(view -> { if (!busy) click.run(); });
        }
        card.addView(line);
    }

    /**
     * "Сохранить" and "Отмена" go to the header through CabinetStyle.formAction; other labels
     * become buttons at the end of the content.
     */
    void button(String label, Runnable action) {
        // formAction returns true when it took the label into the header. In that case no button
        // is added to the content.
        if (CabinetStyle.formAction(root, label, action)) return;
        Button button = new Button(this);
        button.setText(label);
        CabinetStyle.action(button);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(12);
        content.addView(button, params);
        // The same busy guard as rows, so a tap during a job is ignored and not queued.
        button.setOnClickListener(view -> { if (!busy) action.run(); });
    }

    EditText field(LinearLayout card, String hint, String value) {
        CabinetStyle.separator(card);
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setContentDescription(hint);
        input.setText(value);
        input.setTextSize(17);
        input.setTextColor(ink);
        input.setHintTextColor(muted);
        // Fields start as single lines. requestForm switches its field back to several lines.
        input.setSingleLine();
        // A transparent background removes the default field underline, and the card's separators
        // divide the fields instead.
        input.setBackgroundColor(0);
        input.setMinHeight(dp(52));
        input.setPadding(dp(16), dp(12), dp(16), dp(12));
        card.addView(input, new LinearLayout.LayoutParams(-1, -2));
        return input;
    }

    void note(String message) {
        TextView view = text(message, 13);
        view.setTextColor(muted);
        content.addView(view);
    }

    /**
     * Any role not listed, including "viewer" or an empty role, is shown as view only.
     */
    static String roleName(String role) {
        switch (role) {
            case "owner": return "Владелец";
            case "editor": return "Редактор";
            case "accountant": return "Бухгалтер";
            case "contributor": return "Просмотр и добавление";
            default: return "Только просмотр";
        }
    }

    /**
     * Invoices have two states and acts three. An unknown state gives the waiting text: an act
     * marked "paid" shows "Ждёт приёмки".
     */
    static String stateName(JSONObject entry) {
        String state = entry.optString("state");
        if (entry.optString("kind").equals("invoice")) return state.equals("paid") ? "Оплачен" : "Ждёт оплаты";
        return state.equals("accepted") ? "Принят" : state.equals("rejected") ? "На исправлении" : "Ждёт приёмки";
    }

    /**
     * Only the ISO year-month-day form parses. A value such as "1.3.2024" returns false, and the
     * form shows its date message.
     */
    static boolean isoDate(String value) {
        try { LocalDate.parse(value); return true; } catch (Exception invalid) { return false; }
    }

    void openCabinet(JSONObject company) {
        // The company goes to the cabinet screen both as its id and as the whole JSON card.
        startActivity(new Intent(this, CabinetDocumentsActivity333.class)
                .putExtra("profile", company.optString("id")).putExtra("company374", company.toString()));
    }

    void openGroup(String set, String title) {
        startActivity(new Intent(this, CabinetDocumentsActivity333.class)
                .putExtra("sharedCabinetSet", set).putExtra("sharedCabinetTitle", title));
    }

    /**
     * Opens a downloaded or generated file read-only in the viewer.
     */
    void view(File file, String mime, String name) {
        // Only the file name is passed, with the readOnly flag inside the cabinet374 extra.
        MediaOrigin.open(this, new Intent(this, MediaViewerActivity.class).putExtra("file", file.getName())
                .putExtra("mime", mime).putExtra("name", name)
                .putExtra("cabinet374", obj("readOnly", true).toString()), null);
    }

    /**
     * A generated PDF arrives inline; it is written to the media folder only after its size and
     * checksum match.
     */
    File generated(JSONObject response) throws Exception {
        // The response carries the PDF as Base64 under "data", with its byte count under "size"
        // and its checksum under "sha".
        byte[] bytes = Base64.decode(response.getString("data"), Base64.NO_WRAP);
        // A decoded length that differs from "size", or that exceeds CabinetDocuments.MAX, is
        // rejected before anything is written.
        if (bytes.length != response.getInt("size") || bytes.length > CabinetDocuments.MAX) throw new IOException("Invalid document");
        // A random name means each preview gets its own file, and earlier previews are not
        // overwritten.
        File file = new File(MediaTransfer.root(this), UUID.randomUUID() + ".pdf");
        try {
            try (FileOutputStream output = new FileOutputStream(file)) { output.write(bytes); }
            if (!CabinetDocuments.hash(file).equals(response.getString("sha"))) throw new IOException("Checksum");
            return file;
        } catch (Exception failure) {
            // A partly written file, or one with the wrong checksum, is deleted. The exception is
            // then thrown again, so job() shows the failure message.
            file.delete();
            throw failure;
        }
    }

    // ------------------------------------------------------------------ home

    void home() {
        // reload is set before the job, so a return from a child screen reads the lists again.
        reload = this::home;
        job(() -> {
            // The two requests run in sequence. If either fails, the whole page fails and job()
            // shows its message.
            JSONArray companies = business("/profiles", null).getJSONArray("profiles");
            JSONArray shared = client.api("/shared", null).getJSONArray("sets");
            ui(() -> {
                // Back on the home list closes the activity.
                frame("Кабинет", this::finish);
                DirectoryStyle.section(content, "Компании");
                LinearLayout list = card();
                for (int i = 0; i < companies.length(); i++) {
                    JSONObject company = companies.optJSONObject(i);
                    row(list, company.optString("name"), roleName(company.optString("role")), () -> openCabinet(company));
                }
                // The placeholder row has no click, so it gets no arrow.
                if (companies.length() == 0) row(list, "Карточек компании пока нет",
                        "Добавьте свою компанию кнопкой «＋», чтобы хранить документы и договоры.", null);
                // The "Открыты мне" section and its card are added only when at least one group is
                // opened to this account.
                if (shared.length() > 0) {
                    DirectoryStyle.section(content, "Открыты мне");
                    LinearLayout opened = card();
                    for (int i = 0; i < shared.length(); i++) {
                        JSONObject set = shared.optJSONObject(i);
                        row(opened, set.optString("title"), set.optString("company") + " · " + roleName(set.optString("role")),
                                () -> openGroup(set.optString("id"), set.optString("title")));
                    }
                }
                DirectoryStyle.section(content, "Ещё");
                LinearLayout more = card();
                row(more, "Уведомления", "События в кабинетах", () -> notices(""));
                row(more, "Учёт", "Объекты, расходы, долги и зарплаты",
                        () -> startActivity(new Intent(this, AccountingActivity215.class)));
                // The floating button opens an empty company form through settings(""), and back
                // then returns to home.
                CabinetStyle.floating(root, "＋", "Новая карточка компании", () -> settings(""));
            });
        });
    }

    // ------------------------------------------------------------------ company card

    /**
     * An empty id makes a new card owned by this account; otherwise the card is read again, so the
     * form shows what the server holds.
     */
    void settings(String id) {
        // A form has no reload. A return from a child screen then keeps the text the user typed.
        reload = null;
        // Opened straight in settings mode, leaving closes the activity. Reached from home, it
        // returns to the home list.
        Runnable leave = mode.equals("profile-settings") ? this::finish : this::home;
        if (id.isEmpty()) { settingsForm(null, leave); return; }
        job(() -> {
            JSONArray companies = business("/profiles", null).getJSONArray("profiles");
            JSONObject found = null;
            // The loop goes through all companies. If ids repeat, the last match wins.
            for (int i = 0; i < companies.length(); i++) if (companies.getJSONObject(i).optString("id").equals(id)) found = companies.getJSONObject(i);
            // This copy is effectively final, so the ui lambda below can capture it.
            JSONObject company = found;
            ui(() -> {
                if (company == null) { frame("Карточка компании", leave); note("Карточка недоступна."); }
                else settingsForm(company, leave);
            });
        });
    }

    void settingsForm(JSONObject company, Runnable leave) {
        boolean fresh = company == null;
        JSONObject card = fresh ? new JSONObject() : company;
        // The id of a new card is fixed when the form is built, so a repeated save makes one card.
        String id = fresh ? UUID.randomUUID().toString() : card.optString("id");
        // A new card is always editable. An existing card is editable only for the owner or editor
        // roles.
        boolean editable = fresh || card.optString("role").equals("owner") || card.optString("role").equals("editor");
        frame(fresh ? "Новая карточка компании" : "Карточка компании", leave);
        LinearLayout main = card();
        EditText name = field(main, "Название", card.optString("name"));
        EditText inn = field(main, "ИНН", card.optString("inn"));
        inn.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText kpp = field(main, "КПП", card.optString("kpp"));
        kpp.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText address = field(main, "Адрес", card.optString("address"));
        EditText director = field(main, "Руководитель", card.optString("director"));
        EditText phone = field(main, "Телефон", card.optString("phone"));
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        EditText email = field(main, "Почта", card.optString("email"));
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText bank = field(main, "Банковские реквизиты", card.optString("bank"));
        DirectoryStyle.section(content, "Прайс-лист работ");
        LinearLayout prices = card();
        // The price list lives as "n | name | unit | price" lines in this field, which TariffRows
        // rewrites on every edit.
        EditText tariffs = new EditText(this);
        tariffs.setText(card.optString("tariffs"));
        // An existing card passes its id to TariffRows. A new card passes "", since the server has
        // no card yet.
        TariffRows.attach(this, prices, tariffs, fresh ? "" : id);
        EditText[] fields = {name, inn, kpp, address, director, phone, email, bank};
        if (!editable) {
            // Read-only cards get disabled fields and a note, and return before any save or cancel
            // button is made.
            for (EditText field : fields) field.setEnabled(false);
            note("Изменять карточку могут владелец и редактор.");
            return;
        }
        button("Сохранить", () -> {
            FormErrors errors = new FormErrors();
            String value = name.getText().toString().trim();
            // A name of 161 characters, or one made only of spaces, fails this check.
            errors.require(name, !value.isEmpty() && value.length() <= 160, "Введите название до 160 знаков");
            String number = inn.getText().toString().trim();
            // An empty ИНН passes. One of 10 or 12 digits passes, and 11 digits fails.
            errors.require(inn, number.isEmpty() || number.matches("[0-9]{10}|[0-9]{12}"), "ИНН: 10 или 12 цифр");
            String mail = email.getText().toString().trim();
            errors.require(email, mail.isEmpty() || Patterns.EMAIL_ADDRESS.matcher(mail).matches(), "Проверьте почту");
            if (errors.show()) return;
            // Only name, ИНН and email are trimmed. The other fields are sent exactly as typed.
            JSONObject body = obj("id", id, "name", value, "inn", number, "kpp", kpp.getText().toString(),
                    "address", address.getText().toString(), "director", director.getText().toString(),
                    "phone", phone.getText().toString(), "email", mail, "bank", bank.getText().toString(),
                    "tariffs", tariffs.getText().toString());
            job(() -> {
                // The response is not read. Success is the absence of an exception, after which
                // the toast is shown and the page leaves.
                business("/profiles", body);
                ui(() -> Toast.makeText(this, "Карточка сохранена", Toast.LENGTH_SHORT).show());
                then(leave);
            });
        });
        button("Отмена", leave);
    }

    // ------------------------------------------------------------------ new contract

    /**
     * The contract becomes a contract group of the company's cabinet. Its prices start from the
     * company's price list; the other party is named, and joined by its ИНН when its company is
     * in ИРИ.
     */
    void newContract() {
        reload = null;
        frame("Новый договор", this::finish);
        // The id is fixed when the form is built, so pressing save again after a failure sends the
        // same contract id.
        String id = UUID.randomUUID().toString();
        LinearLayout main = card();
        EditText title = field(main, "Вид договора", "Договор подряда");
        EditText number = field(main, "Номер договора", "");
        // The date defaults to today in ISO form, which isoDate accepts as it is.
        EditText date = field(main, "Дата договора", LocalDate.now().toString());
        DateField.attach(date, "Дата договора");
        DirectoryStyle.section(content, "Заказчик");
        LinearLayout other = card();
        EditText counterparty = field(other, "Название или ФИО заказчика", "");
        EditText inn = field(other, "ИНН заказчика, если его компания в ИРИ", "");
        inn.setInputType(InputType.TYPE_CLASS_NUMBER);
        CheckBox consent = new CheckBox(this);
        consent.setText("Согласие на обработку персональных данных");
        consent.setTextColor(ink);
        consent.setPadding(dp(8), dp(8), dp(16), dp(8));
        other.addView(consent);
        DirectoryStyle.section(content, "Расценки");
        LinearLayout prices = card();
        EditText tariffs = new EditText(this);
        tariffs.setText(data.optString("tariffs"));
        TariffRows.attach(this, prices, tariffs, profile);
        button("Сохранить", () -> {
            FormErrors errors = new FormErrors();
            errors.require(title, !title.getText().toString().trim().isEmpty(), "Укажите вид договора");
            errors.require(number, !number.getText().toString().trim().isEmpty(), "Укажите номер");
            errors.require(counterparty, !counterparty.getText().toString().trim().isEmpty(), "Укажите заказчика");
            if (errors.show()) return;
            // The date is checked after the required fields and reported on the status line, not
            // on the field.
            if (!isoDate(date.getText().toString())) { status.setText("Укажите дату договора"); return; }
            JSONArray rows = new JSONArray();
            // Each price line goes through the same check. For example, "1 | Покраска | м² |
            // 350,50" becomes name "Покраска", unit "м²" and price "350.50".
            for (String line : tariffs.getText().toString().split("\n")) {
                // A limit of -1 keeps empty trailing parts. "1|a|b|" therefore has four parts, and
                // its empty price fails the number check.
                String[] parts = line.split("\\|", -1);
                // Lines without exactly four parts, or with an empty name, are skipped without a
                // message. The first part is never read.
                if (parts.length != 4 || parts[1].trim().isEmpty()) continue;
                try {
                    // A price of zero or below, or text that BigDecimal cannot parse, stops the
                    // save and names the work on the status line.
                    if (new BigDecimal(parts[3].trim().replace(',', '.')).signum() <= 0) throw new NumberFormatException();
                } catch (NumberFormatException invalid) {
                    status.setText("Укажите цену больше нуля для работы «" + parts[1].trim() + "»");
                    return;
                }
                rows.put(obj("name", parts[1].trim(), "unit", parts[2].trim(), "price", parts[3].trim().replace(',', '.')));
            }
            JSONObject body = obj("id", id, "profile", profile, "title", title.getText().toString().trim(),
                    "number", number.getText().toString().trim(), "date", date.getText().toString(),
                    "counterparty", counterparty.getText().toString().trim(), "counterpartyInn", inn.getText().toString().trim(),
                    "consent", consent.isChecked(), "tariffs", rows);
            job(() -> {
                // The contract is posted through the cabinet client, not business(), and the
                // activity closes once it succeeds.
                client.api("/contract", body);
                ui(() -> { Toast.makeText(this, "Договор создан", Toast.LENGTH_SHORT).show(); finish(); });
            });
        });
        button("Отмена", this::finish);
    }

    // ------------------------------------------------------------------ notices

    /**
     * An empty company lists the notices of every company.
     */
    void notices(String company) {
        reload = () -> notices(company);
        Runnable leave = mode.equals("notices") ? this::finish : this::home;
        job(() -> {
            // The company id is URL-encoded into the query. An empty company sends no profile
            // parameter.
            JSONArray rows = business("/notices" + (company.isEmpty() ? "" : "?profile=" + Uri.encode(company)), null)
                    .getJSONArray("notices");
            ui(() -> {
                frame("Уведомления", leave);
                LinearLayout list = card();
                // The "created" value is read as epoch milliseconds and shown in the device's time
                // zone.
                SimpleDateFormat time = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject notice = rows.optJSONObject(i);
                    row(list, notice.optString("text"), notice.optString("company") + " · "
                            + time.format(new Date(notice.optLong("created"))), () -> openNotice(notice));
                }
                if (rows.length() == 0) row(list, "Новых событий нет", "", null);
            });
        });
    }

    /**
     * A group opened to this account opens alone; anything else opens the company's cabinet.
     */
    void openNotice(JSONObject notice) {
        JSONObject company = notice.optJSONObject("card");
        // For example, a notice with a set and shared true opens only the group. A notice with a
        // set and a card, but not shared, opens the whole cabinet.
        if (!notice.optString("set").isEmpty() && (notice.optBoolean("shared") || company == null))
            openGroup(notice.optString("set"), notice.optString("setTitle"));
        else if (company != null) openCabinet(company);
        else status.setText("Карточка компании недоступна.");
    }

    // ------------------------------------------------------------------ contract pages

    /**
     * The documents of a contract are its cabinet group, opened alone.
     */
    void documents() {
        // The frame is drawn before the job, so the loading text and any error have a page to show
        // on.
        frame("Документы договора", this::finish);
        job(() -> {
            // Only the first set in the response is used. The activity then finishes behind the
            // group screen.
            JSONObject set = client.api("?set=" + Uri.encode(contract), null).getJSONArray("sets").getJSONObject(0);
            ui(() -> { openGroup(set.optString("id"), set.optString("title")); finish(); });
        });
    }

    /**
     * The contract's workspace: its terms, the acts and invoices, the requests between the
     * parties. A chat bubble for a request or a contract version shows that item first.
     */
    void workspace() {
        reload = this::workspace;
        job(() -> {
            // The contract id is sent as the set query, and the first set returned is taken as the
            // contract's group.
            JSONObject list = client.api("?set=" + Uri.encode(contract), null);
            JSONObject set = list.getJSONArray("sets").getJSONObject(0);
            // Without a profile extra the page takes the account's own side of the contract.
            String side = profile.isEmpty() ? set.optString("side", set.optString("profile")) : profile;
            // The finance data is asked for by contract and side. The side decides which party's
            // entries, requests and permissions come back.
            JSONObject finance = business("/finance?contract=" + Uri.encode(contract) + "&profile=" + Uri.encode(side), null);
            ui(() -> drawWorkspace(set, finance, side));
        });
    }

    void drawWorkspace(JSONObject set, JSONObject finance, String side) {
        // Back from the workspace closes the activity, even when the page was reached from a form.
        frame(set.optString("contractTitle", "Договор"), this::finish);
        JSONObject party = finance.optJSONObject("profile");
        JSONArray entries = finance.optJSONArray("entries"), requests = finance.optJSONArray("requests");
        // Missing arrays are treated as empty. The lists then show their placeholder rows instead
        // of failing.
        if (entries == null) entries = new JSONArray();
        if (requests == null) requests = new JSONArray();
        if (mode.equals("workspace-item")) {
            LinearLayout item = card();
            JSONObject found = null;
            // The request is matched by the "id" in the data extra. With repeated ids the last
            // match is shown.
            for (int i = 0; i < requests.length(); i++) if (requests.optJSONObject(i).optString("id").equals(data.optString("id"))) found = requests.optJSONObject(i);
            if (found == null) row(item, "Запрос не найден", "Возможно, договор изменился.", null);
            else row(item, "Запрос: " + found.optString("text"), found.optString("author"), null);
        }
        if (mode.equals("chat-contract-version")) {
            LinearLayout version = card();
            // For example, shown 2 and current 3 give "Редакция 2" with "Сейчас действует редакция
            // 3" below it.
            int shown = data.optInt("businessRevision"), current = set.optInt("contractRevision");
            row(version, "Редакция " + shown + (data.optString("businessLabel").isEmpty() ? "" : ": " + data.optString("businessLabel")),
                    shown == current ? "Действующая редакция" : "Сейчас действует редакция " + current, null);
        }
        LinearLayout terms = card();
        row(terms, set.optString("contractTitle"), set.optString("company") + " · " + set.optString("counterparty"), null);
        if (party != null) row(terms, party.optString("name"), party.optString("contractRole") + " · "
                + roleName(party.optString("role")), null);
        button("Документы договора", () -> openGroup(set.optString("id"), set.optString("title")));
        // This copy is effectively final, so the button lambdas can capture it, since entries was
        // reassigned above.
        JSONArray current = entries;
        // Act and invoice forms get the current entries and the invoice basis, which defaults to
        // "acts". They return to the workspace.
        if (finance.optBoolean("canCreateAct")) button("＋ Акт", () -> financeNew(obj("kind", "act", "entries", current,
                "invoiceBasis", finance.optString("invoiceBasis", "acts")), side, this::workspace));
        if (finance.optBoolean("canCreateInvoice")) button("＋ Счёт", () -> financeNew(obj("kind", "invoice", "entries", current,
                "invoiceBasis", finance.optString("invoiceBasis", "acts")), side, this::workspace));
        // The request button needs a party whose role is not "viewer". Without the profile object
        // it is hidden.
        if (party != null && !party.optString("role").equals("viewer")) button("Запросить документ", () -> requestForm(side, this::workspace));
        DirectoryStyle.section(content, "Акты и счета");
        LinearLayout money = card();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            JSONObject details = entry.optJSONObject("data");
            String total = details == null ? "" : details.optString("total");
            // A row shows the title and state, with the total added when present. A tap opens the
            // entry with answers allowed and back set to the workspace.
            row(money, details == null ? "Документ" : details.optString("title"), stateName(entry)
                    + (total.isEmpty() ? "" : " · " + total + " ₽"), () -> entryPage(entry.optString("id"), true, this::workspace));
        }
        if (entries.length() == 0) row(money, "Актов и счетов пока нет", "", null);
        DirectoryStyle.section(content, "Запросы");
        LinearLayout asked = card();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject item = requests.optJSONObject(i);
            row(asked, item.optString("text"), item.optString("author"), null);
        }
        if (requests.length() == 0) row(asked, "Запросов нет", "", null);
    }

    // ------------------------------------------------------------------ acts and invoices

    void financeNew(JSONObject request) { financeNew(request, profile, this::finish); }

    /**
     * A new act (works from the contract's prices, with the chat's photos attached) or a new
     * invoice (for accepted acts, or an amount such as an advance).
     */
    void financeNew(JSONObject request, String side, Runnable leave) {
        // No reload, so a return from the PDF viewer keeps the form's checked works and amounts.
        reload = null;
        job(() -> {
            // The create context is fetched fresh each time. It carries the revision, next
            // numbers, contract date and prices that the form sends back.
            JSONObject context = client.api("/create-context?set=" + Uri.encode(contract), null);
            ui(() -> {
                // Any kind other than "invoice", including an empty one, opens the act form.
                if (request.optString("kind").equals("invoice")) invoiceForm(context, request, side, leave);
                else actForm(context, side, leave);
            });
        });
    }

    void actForm(JSONObject context, String side, Runnable leave) {
        frame("Новый акт", leave);
        note(context.optString("title"));
        // Without a contract date the page shows only this note, with no fields or buttons.
        if (context.optString("date").isEmpty()) { note("Укажите дату в исходном договоре"); return; }
        LinearLayout main = card();
        EditText date = field(main, "Дата акта", LocalDate.now().toString());
        DateField.attach(date, "Дата акта");
        DirectoryStyle.section(content, "Работы из договора — отметьте и укажите объём");
        LinearLayout works = card();
        JSONArray tariffs = context.optJSONArray("tariffs");
        List<JSONObject> chosen = new ArrayList<>();
        List<CheckBox> boxes = new ArrayList<>();
        List<EditText> amounts = new ArrayList<>();
        // A missing price array gives no rows, and the placeholder row below is shown.
        for (int i = 0; tariffs != null && i < tariffs.length(); i++) {
            JSONObject tariff = tariffs.optJSONObject(i);
            CheckBox box = new CheckBox(this);
            box.setText(tariff.optString("name") + "\n" + tariff.optString("price") + " ₽ / " + tariff.optString("unit"));
            box.setTextColor(ink);
            box.setPadding(dp(8), dp(8), dp(16), dp(8));
            CabinetStyle.separator(works);
            works.addView(box);
            EditText quantity = field(works, "Объём", "");
            quantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            quantity.setVisibility(View.GONE);
            // The amount field appears only while its work is ticked. Submitting reads only ticked
            // works.
            box.setOnCheckedChangeListener((view, checked) -> quantity.setVisibility(checked ? View.VISIBLE : View.GONE));
            chosen.add(tariff); boxes.add(box); amounts.add(quantity);
        }
        if (chosen.isEmpty()) row(works, "В договоре нет расценок", "", null);
        LinearLayout more = card();
        EditText remarks = field(more, "Замечания (если есть)", "");
        if (!photos.isEmpty()) row(more, "Фото к акту: " + photos.size(), "Сохранятся в документах договора", null);
        // The request id changes only when the content changes, so a repeated save of the same act
        // makes one act.
        String[] request = {UUID.randomUUID().toString(), ""};
        // Index 0 is the preview action and index 1 is the save action. Both share request[], so a
        // preview and a save of the same content use one id.
        Runnable[] submit = new Runnable[2];
        for (int preview = 0; preview < 2; preview++) {
            // A fresh local in each loop pass, so each closure keeps its own preview flag.
            boolean onlyPreview = preview == 0;
            submit[preview] = () -> {
                JSONArray items = new JSONArray();
                for (int i = 0; i < chosen.size(); i++) {
                    if (!boxes.get(i).isChecked()) continue;
                    // A decimal comma becomes a dot, so "2,5" is sent as "2.5". A value that fails
                    // the check marks the field and stops the submit.
                    String value = amounts.get(i).getText().toString().trim().replace(',', '.');
                    try {
                        if (new BigDecimal(value).signum() <= 0) throw new NumberFormatException();
                    } catch (NumberFormatException invalid) {
                        amounts.get(i).setError("Укажите число больше нуля");
                        amounts.get(i).requestFocus();
                        return;
                    }
                    // The price JSON is copied before the tariff id and amount are added, so the
                    // entries in chosen stay unchanged for the next submit.
                    try { items.put(new JSONObject(chosen.get(i).toString()).put("tariff", chosen.get(i).optString("id")).put("quantity", value)); }
                    catch (Exception invalid) { return; }
                }
                // The checks run in order: amounts, then at least one work, then the date, each
                // stopping at the first problem.
                if (items.length() == 0) { status.setText("Выберите хотя бы одну работу"); return; }
                if (!isoDate(date.getText().toString())) { status.setText("Укажите дату акта"); return; }
                // The act number comes from the context's nextActNumber, defaulting to 1, and is
                // sent as a string.
                JSONObject payload = obj("set", contract, "revision", context.optInt("revision"), "kind", "act",
                        "number", String.valueOf(context.optInt("nextActNumber", 1)), "date", date.getText().toString(),
                        "contractDate", context.optString("date"), "automaticBasis", true, "autoNumber", true,
                        "items", items, "remarks", remarks.getText().toString(), "priceAgreement", false);
                // The payload is compared as text before the request and preview keys are added.
                // For example, changing an amount from 2 to 3 creates a new id.
                if (!payload.toString().equals(request[1])) { request[0] = UUID.randomUUID().toString(); request[1] = payload.toString(); }
                // The id is copied into a local before the job, so a later edit that replaces
                // request[0] does not change a running job.
                String id = request[0];
                job(() -> {
                    if (onlyPreview) {
                        // A preview returns the PDF inline, and generated() checks it before it
                        // opens in the viewer. Nothing is saved.
                        payload.put("request", id).put("preview", true);
                        File file = generated(client.api("/create-document", payload));
                        ui(() -> view(file, "application/pdf", "Акт.pdf"));
                        return;
                    }
                    // Photos go into the contract's documents first, each under a request id made
                    // from the act's, so a retry does not store them twice.
                    JSONArray stored = new JSONArray();
                    for (String path : photos) {
                        File photo = new File(path);
                        String name = photo.getName(), lower = name.toLowerCase(Locale.ROOT);
                        // The type comes from the file name's ending. Anything other than png,
                        // webp or heic is sent as image/jpeg.
                        String mime = lower.endsWith(".png") ? "image/png" : lower.endsWith(".webp") ? "image/webp"
                                : lower.endsWith(".heic") ? "image/heic" : "image/jpeg";
                        stored.put(client.upload(obj("localFile", name, "name", name, "mime", mime), side, contract, "act", "",
                                false, obj("title", "Фото к акту"),
                                UUID.nameUUIDFromBytes((id + ":" + path).getBytes(StandardCharsets.UTF_8)).toString(), percent -> { }));
                    }
                    // The upload results go into the act, so the saved act refers to the photos
                    // stored above.
                    payload.put("request", id).put("preview", false).put("photos", stored);
                    client.api("/create-document", payload);
                    ui(() -> Toast.makeText(this, "Акт сохранён в документах договора", Toast.LENGTH_SHORT).show());
                    then(leave);
                });
            };
        }
        // The preview button is added first and goes into the content. Save goes to the header
        // through formAction.
        button("Посмотреть PDF", submit[0]);
        button("Сохранить", submit[1]);
    }

    void invoiceForm(JSONObject context, JSONObject request, String side, Runnable leave) {
        frame("Новый счёт", leave);
        note(context.optString("title"));
        LinearLayout main = card();
        EditText date = field(main, "Дата счёта", LocalDate.now().toString());
        DateField.attach(date, "Дата счёта");
        // Acts that are accepted and have no invoice yet can be billed; the chat may preselect one.
        JSONArray entries = request.optJSONArray("entries");
        // Act ids already listed in any invoice's "acts" are collected, so those acts are not
        // offered again.
        List<String> billed = new ArrayList<>();
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            JSONArray acts = entry.optJSONObject("data") == null ? null : entry.optJSONObject("data").optJSONArray("acts");
            if (entry.optString("kind").equals("invoice")) for (int a = 0; acts != null && a < acts.length(); a++) billed.add(acts.optString(a));
        }
        List<String> actIds = new ArrayList<>();
        List<CheckBox> boxes = new ArrayList<>();
        if (request.optString("invoiceBasis", "acts").equals("acts")) {
            DirectoryStyle.section(content, "Акты");
            LinearLayout acts = card();
            for (int i = 0; entries != null && i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                // An act is offered only if it is accepted and not yet billed. Invoices, open acts
                // and billed acts are skipped.
                if (!entry.optString("kind").equals("act") || !entry.optString("state").equals("accepted") || billed.contains(entry.optString("id"))) continue;
                JSONObject details = entry.optJSONObject("data");
                CheckBox box = new CheckBox(this);
                box.setText((details == null ? "Акт" : details.optString("title")) + (details == null || details.optString("total").isEmpty()
                        ? "" : "\n" + details.optString("total") + " ₽"));
                box.setTextColor(ink);
                box.setPadding(dp(8), dp(8), dp(16), dp(8));
                // The box starts ticked only for the act named by the request's "preselectedAct".
                box.setChecked(entry.optString("id").equals(request.optString("preselectedAct")));
                CabinetStyle.separator(acts);
                acts.addView(box);
                actIds.add(entry.optString("id")); boxes.add(box);
            }
            // When no act can be billed, a hint points to the amount fields below.
            if (actIds.isEmpty()) row(acts, "Нет принятых актов без счёта", "Счёт можно выставить на сумму ниже", null);
        }
        DirectoryStyle.section(content, "Без акта");
        LinearLayout advance = card();
        EditText amount = field(advance, "Сумма, ₽", "");
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText purpose = field(advance, "Назначение", "Аванс по договору");
        String[] requestId = {UUID.randomUUID().toString(), ""};
        Runnable[] submit = new Runnable[2];
        for (int preview = 0; preview < 2; preview++) {
            boolean onlyPreview = preview == 0;
            submit[preview] = () -> {
                JSONArray acts = new JSONArray();
                for (int i = 0; i < actIds.size(); i++) if (boxes.get(i).isChecked()) acts.put(actIds.get(i));
                String sum = amount.getText().toString().trim().replace(',', '.');
                // The amount is checked only when no act is ticked. For example, "0,004" rounds to
                // 0.00 and is rejected, and "abc" fails to parse.
                if (acts.length() == 0) {
                    try {
                        if (new BigDecimal(sum).setScale(2, RoundingMode.HALF_UP).signum() <= 0) throw new NumberFormatException();
                    } catch (NumberFormatException invalid) {
                        amount.setError("Отметьте акты или укажите сумму больше нуля");
                        amount.requestFocus();
                        return;
                    }
                }
                if (!isoDate(date.getText().toString())) { status.setText("Укажите дату счёта"); return; }
                // The amount and purpose are sent even when acts are ticked. The invoice number
                // comes from nextInvoiceNumber, defaulting to 1.
                JSONObject payload = obj("set", contract, "revision", context.optInt("revision"), "kind", "invoice",
                        "number", String.valueOf(context.optInt("nextInvoiceNumber", 1)), "date", date.getText().toString(),
                        "contractDate", context.optString("date"), "acts", acts, "amount", sum,
                        "purpose", purpose.getText().toString().trim());
                // This uses the same id scheme as the act form: the same content reuses the id,
                // and changed content gets a new one.
                if (!payload.toString().equals(requestId[1])) { requestId[0] = UUID.randomUUID().toString(); requestId[1] = payload.toString(); }
                String id = requestId[0];
                job(() -> {
                    // Unlike the act form, preview and save post the same payload to the same
                    // route, differing only in the preview flag.
                    payload.put("request", id).put("preview", onlyPreview);
                    JSONObject result = client.api("/create-document", payload);
                    if (onlyPreview) {
                        File file = generated(result);
                        ui(() -> view(file, "application/pdf", "Счёт.pdf"));
                    } else {
                        ui(() -> Toast.makeText(this, "Счёт сохранён в документах договора", Toast.LENGTH_SHORT).show());
                        then(leave);
                    }
                });
            };
        }
        button("Посмотреть PDF", submit[0]);
        button("Сохранить", submit[1]);
    }

    /**
     * Used by the entry modes: the entry id is the contract extra, and leaving closes the
     * activity.
     */
    void entry(String id, boolean answer) { entryPage(id, answer, this::finish); }

    /**
     * An act or invoice: its state and sum, the document itself, and for the paying side the
     * answer (accept or return an act, mark an invoice paid). A preview only shows it.
     */
    void entryPage(String id, boolean answer, Runnable leave) {
        // reload redraws this entry. answer() relies on it to show the new state after a workflow
        // action.
        reload = () -> entryPage(id, answer, leave);
        job(() -> {
            JSONObject found = client.api("/document?id=" + Uri.encode(id), null);
            ui(() -> {
                JSONObject document = found.optJSONObject("document"), set = found.optJSONObject("set");
                // The ".pdf" ending is removed only at the end of the name, so "Акт 3.pdf" is
                // shown as "Акт 3".
                String title = document.optString("name").replaceFirst("\\.pdf$", "");
                frame(document.optString("kind").equals("invoice") ? "Счёт" : "Акт", leave);
                LinearLayout main = card();
                row(main, title, stateName(document) + (document.optString("total").isEmpty() ? "" : " · " + document.optString("total") + " ₽"), null);
                if (set != null) row(main, set.optString("contractTitle"), set.optString("company") + " · " + set.optString("counterparty"), null);
                // This starts a second job from the finished page. It downloads the document and
                // opens it read-only in the viewer.
                button("Открыть документ", () -> job(() -> {
                    File file = client.download(document, percent -> { });
                    ui(() -> view(file, document.optString("mime"), document.optString("name")));
                }));
                // Previews, and entries where the server denies answering, stop here with only the
                // open button.
                if (!answer || !found.optBoolean("canAnswer")) return;
                // An open act can be accepted. Returning it is offered only while it is not
                // already rejected.
                if (document.optString("kind").equals("act") && !document.optString("state").equals("accepted")) {
                    button("Принять акт", () -> answer(document, "accept"));
                    if (!document.optString("state").equals("rejected")) button("Вернуть на исправление", () -> answer(document, "reject"));
                }
                if (document.optString("kind").equals("invoice") && !document.optString("state").equals("paid"))
                    button("Отметить оплаченным", () -> answer(document, "paid"));
            });
        });
    }

    void answer(JSONObject document, String action) {
        job(() -> {
            // The entry's revision is sent with the action. If the entry has changed since, a 409
            // gives the refresh message.
            client.api("/workflow", obj("id", document.optString("id"), "revision", document.optInt("revision"), "action", action));
            // reload still points to this entry page, so after the action the entry is read and
            // drawn again.
            then(reload);
        });
    }

    // ------------------------------------------------------------------ requests and files

    void request() { requestForm(profile, this::finish); }

    /**
     * Asks the other party of the contract for a document; the request shows in the contract's
     * workspace and chat.
     */
    void requestForm(String side, Runnable leave) {
        // No reload, so returning to this form keeps the typed text.
        reload = null;
        frame("Запросить документ", leave);
        LinearLayout main = card();
        EditText text = field(main, "Какой документ нужен", "");
        // This field is made single-line by field() and is switched to several lines here for a
        // longer description.
        text.setSingleLine(false);
        text.setMinLines(3);
        // The id is fixed when the form is built, so sending again after a failure reuses it.
        String id = UUID.randomUUID().toString();
        button("Отправить запрос", () -> {
            String value = text.getText().toString().trim();
            if (value.isEmpty()) { text.setError("Опишите документ"); return; }
            job(() -> {
                client.api("/request", obj("set", contract, "profile", side, "text", value, "request", id));
                ui(() -> Toast.makeText(this, "Запрос отправлен", Toast.LENGTH_SHORT).show());
                then(leave);
            });
        });
    }

    /**
     * A file the chat shows opens in the viewer; the page closes behind it.
     */
    void chatFile(String file) {
        frame("Документ", this::finish);
        job(() -> {
            // The "file" value from the data extra is used as the document id in the query.
            JSONObject document = client.api("/document?id=" + Uri.encode(file), null).getJSONObject("document");
            File local = client.download(document, percent -> { });
            // The activity finishes right after launching the viewer, so back from the viewer
            // skips this empty page.
            ui(() -> { view(local, document.optString("mime"), document.optString("name")); finish(); });
        });
    }
}
