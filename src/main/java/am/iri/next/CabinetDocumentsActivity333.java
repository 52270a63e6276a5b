/*
 * Shows a company's cabinet documents, sorted into groups and numbered batches, and lets the user
 * open, edit, move, copy, delete, share and upload them; when launched with a saved import draft,
 * the same screen becomes a form that saves incoming files into the cabinet. Network work goes
 * through task, which runs one Job at a time on a single-thread executor and posts results back
 * through ui. On the main thread, render or importForm then rebuild the list from the documents,
 * sets and batches arrays that fetch replaced. The busy flag blocks new jobs and clicks while a
 * job runs, scope picks the group being viewed, and version lets fetch ask only for changes. In
 * import mode the per-file choices live in parallel arrays, and saveImportPlan persists them
 * before and after each upload, so a relaunch with the same draft skips finished files and reuses
 * their request ids.
 */
package am.iri.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Patterns;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CabinetDocumentsActivity333 extends Activity {
    /**
     * Request code passed to the system file picker; onActivityResult ignores any result that
     * carries another code.
     */
    private static final int PICK_SHARED_DOCUMENT = 430;
    /**
     * KINDS and LABELS are parallel: spinner position i shows LABELS[i] and is saved as KINDS[i],
     * so reordering one array without the other would store the wrong kind.
     */
    static final String[] KINDS = {"document", "invoice", "act", "payment", "contract"};
    static final String[] LABELS = {"Документ", "Счёт", "Акт", "Чек", "Договор"};
    /**
     * Set once in onCreate before frame(); text() and button() read them, so views built earlier
     * would get colour 0.
     */
    int ink, muted, accent;
    CabinetDocuments client;
    CabinetPreviews previews;
    /**
     * profile is the company id sent with most requests; an empty scope means the overview of all
     * groups, otherwise it holds the id of the group being viewed; role comes from the server and
     * gates editing; query holds the live search text.
     */
    String profile = "", scope = "", role = "viewer", query = "";
    LinearLayout root, list;
    TextView status;
    EditText search;
    ProgressBar progress;
    /**
     * A single thread, so jobs and the fetch that ends most of them run strictly one after another
     * in submission order.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Read and written only on the main thread: task sets it before submitting and clears it in
     * posted work, while button() and the drag handlers ignore input as long as it is set.
     */
    boolean busy;
    /**
     * fetch replaces these arrays wholesale on the main thread instead of editing them in place,
     * so a job still holding an older array keeps a consistent snapshot.
     */
    JSONArray documents = new JSONArray(), sets = new JSONArray(), batches = new JSONArray();
    /**
     * Token from the last full response, sent back so the server can answer "unchanged"; load()
     * clears it to force a complete list.
     */
    String version = "";
    /**
     * Rows read from a saved import draft; a non-empty list switches the whole screen into import
     * mode, so render returns early and fetch rebuilds importForm instead.
     */
    final ArrayList<JSONObject> imports = new ArrayList<>();
    /**
     * One request id per import row, built from the draft id and the row index, so a retried
     * upload after a restart reuses the same id.
     */
    final ArrayList<String> requests = new ArrayList<>();
    /**
     * Indexes of import rows already uploaded; these are skipped when saving resumes and persisted
     * in the plan as "complete".
     */
    final Set<Integer> uploaded = new HashSet<>();
    /**
     * Ids of documents ticked in selection mode, kept in the order they were picked.
     */
    private final Set<String> selectedFiles = new LinkedHashSet<>();
    private boolean selectingFiles;
    /**
     * Non-null only while a drag started by liftDocument is in progress; it undoes the greying,
     * the root drag listener runs it on DRAG_ENDED, and while it is set a second drag cannot
     * start.
     */
    Runnable restoreDragSource;
    /**
     * True between launching the file picker and receiving its result; saved across recreation, so
     * onCreate and onResume hold off their own load until the result arrives.
     */
    private boolean awaitingSharedFile;
    /**
     * Created on the first forward to chats and kept for later forwards until onDestroy closes it.
     */
    private SignalTransport shareTransport;
    /**
     * Shredder bar that stays hidden except while a deletable document is being dragged or the
     * shred animation is playing.
     */
    private TextView shredTarget;
    /**
     * A non-empty sharedCabinetSet means the screen was opened for one group shared with this
     * user; pickedSet keeps the scope from when the picker was launched, since scope can change or
     * the screen can be recreated before the result.
     */
    private String sharedCabinetSet = "", sharedCabinetTitle = "", pickedSet = "";
    /**
     * Import rows removed with "Убрать файл"; they get no card, are not uploaded and are saved as
     * "excluded" in the plan.
     */
    private final Set<Integer> excludedImports = new HashSet<>();
    /**
     * Draft key suffix used both to read the import rows in onCreate and to write the plan back in
     * saveImportPlan.
     */
    String draftID = "";
    /**
     * Stored draft object; its "rows", "plan", "set", "locked" and "profile" entries drive import
     * mode, and saveImportPlan writes into the same object.
     */
    JSONObject draftData = new JSONObject();
    /**
     * Target group for every imported file; changing it in importForm clears each row's batch and
     * target because they belong to the old group.
     */
    String importSet = "";
    /**
     * Set once saving starts and persisted in the plan; while true every import field is disabled,
     * so the plan cannot change mid-upload or after a relaunch.
     */
    boolean importLocked;
    /**
     * Arrays indexed like imports and allocated on the first importForm call; a null importTitles
     * entry means the default title is kept, and completedIds receives the server id of each
     * upload, which attach-copy needs.
     */
    String[] importModes, importTargets, importKinds, importBatches, completedIds, importTitles;
    /**
     * Company card passed in by the caller; when present it supplies the header title and enables
     * the settings and new-contract buttons on the overview.
     */
    JSONObject company;
    /**
     * Converts density-independent pixels to pixels and rounds, e.g. 16 at density 2.75 gives 44.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Shorthand for building request bodies from alternating key and value arguments.
     */
    JSONObject obj(Object... values) {
        return CabinetDocuments.object(values);
    }

    /**
     * Posts work to the main thread and drops it when the activity is finishing or destroyed, so
     * results from jobs that finish after the screen closes never reach dead views.
     */
    void ui(Runnable work) {
        runOnUiThread(() -> {
            if (!isFinishing() && !isDestroyed()) work.run();
        });
    }

    /**
     * Base label in the ink colour with 12 dp side and 8 dp vertical padding; callers recolour it
     * for muted text.
     */
    TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(ink);
        view.setPadding(dp(12), dp(8), dp(12), dp(8));
        return view;
    }

    /**
     * Flat accent-coloured button; taps while busy are dropped rather than queued, so a double tap
     * cannot start a second job.
     */
    Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(accent);
        button.setTextSize(14f);
        button.setBackgroundColor(0);
        button.setOnClickListener(view -> { if (!busy) action.run(); });
        return button;
    }

    /**
     * Creates a rounded 24 dp card, appends it to parent with a 14 dp bottom margin and returns it
     * for the caller to fill.
     */
    LinearLayout box(LinearLayout parent) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(CabinetStyle.surface(this));
        background.setCornerRadius(dp(24));
        card.setBackground(background);
        card.setPadding(dp(4), dp(8), dp(4), dp(8));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(14);
        parent.addView(card, params);
        return card;
    }

    /**
     * Roles allowed to change documents and groups; "contributor" is not among them, but render
     * separately lets it add documents.
     */
    boolean write() {
        return Arrays.asList("owner", "editor", "accountant").contains(role);
    }

    /**
     * Reads the launch extras and any import draft, creates the client, builds the views, then
     * either asks for a company or loads the list; any exception on the way shows the sign-in
     * toast and closes the screen.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Text colour follows the dark theme: white on dark, near-black otherwise.
        ink = DirectoryStyle.dark(this) ? 0xffffffff : 0xff1c1c1e;
        muted = 0xff8e8e93;
        accent = AppAppearance.accent(this);
        // A missing extra becomes "", which means no company has been chosen yet.
        profile = getIntent().getStringExtra("profile");
        if (profile == null) profile = "";
        sharedCabinetSet = getIntent().getStringExtra("sharedCabinetSet");
        if (sharedCabinetSet == null) sharedCabinetSet = "";
        // For a shared group the scope is pinned to that group, and the header's back action
        // finishes instead of returning to the overview.
        if (!sharedCabinetSet.isEmpty()) {
            scope = sharedCabinetSet;
            sharedCabinetTitle = getIntent().getStringExtra("sharedCabinetTitle");
        }
        // Restores the picker state saved in onSaveInstanceState, so a screen recreated while the
        // picker is open still knows where to put the files.
        awaitingSharedFile = state != null && state.getBoolean("awaitingSharedFile");
        if (state != null) pickedSet = state.getString("pickedSet", "");
        try {
            String data = getIntent().getStringExtra("company374");
            if (data != null) company = new JSONObject(data);
            String draft = getIntent().getStringExtra("cabinetDraft");
            // Import rows come from secure storage under the draft key; a draft without "rows"
            // throws, and the screen closes through the catch below.
            if (draft != null) {
                draftID = draft;
                try (SignalTransport transport = new SignalTransport(this, true)) {
                    draftData = transport.read("cabinet-import333:" + draft);
                    JSONArray saved = draftData.getJSONArray("rows");
                    for (int i = 0; i < saved.length(); i++) {
                        imports.add(saved.getJSONObject(i));
                        // nameUUIDFromBytes is deterministic, so row 0 of a draft "d" always
                        // hashes the text "d:0" into the same id on every launch.
                        requests.add(UUID.nameUUIDFromBytes((draft + ":" + i).getBytes(StandardCharsets.UTF_8)).toString());
                    }
                    importSet = draftData.optString("set");
                    importLocked = draftData.optBoolean("locked");
                    String savedProfile = draftData.optString("profile");
                    // The company saved with the draft overrides the launch extra, so a resumed
                    // import goes to the company it was started for.
                    if (!savedProfile.isEmpty()) profile = savedProfile;
                }
            }
            // Created last inside the try, so a failing draft read still closes the screen before
            // any view exists.
            client = new CabinetDocuments(this);
        } catch (Exception technicalFailure) {
            Toast.makeText(this, "Войдите в ИРИ и повторите", Toast.LENGTH_LONG).show();
            finish(); return;
        }
        // CabinetPreviews needs the client, and frame() must run before root is used below.
        previews = new CabinetPreviews(this, client); frame();
        // The root accepts only drags whose local state is a document, which keeps it receiving
        // DRAG_ENDED so the source's greying and the shredder are reset wherever the drop lands.
        root.setOnDragListener((view, event) -> {
            if (event.getAction() == DragEvent.ACTION_DRAG_ENDED && restoreDragSource != null) { restoreDragSource.run(); restoreDragSource = null; }
            return event.getAction() == DragEvent.ACTION_DRAG_STARTED && event.getLocalState() instanceof JSONObject;
        });
        previews.watch(root);
        // With neither a profile nor a shared group, the user picks a company first.
        // While a picker result is awaited the list is loaded after it arrives, so the result's
        // job is not refused as busy.
        if (profile.isEmpty() && sharedCabinetSet.isEmpty()) chooseCompany(); else if (!awaitingSharedFile) load();
    }

    /**
     * Builds the fixed chrome once: header, thin progress bar, scrolling list, status line, search
     * box and shredder bar; render and importForm later refill only list.
     */
    void frame() {
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(CabinetStyle.background(this)); setContentView(root);
        root.setOnApplyWindowInsetsListener((view, value) -> { Rect bars = SafeInsets.read(value, true); view.setPadding(bars.left, bars.top, bars.right, bars.bottom); return value; });
        root.requestApplyInsets();
        // In import mode the title is "В кабинет"; otherwise the shared group's title, then the
        // company name, then "Документы" are tried in that order.
        String title = imports.isEmpty() ? (sharedCabinetTitle != null && !sharedCabinetTitle.isEmpty()
                ? sharedCabinetTitle : (company == null ? "Документы" : company.optString("name", "Документы"))) : "В кабинет";
        // Back steps out one level at a time: first it leaves selection mode, then it returns from
        // a group to the overview (own company only), and only then finishes.
        root.addView(CabinetStyle.header(this, title, () ->
                { if (selectingFiles) { selectingFiles = false; selectedFiles.clear(); render(); }
                else if (sharedCabinetSet.isEmpty() && !scope.isEmpty()) { scope = ""; render(); }
                else finish(); }));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setVisibility(View.GONE);
        // A 3 dp strip kept hidden until task shows it.
        root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));
        ScrollView scroll = new ScrollView(this); list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL); list.setPadding(dp(16), dp(12), dp(16), dp(12));
        scroll.addView(list); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        status = text("", 13); status.setTextColor(muted); root.addView(status);
        search = new EditText(this); search.setSingleLine(); search.setHint("Поиск документов");
        DirectoryStyle.search(search); root.addView(search);
        shredTarget = text("▤  Уничтожитель", 14); shredTarget.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        shredTarget.setVisibility(View.GONE); root.addView(shredTarget);
        shredTarget.setOnDragListener(this::dropToShredder);
        // Each keystroke stores the text and rebuilds the whole list through render.
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence c, int a, int b, int d) {} public void afterTextChanged(Editable e) {}
            public void onTextChanged(CharSequence c, int a, int b, int d) { query = c.toString(); render(); } });
        // In import mode render does nothing, so searching would have no effect and the box is
        // hidden.
        if (!imports.isEmpty()) search.setVisibility(View.GONE);
    }

    /**
     * Remembers each view's enabled state from before a job, so restoreControls puts back views
     * that were already disabled instead of enabling everything; views are keyed by identity.
     */
    final IdentityHashMap<View, Boolean> enabledBefore = new IdentityHashMap<>();
    /**
     * Disables the view and, recursively, all its descendants, recording each one's previous state
     * first.
     */
    void suspendControls(View view) {
        enabledBefore.put(view, view.isEnabled()); view.setEnabled(false);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) suspendControls(((ViewGroup) view).getChildAt(i));
    }
    /**
     * Views created while the job ran, e.g. by render, are not in the map and keep the state they
     * were built with.
     */
    void restoreControls() {
        for (Map.Entry<View, Boolean> entry : enabledBefore.entrySet()) entry.getKey().setEnabled(entry.getValue());
        enabledBefore.clear();
    }

    /**
     * Work run off the main thread; any exception it throws becomes a status message in task.
     */
    interface Job { void run() throws Exception; }
    /**
     * Refuses silently while another job runs, so callers must not rely on the job starting;
     * otherwise it disables the list, shows an indeterminate bar and runs the job on io.
     */
    void task(Job job) {
        // Work that the job posts through ui is queued before the reset posted in finally, so it
        // still runs with busy set, and a task() started directly inside such posted work would be
        // refused.
        if (busy) return; busy = true; suspendControls(list); progress.setIndeterminate(true);
        progress.setVisibility(View.VISIBLE); status.setText("");
        io.execute(() -> {
            try { job.run(); } catch (Exception technicalFailure) {
                // A 409 from the server means the data changed since it was loaded; it gets its
                // own message telling the user to refresh, and every other failure gets a generic
                // message.
                ui(() -> status.setText(technicalFailure instanceof StageSession.AuthFailure
                        && ((StageSession.AuthFailure) technicalFailure).status == 409
                        ? "Данные изменились. Обновите список перед повтором."
                        : "Не удалось выполнить действие. Проверьте соединение и права доступа."));
            }
            finally { ui(() -> { busy = false; restoreControls(); progress.setVisibility(View.GONE); }); }
        });
    }

    /**
     * Fetches the user's company cards with the client's token and lists them as buttons; tapping
     * one sets profile and loads its documents.
     */
    void chooseCompany() {
        task(() -> { JSONObject response = StageSession.api(this, "/api/business/v1/profiles", null, client.token); client.check();
            ui(() -> { list.removeAllViews(); JSONArray profiles = response.optJSONArray("profiles");
                if (profiles != null) for (int i = 0; i < profiles.length(); i++) {
                    JSONObject item = profiles.optJSONObject(i);
                    // In import mode, companies where the user is only a viewer are hidden, since
                    // viewers cannot add documents.
                    if (!imports.isEmpty() && item.optString("role").equals("viewer")) continue;
                    box(list).addView(button(item.optString("name"), () -> { profile = item.optString("id"); load(); })); }
                if (profiles == null || profiles.length() == 0) list.addView(text("Нет доступных карточек компании", 16)); }); });
    }

    /**
     * Fetches the document list for the company or the shared group and, unless the server reports
     * no change, swaps in the new arrays and redraws on the main thread.
     */
    void fetch() throws Exception {
        // For example profile "a b" with version "7" gives "?profile=a%20b&version=7"; the version
        // is appended without encoding.
        String cursor = "?" + (sharedCabinetSet.isEmpty() ? "profile=" + Uri.encode(profile) : "set=" + Uri.encode(sharedCabinetSet))
                + (version.isEmpty() ? "" : "&version=" + version);
        JSONObject response;
        try {
            response = client.api(cursor, null);
        } catch (StageSession.AuthFailure access) {
            // For a shared group, 401, 403 and 404 mean access was withdrawn: the lists are
            // emptied and a notice shown instead of an error; other failures, and all failures for
            // an own company, reach task.
            if (sharedCabinetSet.isEmpty() || (access.status != 401 && access.status != 403
                    && access.status != 404)) throw access;
            version = "";
            ui(() -> { documents = new JSONArray(); sets = new JSONArray(); batches = new JSONArray();
                role = "viewer"; render(); status.setText("Доступ к группе закрыт."); });
            return;
        }
        // An unchanged list keeps the current arrays and skips redrawing.
        if (response.optBoolean("unchanged")) return;
        // getJSONArray and getString throw when a field is missing, so a malformed response fails
        // the job before any state changes.
        JSONArray nextDocuments = response.getJSONArray("documents"), nextSets = response.getJSONArray("sets");
        JSONArray nextBatches = response.getJSONArray("batches");
        // Written on the io thread; the next fetch that reads it also runs on io.
        String nextRole = response.getString("role"); version = response.optString("version");
        ui(() -> { documents = nextDocuments; sets = nextSets; batches = nextBatches; role = nextRole;
            // In a shared group the company id is taken from the first set, so later uploads and
            // notes use the owning company.
            if (!sharedCabinetSet.isEmpty() && sets.optJSONObject(0) != null) {
                profile = sets.optJSONObject(0).optString("profile", profile);
            }
            // In import mode the form is rebuilt so new groups and batches appear in its spinners.
            if (imports.isEmpty()) render(); else importForm(); });
    }

    /**
     * Clears the version so the server sends a full list; used at start, by "Обновить" and after
     * picking a company.
     */
    void load() { version = ""; task(this::fetch); }

    /**
     * Collects the documents of one group in list order; the id "" selects documents that have no
     * group.
     */
    ArrayList<JSONObject> members(String id) {
        ArrayList<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < documents.length(); i++) {
            JSONObject item = documents.optJSONObject(i);
            // The isNull test is needed because optString on a JSON null returns the text "null",
            // which would match no group.
            String owner = item.isNull("set") ? "" : item.optString("set");
            if (owner.equals(id)) result.add(item);
        }
        return result;
    }

    /**
     * True when the group with this id carries a contract; an unknown id gives false.
     */
    private boolean contractSet(String id) {
        for (int i = 0; i < sets.length(); i++) if (sets.optJSONObject(i).optString("id").equals(id)) return sets.optJSONObject(i).has("contract");
        return false;
    }

    /**
     * Unknown or empty ids fall back to "Документы", so ungrouped documents match a search for
     * that word.
     */
    String setName(String id) {
        for (int i = 0; i < sets.length(); i++) if (sets.optJSONObject(i).optString("id").equals(id)) return sets.optJSONObject(i).optString("title");
        return "Документы";
    }

    /**
     * Case-insensitive substring test on "name group-title"; an empty query matches everything,
     * and "акт" matches both a file "Акт 5" and any file in a group named "Акты".
     */
    boolean matches(JSONObject item) {
        return (item.optString("name") + " " + setName(item.optString("set")))
                .toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    /**
     * Rebuilds the list from the current arrays; it does nothing before frame() or in import mode.
     * With a scope it shows one group as full rows with the selection bar; without one it shows
     * ungrouped documents and one card per group with tiles.
     */
    void render() {
        if (list == null || !imports.isEmpty()) return;
        // Preview bindings for the old rows are cleared before those rows are removed.
        previews.clearViews(); list.removeAllViews();
        // Company settings and contract creation appear only on the overview and only when company
        // data came with the launch.
        if (company != null && scope.isEmpty()) {
            list.addView(button("⚙ Настройки карточки", () -> startActivity(new Intent(this,
                    BusinessActivity.class).putExtra("mode", "profile-settings").putExtra("profile", profile)
                    .putExtra("data", company.toString()))));
            if (Arrays.asList("owner", "editor").contains(role)) {
                list.addView(button("＋ Создать договор", () -> startActivity(new Intent(this,
                        BusinessActivity.class).putExtra("mode", "new-contract").putExtra("profile", profile)
                        .putExtra("data", company.toString()))));
            }
        }
        if (write()) list.addView(button("＋ Новая группа", () -> editSet(null)));
        list.addView(button("Обновить", this::load));
        // Inside one group; a shared group shows no title here because the header already carries
        // it.
        if (!scope.isEmpty()) {
            if (sharedCabinetSet.isEmpty()) list.addView(text(setName(scope), 20));
            if (selectingFiles) {
                LinearLayout bar = box(list);
                bar.addView(text("Выбрано: " + selectedFiles.size(), 15));
                bar.addView(button("Отмена", () -> { selectingFiles = false; selectedFiles.clear(); render(); }));
                Button inIri = button("Отправить в ИРИ", () -> shareSelected(true));
                Button spread = button("Поделиться или сохранить", () -> shareSelected(false));
                inIri.setEnabled(!selectedFiles.isEmpty()); spread.setEnabled(!selectedFiles.isEmpty());
                bar.addView(inIri); bar.addView(spread);
            } else {
                // Contributors may add files even though write() is false for them.
                if (write() || "contributor".equals(role)) list.addView(button("＋ Добавить документ",
                        this::pickSharedDocument));
                if (!members(scope).isEmpty()) list.addView(button("Выбрать документы", () -> {
                    selectingFiles = true; render(); }));
            }
            // Contract groups skip the empty notice because they still show their generated
            // contract tile.
            if (members(scope).isEmpty() && sets.length() > 0 && !contractSet(scope)) {
                list.addView(text("В этой группе пока нет документов", 15));
            }
            // Generated contract and consent tiles for the viewed group, plus a button for new
            // contract documents when the user can write.
            for (int i = 0; i < sets.length(); i++) if (sets.optJSONObject(i).optString("id").equals(scope)) {
                JSONObject folder = sets.optJSONObject(i);
                if (folder.has("contract")) {
                    generatedTile(list, folder, false);
                    if (folder.optBoolean("hasConsent367")) generatedTile(list, folder, true);
                    if (write()) list.addView(button("Создать документ", () -> new ContractEditor(
                            this, folder).show()));
                }
            }
            // Rows in a group view get no drop target; moving by drag works only on the overview.
            for (JSONObject item : members(scope)) if (matches(item)) docRow(box(list), item, false);
            return;
        }
        // Each ungrouped document is also a drop target: dropping another document on it links the
        // two into a new group.
        for (JSONObject item : members("")) if (matches(item)) {
            LinearLayout row = box(list); docRow(row, item, false); drop(row, null, item); }
        for (int i = 0; i < sets.length(); i++) {
            JSONObject set = sets.optJSONObject(i); ArrayList<JSONObject> files = members(set.optString("id"));
            // With a query, a group is shown if its title or any member matches; when the title
            // matches, all its tiles are shown unfiltered.
            if (!query.isEmpty() && !set.optString("title").toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))
                    && files.stream().noneMatch(this::matches)) continue;
            LinearLayout box = box(list); LinearLayout line = new LinearLayout(this); line.setGravity(Gravity.CENTER_VERTICAL);
            // A red dot marks a group holding any unseen document.
            TextView title = text(set.optString("title") + (files.stream().anyMatch(o -> o.optBoolean("unseen")) ? "  🔴" : ""), 17);
            title.setTypeface(null, Typeface.BOLD); line.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            if (write()) line.addView(button("⋯", () -> setMenu(set)));
            int sharedWith = set.optInt("sharedWithCount");
            // Only owners see the share count, and only when the group is shared with at least one
            // person.
            if ("owner".equals(role) && sharedWith > 0) {
                Button shared = button("👥 " + sharedWith, () -> groupAccess(set));
                shared.setContentDescription("Общий доступ: " + sharedWith);
                line.addView(shared);
            }
            title.setOnClickListener(view -> { scope = set.optString("id"); render(); });
            line.addView(button("›", () -> { scope = set.optString("id"); render(); })); box.addView(line);
            // Generated tiles count as documents, e.g. 3 files plus a contract plus a consent
            // shows 5.
            int countedDocuments = files.size() + (set.has("contract") ? 1 : 0) + (set.optBoolean("hasConsent367") ? 1 : 0);
            TextView count = text("Документов: " + countedDocuments, 12);
            count.setTextColor(muted);
            box.addView(count);
            if (set.has("contract")) {
                TextView counterparty = text(set.optString("counterparty"), 12);
                counterparty.setTextColor(muted); box.addView(counterparty);
            }
            HorizontalScrollView tiles = new HorizontalScrollView(this); tiles.setHorizontalScrollBarEnabled(false);
            LinearLayout tileRow = new LinearLayout(this); tiles.addView(tileRow); box.addView(tiles);
            // Files without batch links come first as plain tiles; batched files follow, grouped
            // under their batch.
            for (JSONObject file : files) {
                if (file.optJSONArray("batches") == null || file.optJSONArray("batches").length() == 0) addTile(tileRow, file);
            }
            // Keeps batches in the order they are first seen across files; a file linked to two
            // batches appears under both.
            LinkedHashMap<String, ArrayList<JSONObject>> byBatch = new LinkedHashMap<>();
            LinkedHashMap<String, Integer> numbers = new LinkedHashMap<>();
            for (JSONObject file : files) {
                JSONArray links = file.optJSONArray("batches");
                for (int linkIndex = 0; links != null && linkIndex < links.length(); linkIndex++) {
                    JSONObject link = links.optJSONObject(linkIndex); String batchId = link.optString("id");
                    byBatch.computeIfAbsent(batchId, ignored -> new ArrayList<>()).add(file);
                    // If links to one batch carry different numbers, the last one seen sets the
                    // label.
                    numbers.put(batchId, link.optInt("number"));
                }
            }
            for (Map.Entry<String, ArrayList<JSONObject>> batch : byBatch.entrySet()) {
                LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL);
                tileRow.addView(column);
                TextView label = text("Комплект №" + numbers.get(batch.getKey()), 11); label.setTextColor(muted);
                label.setGravity(Gravity.CENTER); column.addView(label);
                // The bracket spans as many tiles as the batch holds and is 16dp tall, the same
                // height as the spacer in addTile.
                column.addView(new BatchBracket(this, batch.getValue().size(), accent),
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(16)));
                LinearLayout row = new LinearLayout(this); column.addView(row);
                for (JSONObject file : batch.getValue()) addTile(row, file);
            }
            // Generated tiles come after all file tiles in the strip.
            if (set.has("contract")) {
                generatedTile(tileRow, set, false);
                if (set.optBoolean("hasConsent367")) generatedTile(tileRow, set, true);
            }
            // The whole card accepts drops for moving or copying a document into this group.
            drop(box, set, null);
        }
        // Shown only when the company has neither documents nor groups at all.
        if (documents.length() == 0 && sets.length() == 0) list.addView(text(
                "Документов пока нет. Отправьте файл из чата в деловой кабинет.", 15));
    }

    /**
     * Tiles are a fixed 126 dp wide, matching generatedTile, so the tile strip scrolls evenly.
     */
    void addTile(LinearLayout row, JSONObject item) {
        LinearLayout tile = new LinearLayout(this); tile.setOrientation(LinearLayout.VERTICAL);
        tile.setPadding(dp(4), 0, dp(4), 0);
        // Tiles ignore selection mode, so on the overview only rows of ungrouped documents can be
        // ticked.
        row.addView(tile, new LinearLayout.LayoutParams(dp(126), ViewGroup.LayoutParams.WRAP_CONTENT));
        JSONArray links = item.optJSONArray("batches");
        // Spacers matching the label and bracket above batched tiles.
        if (links == null || links.length() == 0) {
            tile.addView(text("", 11));
            tile.addView(new View(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(16)));
        }
        docRow(tile, item, true);
    }

    /**
     * Builds one document entry: a media box with an icon under a preview image, then the title
     * and a status line. vertical=true gives the tile form used in group cards; in selection mode
     * the entry only toggles its checkbox and the info button is omitted.
     */
    void docRow(LinearLayout row, JSONObject item, boolean vertical) {
        LinearLayout line = new LinearLayout(this);
        line.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        TextView icon = text(item.optString("mime").equals("application/pdf") ? "▤ PDF" : "▤", 18);
        icon.setTextColor(accent); icon.setGravity(Gravity.CENTER);
        GradientDrawable badge = new GradientDrawable();
        badge.setColor(CabinetStyle.background(this)); badge.setCornerRadius(dp(12)); icon.setBackground(badge);
        // The preview is stacked above the icon, so the icon shows until previews.bind supplies an
        // image.
        FrameLayout mediaBox = new FrameLayout(this); mediaBox.addView(icon, new FrameLayout.LayoutParams(-1, -1));
        ImageView preview = new ImageView(this);
        mediaBox.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        // Tiles get a full-width 112 dp preview; rows get a 46 by 58 dp thumbnail.
        line.addView(mediaBox, new LinearLayout.LayoutParams(
                vertical ? ViewGroup.LayoutParams.MATCH_PARENT : dp(46), dp(vertical ? 112 : 58)));
        previews.bind(preview, item);
        LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL);
        // Tiles show the bare file name without its extension.
        String name = vertical ? item.optString("name").replaceFirst("\\.[A-Za-z0-9]{1,12}$", "")
                : CabinetDocuments.fullName(item, sets);
        // A leading dot marks unseen documents. Tile names lose their extension, e.g. "Счёт
        // 12.pdf" becomes "Счёт 12"; an ending with over 12 characters or other symbols is kept.
        TextView title = text((item.optBoolean("unseen") ? "● " : "") + name, 13);
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); text.addView(title);
        // The status line adds notes for a receipt still awaited and for existing signed copies to
        // the action text.
        TextView meta = text(CabinetDocuments.action(item) + (item.optString("receiptStatus").equals("waiting")
                ? " · Ждём чек" : "") + (item.optInt("signedCopyCount") > 0
                ? " · Есть подписанная копия" : ""), 11);
        meta.setTextColor(muted); text.addView(meta);
        line.addView(text, new LinearLayout.LayoutParams(
                vertical ? ViewGroup.LayoutParams.MATCH_PARENT : 0, -2, vertical ? 0f : 1f)); row.addView(line);
        // Selection is offered only in row form; the checkbox goes first in the line.
        if (selectingFiles && !vertical) {
            CheckBox selected = new CheckBox(this);
            selected.setChecked(selectedFiles.contains(item.optString("id")));
            // The checkbox cannot take taps, so the whole line handles them and its state always
            // comes from selectedFiles on the next render.
            selected.setClickable(false); selected.setFocusable(false);
            selected.setContentDescription("Выбран: " + name);
            line.addView(selected, 0); line.setOnClickListener(view -> {
                if (!busy) toggleFile(item);
            });
            // Returning here leaves out the info button and the normal open and drag handlers.
            return;
        }
        line.setOnClickListener(v -> { if (!busy) open(item, MediaOrigin.bounds(mediaBox)); });
        // Inside a group, a long press on a row starts selection with that row; elsewhere it
        // starts a drag.
        line.setOnLongClickListener(view -> {
            if (!vertical && !scope.isEmpty() && !busy) {
                selectingFiles = true; toggleFile(item);
                return true;
            }
            return liftDocument(view, preview, item);
        });
        // Own-company documents open the editable details, while shared-group documents get the
        // read-only summary.
        row.addView(button("ⓘ", () -> { if (sharedCabinetSet.isEmpty()) detail(item); else readOnlyInfo(item); }));
    }

    /**
     * Starts dragging a document. It refuses while busy, while another drag is active, or without
     * edit rights (canEdit defaults to write()).
     */
    private boolean liftDocument(View source, ImageView preview, JSONObject item) {
        if (busy || restoreDragSource != null || !item.optBoolean("canEdit", write())) return false;
        // Drop handlers read the document from the drag's local state; the clip only carries its
        // id.
        ClipData data = ClipData.newPlainText("iri-cabinet", item.optString("id"));
        // The shredder appears only for documents the server marks as deletable.
        if (item.optBoolean("canDelete")) shredTarget.setVisibility(View.VISIBLE);
        // If the system refuses to start the drag, the shredder is hidden again and the long press
        // is not consumed.
        if (!source.startDragAndDrop(data, new DocumentDragShadow(
                source, dp(70), dp(90), accent), item, 0)) {
            shredTarget.setVisibility(View.GONE);
            return false;
        }
        source.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // Grey out the source until the drag ends.
        float restoreAlpha = source.getAlpha();
        // The preview's filter and the source's alpha are saved first so the restore puts back
        // exactly what was there; saturation 0 turns the preview grey and alpha 0.45 dims the
        // entry.
        ColorFilter restoreFilter = preview.getColorFilter();
        ColorMatrix raiseMatrix = new ColorMatrix();
        raiseMatrix.setSaturation(0f);
        preview.setColorFilter(new ColorMatrixColorFilter(raiseMatrix));
        source.setAlpha(0.45f);
        // Run once, by the root listener on DRAG_ENDED, which also clears the field.
        restoreDragSource = () -> {
            preview.setColorFilter(restoreFilter);
            source.setAlpha(restoreAlpha);
            shredTarget.setVisibility(View.GONE);
        };
        return true;
    }

    /**
     * Makes target accept dropped documents: a group card (set given, before null) moves or copies
     * into that group, and an ungrouped row (before given) links both documents into a new group.
     */
    void drop(View target, JSONObject set, JSONObject before) {
        target.setOnDragListener((view, event) -> {
            // Returning false on DRAG_STARTED means the view gets no more events for that drag, so
            // without write rights or while busy the whole drag is ignored here.
            if (!write() || busy) return false;
            int action = event.getAction();
            // Only drags from this screen carry a document as local state.
            if (action == DragEvent.ACTION_DRAG_STARTED) return event.getLocalState() instanceof JSONObject;
            if (action == DragEvent.ACTION_DRAG_ENTERED) {
                view.setAlpha(0.65f); return true;
            }
            if (action == DragEvent.ACTION_DRAG_EXITED || action == DragEvent.ACTION_DRAG_ENDED) {
                view.setAlpha(1f); return true;
            }
            // Location and other events are accepted but change nothing.
            if (action != DragEvent.ACTION_DROP) return true;
            view.setAlpha(1f);
            // Dropping a document onto itself or into its current group does nothing.
            if (!(event.getLocalState() instanceof JSONObject)) return false;
            JSONObject dragged = (JSONObject) event.getLocalState();
            if (before != null && dragged.optString("id").equals(before.optString("id"))) return false;
            if (set != null) {
                String targetSet = set.optString("id");
                // A document already in this group is refused.
                if (targetSet.equals(dragged.optString("set"))) return false;
                // Copying downloads the file and uploads it into the target group as a new
                // document with a fresh request id; moving sends an update carrying the document's
                // revision, so a stale move can end in the 409 message from task. Both paths
                // refresh the list.
                new AlertDialog.Builder(this).setTitle(set.optString("title"))
                        .setItems(new String[]{"Копировать", "Переместить"}, (dialog, choice) -> task(() -> {
                            if (choice == 0) {
                                File copy = client.download(dragged, percent -> { });
                                client.upload(obj("name", dragged.optString("name"), "mime", dragged.optString("mime"),
                                        "localFile", copy.getName()),
                                        profile, targetSet, dragged.optString("kind", "document"), "", false,
                                        obj("title", "Копия из группы"), UUID.randomUUID().toString(),
                                        percent -> { });
                            }
                            else client.api("/update", obj("id", dragged.optString("id"), "revision",
                                    dragged.optInt("revision"), "set", targetSet,
                                    "name", dragged.optString("name"), "kind", dragged.optString("kind"),
                                    "state", dragged.optString("state")));
                            fetch();
                        })).setNegativeButton("Отмена", null).show();
                return true;
            }
            // For a drop on a document row, the request names the target and its revision and asks
            // for a new group with a random id, titled after the target's name.
            JSONObject request = obj("id", dragged.optString("id"), "revision", dragged.optInt("revision"));
            // getString and getInt throw when the target lacks an id or revision, and the drop is
            // then refused.
            try { if (set != null) request.put("set", set.getString("id"));
                else request.put("target", before.getString("id"))
                        .put("targetRevision", before.getInt("revision"))
                        .put("newSet", UUID.randomUUID().toString())
                        .put("title", before.optString("name", "Документы")); }
            catch (Exception technicalFailure) { return false; }
            // Linking and refreshing run as one job, so the list shows the new group as soon as
            // the job ends.
            task(() -> { client.api("/link", request); fetch(); });
            return true;
        });
    }

    /**
     * Documents without signed copies open straight away.
     */
    void open(JSONObject item, Rect originBounds) {
        // Documents with signed copies first offer a choice of file.
        if (item.optInt("signedCopyCount") > 0) { showCopies(item); return; }
        openFile(item, originBounds);
    }

    /**
     * Downloads the document with a determinate progress bar, opens it in the viewer, marks it
     * seen, then refreshes so its unseen dot clears.
     */
    void openFile(JSONObject item, Rect originBounds) {
        task(() -> {
            File file = client.download(item, percent -> ui(() -> { progress.setIndeterminate(false);
                progress.setProgress(percent); }));
            // The viewer is read-only unless the user may stamp; without stamping, it is read-only
            // when editing is not allowed or the document is a shared contract, e.g. canStamp
            // false, canEdit true and sharedContract true gives read-only.
            JSONObject note = obj("readOnly", !item.optBoolean("canStamp") && (!item.optBoolean("canEdit")
                            || item.optBoolean("sharedContract")), "stampOnly", item.optBoolean("canStamp"), "profile",
                    profile, "notesId384", item.optString("id"),
                    "target", obj("id", item.optString("id"), "revision", item.optInt("revision")));
            openWithNotes(file, item.optString("mime"), CabinetDocuments.fullName(item, sets), note, originBounds);
            // Marked seen on the worker after the viewer launch is queued, so a failing "seen"
            // call shows an error but the viewer still opens.
            client.api("/seen", obj("id", item.optString("id"), "revision", item.optInt("revision")));
            fetch();
        });
    }

    /**
     * Runs on the worker. For PDF, JPEG and PNG files that have a notes id, it tries to fetch the
     * accountant's annotated copy, then on the main thread offers both versions, reports that
     * notes failed to load, or opens the original directly.
     */
    void openWithNotes(File file, String mime, String name, JSONObject note, Rect originBounds) throws Exception {
        Intent original = new Intent(this, MediaViewerActivity.class).putExtra("file", file.getName())
                .putExtra("mime", mime).putExtra("name", name).putExtra("cabinet374", note == null ? null : note.toString());
        File notes = null; boolean failed = false;
        // Auth failures are rethrown so task reports them; any other failure only marks the notes
        // as unavailable, so the original can still be opened.
        if (note != null && (mime.equals("application/pdf") || mime.equals("image/jpeg")
                || mime.equals("image/png")) && !note.optString("notesId384").isEmpty()) {
            try { notes = CabinetNotes.download(this, client, profile, note.getString("notesId384")); }
            catch (StageSession.AuthFailure expired) { throw expired; }
            catch (Exception unavailable) { failed = true; }
        }
        client.check();
        // Effectively-final copies so the lambda below can capture them.
        File noteFile = notes; boolean noteFailure = failed;
        ui(() -> {
            if (noteFile != null) new AlertDialog.Builder(this).setTitle("Версия документа")
                    .setItems(new String[] { "С пометками бухгалтера", "Без пометок" }, (dialog, choice) -> {
                        // The annotated choice reuses the original intent but swaps in the notes
                        // file as a read-only PDF, e.g. "Договор.docx" becomes "Договор —
                        // пометки.pdf".
                        Intent viewer = choice == 0 ? new Intent(original)
                                .putExtra("file", noteFile.getName()).putExtra("mime", "application/pdf")
                                .putExtra("name", name.replaceFirst("\\.[^.]+$", "") + " — пометки.pdf")
                                .putExtra("cabinet374", obj("readOnly", true).toString()) : original;
                        MediaOrigin.open(this, viewer, originBounds);
                    }).setNegativeButton("Отмена", null).show();
            else if (noteFailure) new AlertDialog.Builder(this).setTitle("Пометки не загружены")
                    .setMessage("Не удалось проверить пометки бухгалтера. Можно повторить открытие или посмотреть исходный файл.")
                    .setPositiveButton("Открыть исходный", (dialog, choice) ->
                            MediaOrigin.open(this, original, originBounds))
                    .setNegativeButton("Отмена", null).show();
            else MediaOrigin.open(this, original, originBounds);
        });
    }

    /**
     * Creates a group when existing is null, otherwise renames it; titles are capped at 160
     * characters.
     */
    void editSet(JSONObject existing) {
        EditText title = new EditText(this); title.setSingleLine(); title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});
        if (existing != null) title.setText(existing.optString("title"));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(existing == null ? "Новая группа" : "Переименовать группу")
                .setView(title).setNegativeButton("Отмена", null).setPositiveButton("Сохранить", null).create();
        // The positive button's listener is replaced after showing, so an empty title shows an
        // error while the dialog stays open; the default handler would close it.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String value = title.getText().toString().trim();
            if (value.isEmpty()) { title.setError("Введите название"); return; }
            // A new group gets a random UUID; a rename sends the old title along with the new one.
            dialog.dismiss(); task(() -> { client.api(existing == null ? "/set" : "/set-rename", existing == null
                    ? obj("id", UUID.randomUUID().toString(), "profile", profile, "title", value)
                    : obj("id", existing.optString("id"), "oldTitle", existing.optString("title"), "title", value));
                fetch(); });
        }));
        dialog.show();
    }

    /**
     * Lists the contract groups other than source; after confirmation it attaches source to the
     * chosen contract, then switches the view to that contract group.
     */
    void attachGroup(JSONObject source) {
        ArrayList<JSONObject> targets = new ArrayList<>(); ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < sets.length(); i++) {
            JSONObject item = sets.optJSONObject(i);
            // Skips null entries, non-contract groups and the source itself.
            if (item == null || !item.has("contract") || item.optString("id").equals(source.optString("id"))) continue;
            targets.add(item);
            labels.add(item.optString("title") + "\n" + item.optString("counterparty"));
        }
        if (targets.isEmpty()) {
            new AlertDialog.Builder(this).setTitle("Нет доступных договоров")
                    .setMessage("Сначала создайте договор в этой компании. Документы останутся в текущей группе.")
                    .setPositiveButton("Понятно", null).show();
            return;
        }
        new AlertDialog.Builder(this).setTitle("К какому договору привязать группу?")
                .setItems(labels.toArray(new String[0]), (dialog, choice) -> {
                    JSONObject contract = targets.get(choice);
                    new AlertDialog.Builder(this).setTitle("Привязать к «" + contract.optString("title") + "»?")
                            .setMessage("Все документы группы станут доступны второй стороне договора. "
                                    + "Комплекты сохранятся с новыми номерами.")
                            .setNegativeButton("Отмена", null).setPositiveButton("Привязать", (done, action) -> {
                                ArrayList<JSONObject> files = members(source.optString("id"));
                                // Sorting by id sends the documents in a stable order, whatever
                                // order the server listed them in.
                                files.sort(Comparator.comparing(item -> item.optString("id")));
                                JSONArray documentList = new JSONArray();
                                for (JSONObject item : files) documentList.put(obj("id", item.optString("id"),
                                        "revision", item.optInt("revision")));
                                task(() -> {
                                    client.api("/set-attach", obj("id", source.optString("id"),
                                            "target", contract.optString("id"), "oldTitle", source.optString("title"),
                                            "documents", documentList));
                                    // scope is changed on the worker before fetch posts its
                                    // redraw, so the redraw already shows the contract group.
                                    scope = contract.optString("id"); fetch();
                                });
                            }).show();
                }).setNegativeButton("Отмена", null).show();
    }

    /**
     * Menu for a plain group; contract groups get contractMenu instead.
     */
    void setMenu(JSONObject item) {
        if (item.has("contract")) { contractMenu(item); return; }
        // Rename and attach are always at positions 0 and 1; delete (owner or editor) and share
        // (owner only) are appended, so their positions vary.
        ArrayList<String> options = new ArrayList<>(List.of("Переименовать", "Привязать к договору"));
        if (Arrays.asList("owner", "editor").contains(role)) options.add("Удалить группу с документами");
        if ("owner".equals(role)) options.add("Поделиться доступом");
        new AlertDialog.Builder(this).setItems(options.toArray(new String[0]), (dialog, choice) -> {
            // Sharing is matched by its label because its position depends on the role; any
            // remaining choice past 1 is delete.
            if (options.get(choice).equals("Поделиться доступом")) { groupAccess(item); return; }
            if (choice == 0) editSet(item); else if (choice == 1) attachGroup(item);
            else new AlertDialog.Builder(this).setTitle("Удалить группу и её документы из кабинета?")
                    .setMessage("Копии в чатах сохранятся.").setNegativeButton("Отмена", null)
                    .setPositiveButton("Удалить", (done, action) -> {
                        ArrayList<JSONObject> files = members(item.optString("id"));
                        files.sort(Comparator.comparing(file -> file.optString("id")));
                        JSONArray documentList = new JSONArray();
                        for (JSONObject file : files) documentList.put(obj("id", file.optString("id"),
                                "revision", file.optInt("revision")));
                        task(() -> { client.api("/set-delete", obj("id", item.optString("id"), "oldTitle",
                                item.optString("title"), "documents", documentList)); fetch(); });
                    }).show();
        }).show();
    }

    /**
     * Adds a caption and a spinner to parent; a selected index of -1 from a failed indexOf falls
     * back to the first item.
     */
    Spinner spinner(LinearLayout parent, String label, List<String> values, int selected) {
        parent.addView(text(label, 12)); Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
        spinner.setSelection(Math.max(0, selected)); parent.addView(spinner); return spinner;
    }

    /**
     * Editable form for one document. Without edit rights it falls back to readOnlyInfo; saving
     * sends one update built from the group, kind, batch and name fields.
     */
    void detail(JSONObject item) {
        if (!item.optBoolean("canEdit", write())) { readOnlyInfo(item); return; }
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(16), dp(8), dp(16), dp(8));
        EditText name = new EditText(this); name.setText(item.optString("name")); form.addView(name);
        // Parallel lists: position 0 is "no group" with id "", followed by every group in list
        // order.
        ArrayList<String> setIds = new ArrayList<>(List.of("")); ArrayList<String> setLabels = new ArrayList<>(List.of("Без группы"));
        for (int i = 0; i < sets.length(); i++) { setIds.add(sets.optJSONObject(i).optString("id")); setLabels.add(sets.optJSONObject(i).optString("title")); }
        Spinner set = spinner(form, "Группа поставщика", setLabels, setIds.indexOf(item.optString("set")));
        Spinner kind = spinner(form, "Тип документа", Arrays.asList(LABELS), Arrays.asList(KINDS).indexOf(item.optString("kind")));
        Spinner batch = spinner(form, "Комплект расчёта", List.of("Без комплекта"), 0);
        ArrayList<String> batchIds = new ArrayList<>();
        // Rebuilds the batch choices for the selected group: "" for none, "new" for the next
        // automatic number, then that group's existing batches. It preselects the document's first
        // batch link when present and disables the spinner when no group is chosen.
        Runnable fillBatches = () -> {
            batchIds.clear(); batchIds.add(""); batchIds.add("new");
            ArrayList<String> labels = new ArrayList<>(List.of("Без комплекта", "Следующий номер автоматически"));
            // batchIds stays parallel with the labels, so a spinner position maps straight to an
            // id on save.
            String selectedSet = setIds.get(set.getSelectedItemPosition());
            for (int i = 0; i < batches.length(); i++) {
                JSONObject value = batches.optJSONObject(i);
                if (value.optString("set_id").equals(selectedSet)) {
                    batchIds.add(value.optString("id")); labels.add("Комплект №" + value.optInt("number"));
                }
            }
            batch.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
            JSONArray currentLinks = item.optJSONArray("batches");
            if (currentLinks != null && currentLinks.length() > 0) {
                // An unknown link id gives -1 and falls back to "no batch".
                batch.setSelection(Math.max(0, batchIds.indexOf(currentLinks.optJSONObject(0).optString("id"))));
            }
            batch.setEnabled(!selectedSet.isEmpty() && write());
        };
        set.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { fillBatches.run(); }
            public void onNothingSelected(AdapterView<?> parent) { }
        }); fillBatches.run();
        CheckBox automatic = new CheckBox(this); automatic.setText("Название по типу и номеру");
        form.addView(automatic);
        // One-element arrays act as mutable locals for the lambdas; they remember a multi-batch
        // pick and the group it was made for.
        Set<String> selectedBatches = new LinkedHashSet<>();
        boolean[] groupSelectionChanged = { false };
        String[] groupSelectionSet = { "" };
        // Multi-batch choice works only for the contract kind. Its boxes start with an earlier
        // pick for the same group, or else the document's current links when the chosen group is
        // its own group.
        form.addView(button("Выбрать несколько комплектов договора", () -> {
            if (!write()) return;
            if (!KINDS[kind.getSelectedItemPosition()].equals("contract")) {
                Toast.makeText(this, "Несколько комплектов доступны для договора", Toast.LENGTH_SHORT).show();
                return;
            }
            String choiceSet = setIds.get(set.getSelectedItemPosition());
            ArrayList<String> ids = new ArrayList<>(); ArrayList<String> labels = new ArrayList<>();
            for (int i = 0; i < batches.length(); i++) {
                JSONObject value = batches.optJSONObject(i);
                if (value.optString("set_id").equals(choiceSet)) {
                    ids.add(value.optString("id")); labels.add("Комплект №" + value.optInt("number"));
                }
            }
            if (ids.isEmpty()) { Toast.makeText(this, "В группе пока нет комплектов",
                    Toast.LENGTH_SHORT).show(); return; }
            Set<String> chosen = new LinkedHashSet<>();
            // An earlier pick counts only for the group it was made in, so switching groups starts
            // with no boxes ticked.
            if (groupSelectionChanged[0] && groupSelectionSet[0].equals(choiceSet)) {
                chosen.addAll(selectedBatches);
            } else if (choiceSet.equals(item.optString("set"))) {
                JSONArray current = item.optJSONArray("batches");
                for (int i = 0; current != null && i < current.length(); i++) chosen.add(
                        current.optJSONObject(i).optString("id"));
            }
            boolean[] checked = new boolean[ids.size()];
            for (int i = 0; i < ids.size(); i++) checked[i] = chosen.contains(ids.get(i));
            new AlertDialog.Builder(this).setTitle("Комплекты договора")
                    .setMultiChoiceItems(labels.toArray(new String[0]), checked, (dialog, position, selected) -> {
                        String identifier = ids.get(position);
                        if (selected) chosen.add(identifier); else chosen.remove(identifier);
                    }).setNegativeButton("Отмена", null).setPositiveButton("Выбрать", (dialog, choice) -> {
                        selectedBatches.clear(); selectedBatches.addAll(chosen);
                        groupSelectionSet[0] = choiceSet; groupSelectionChanged[0] = true;
                        // Confirming a multi-pick unticks automatic naming and resets the single
                        // batch to none, so the save handler sends the picked list.
                        automatic.setChecked(false); batch.setSelection(0);
                    }).show();
        }));
        JSONObject origin = item.optJSONObject("source");
        form.addView(text("Источник: " + (origin == null ? "" : origin.optString("title"))
                + "\nСохранил: " + item.optString("savedBy"), 12));
        // Only personal or group chats with a known peer can be opened from here.
        if (origin != null && (origin.optString("type").equals("personal") || origin.optString("type").equals("group"))
                && !origin.optString("peer").isEmpty()) form.addView(button("Перейти к источнику", () -> {
                    Intent open = origin.optString("type").equals("personal")
                            ? new Intent(this, NetworkChatActivity.class).putExtra("peerId", origin.optString("peer"))
                            : new Intent(this, GroupActivity.class).putExtra("groupId", origin.optString("peer"));
                    startActivity(open); }));
        // canEdit can allow this form even when the role cannot write, so the fields are locked
        // individually.
        if (!write()) { name.setEnabled(false); kind.setEnabled(false); set.setEnabled(false); automatic.setEnabled(false); }
        ScrollView screen = new ScrollView(this); screen.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Документ").setView(screen)
                .setNegativeButton("Закрыть", null)
                .setPositiveButton(write() ? "Сохранить" : "Готово", null).create();
        // Invoices toggle between paid and unpaid; any other kind can only be marked reviewed. The
        // action sent is derived the same way as the label.
        if (item.optBoolean("canWorkflow", item.optBoolean("canEdit", write()))) form.addView(button(
                item.optString("kind").equals("invoice")
                        ? (item.optString("state").equals("paid") ? "Отметить неоплаченным" : "Отметить оплаченным")
                        : "Отметить проверенным", () -> {
                    dialog.dismiss(); task(() -> { client.api("/workflow", obj("id", item.optString("id"),
                            "revision", item.optInt("revision"), "action", item.optString("kind").equals("invoice")
                                    ? (item.optString("state").equals("paid") ? "unpaid" : "paid") : "review"));
                        fetch(); });
                }));
        // Without a server flag, deletion defaults to owners and editors.
        if (item.optBoolean("canDelete", Arrays.asList("owner", "editor").contains(role))) {
            form.addView(button("Удалить из кабинета", () -> new AlertDialog.Builder(this)
                    .setTitle("Удалить документ из кабинета?").setMessage("Копия в чате сохранится.")
                    .setNegativeButton("Отмена", null).setPositiveButton("Удалить", (dialogDelete, choice) -> {
                        dialog.dismiss(); task(() -> { client.api("/delete", obj("id", item.optString("id"),
                                "revision", item.optInt("revision"))); fetch(); });
                    }).show()));
        }
        // Saving validates the name, builds the update and runs it as a job; an invalid state
        // keeps the dialog open.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!write()) { dialog.dismiss(); return; }
            // Both spinners' positions map through the parallel id lists built above.
            String chosenSet = setIds.get(set.getSelectedItemPosition()), chosenBatch = batchIds.get(batch.getSelectedItemPosition());
            String newKind = KINDS[kind.getSelectedItemPosition()];
            if (name.getText().toString().trim().isEmpty()) { name.setError("Введите название"); return; }
            // The multi-pick applies only when it was made for the chosen group, the kind is
            // contract and the single batch is "none".
            boolean replaceSelection = groupSelectionChanged[0] && groupSelectionSet[0].equals(chosenSet)
                    && newKind.equals("contract") && chosenBatch.isEmpty();
            // This reduces to: automatic is ticked, no multi-pick applies, and both a group and a
            // batch are chosen. For example ticked with group G and batch "new" gives true, while
            // ticked with no group gives false and the error below.
            boolean requestedAutomatic = (replaceSelection || automatic.isChecked()) && !replaceSelection
                    && !chosenSet.isEmpty() && !chosenBatch.isEmpty();
            // The message goes to the screen's status line, and the dialog stays open.
            if (automatic.isChecked() && !requestedAutomatic) {
                status.setText("Для автоматического имени выберите комплект"); return;
            }
            // An invoice keeps its state (unpaid by default), while other kinds are sent as
            // unpaid; "no group" is sent as JSON null and "new" sets newBatch.
            JSONObject request = obj("id", item.optString("id"), "revision", item.optInt("revision"),
                    "name", name.getText().toString().trim(), "set", chosenSet.isEmpty() ? JSONObject.NULL : chosenSet,
                    "kind", newKind, "state", newKind.equals("invoice") ? item.optString("state", "unpaid") : "unpaid",
                    "newBatch", !chosenSet.isEmpty() && chosenBatch.equals("new"),
                    "batches", new JSONArray(), "autoName", requestedAutomatic);
            // An existing batch replaces the empty list with links from linksForUpdate; a
            // multi-pick then overrides that.
            try { if (!chosenSet.isEmpty() && !chosenBatch.isEmpty() && !chosenBatch.equals("new"))
                    request.put("batches", CabinetDocuments.linksForUpdate(item, chosenSet, newKind, chosenBatch));
                if (replaceSelection) request.put("batches", new JSONArray(selectedBatches));
            } catch (Exception technicalFailure) { }
            // The dialog closes before the job, so nothing in it can be changed mid-request.
            dialog.dismiss(); task(() -> { client.api("/update", request); fetch(); });
        }));
        dialog.show();
    }

    /**
     * Rebuilds the import form from the per-file arrays: one group spinner, then a card per file
     * that is not excluded with name, mode, kind and batch, then the save button. Saving
     * validates, locks, persists the plan and uploads the remaining files one by one.
     */
    void importForm() {
        list.removeAllViews();
        // Without write rights no form is built at all.
        if (!write()) {
            list.addView(text("Нет права добавлять документы", 16));
            return;
        }
        // Arrays are allocated once with the defaults "new", "document", no target and no batch; a
        // saved plan overrides them only when its length equals the number of rows.
        if (importKinds == null) {
            importModes = new String[imports.size()]; importTargets = new String[imports.size()];
            Arrays.fill(importModes, "new"); Arrays.fill(importTargets, "");
            importKinds = new String[imports.size()]; importBatches = new String[imports.size()];
            completedIds = new String[imports.size()]; importTitles = new String[imports.size()];
            Arrays.fill(importKinds, "document");
            Arrays.fill(importBatches, "");
            JSONArray plan = draftData.optJSONArray("plan");
            // A plan of a different length is ignored entirely, and every row keeps its defaults.
            if (plan != null && plan.length() == imports.size()) for (int i = 0; i < plan.length(); i++) {
                importModes[i] = plan.optJSONObject(i).optString("mode", "new");
                importTargets[i] = plan.optJSONObject(i).optString("target", "");
                importKinds[i] = plan.optJSONObject(i).optString("kind", "document");
                importBatches[i] = plan.optJSONObject(i).optString("batch");
                if (plan.optJSONObject(i).has("title")) importTitles[i] = plan.optJSONObject(i).optString("title");
                if (plan.optJSONObject(i).optBoolean("excluded")) excludedImports.add(i);
                if (plan.optJSONObject(i).optBoolean("complete")) uploaded.add(i);
            }
        }
        ArrayList<String> setIds = new ArrayList<>(List.of("")), labels = new ArrayList<>(List.of("Без группы"));
        for (int i = 0; i < sets.length(); i++) { setIds.add(sets.optJSONObject(i).optString("id")); labels.add(sets.optJSONObject(i).optString("title")); }
        // A locked import keeps the group it was saved with.
        Spinner group = spinner(box(list), "Группа поставщика", labels, setIds.indexOf(importSet));
        group.setEnabled(!importLocked);
        group.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onNothingSelected(AdapterView<?> parent) { }
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id2) {
                // Spinners also report their initial selection once laid out; the equality test
                // keeps that from clearing choices and rebuilding the form in a loop.
                if (!importSet.equals(setIds.get(position))) { importSet = setIds.get(position); Arrays.fill(importBatches, ""); Arrays.fill(importTargets, ""); importForm(); } } });
        for (int i = 0; i < imports.size(); i++) {
            if (excludedImports.contains(i)) continue;
            JSONObject source = ConversationFiles.attachment(imports.get(i));
            LinearLayout card = box(list);
            String defaultTitle = source.optString("name", "Документ");
            String title = importTitles[i];
            // No stored title means one derived from the file name.
            if (title == null) title = CabinetDocuments.uploadTitle(defaultTitle);
            EditText field = nameField(title); field.setEnabled(!importLocked);
            final int row = i;
            field.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
                // Once the user types, the title is no longer null, which turns off automatic
                // naming for that file during upload.
                public void onTextChanged(CharSequence value, int start, int before, int count) { importTitles[row] = value.toString(); }
                public void afterTextChanged(Editable value) { } });
            card.addView(field);
            if (uploaded.contains(i)) card.addView(text("Сохранён", 13));
            if (!importLocked) card.addView(button("Убрать файл", () -> { excludedImports.add(row); importForm(); }));
            copySelectors(card, i);
            // Signed copies and receipts take their kind from the target, so they get no kind or
            // batch spinners.
            if (!importModes[i].equals("new")) continue;
            Spinner type = spinner(card, "Тип документа", Arrays.asList(LABELS), Arrays.asList(KINDS).indexOf(importKinds[i]));
            type.setEnabled(!importLocked);
            type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onNothingSelected(AdapterView<?> parent) { }
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id2) { importKinds[row] = KINDS[position]; } });
            ArrayList<String> batchIds = new ArrayList<>(List.of(""));
            ArrayList<String> batchLabels = new ArrayList<>(List.of("Без комплекта"));
            // Batch choices exist only once a group is chosen; without one only "no batch" is
            // offered.
            if (!importSet.isEmpty()) {
                batchIds.add("new"); batchLabels.add("Следующий номер автоматически");
                for (int value = 0; value < batches.length(); value++) {
                    JSONObject batch = batches.optJSONObject(value);
                    if (batch.optString("set_id").equals(importSet)) {
                        batchIds.add(batch.optString("id"));
                        batchLabels.add("Комплект №" + batch.optInt("number"));
                    }
                }
            }
            Spinner batch = spinner(card, "Комплект расчёта", batchLabels, batchIds.indexOf(importBatches[i]));
            batch.setEnabled(!importLocked);
            batch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onNothingSelected(AdapterView<?> parent) { }
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id2) { importBatches[row] = batchIds.get(position); } });
        }
        // With every file removed there is nothing to save, so no button is added.
        if (excludedImports.size() == imports.size()) { list.addView(text("Файлы не выбраны", 15)); return; }
        list.addView(button("Сохранить в кабинет", () -> {
            // Every remaining file must have a valid name and, for copies and receipts, a chosen
            // target; the first problem stops saving with a status message.
            for (int value = 0; value < imports.size(); value++) if (!excludedImports.contains(value)) {
                String requested = importTitles[value];
                if (requested != null && !CabinetDocuments.validUploadName(CabinetDocuments.uploadName(requested,
                        ConversationFiles.attachment(imports.get(value)).optString("name", "Документ")))) {
                    status.setText("Проверьте название документа. Допустимо до 160 знаков без косых черт."); return;
                }
                if (!importModes[value].equals("new") && importTargets[value].isEmpty()) {
                    status.setText("Выберите исходный документ для каждого файла");
                    return;
                }
            }
            // Locking and rebuilding before the job disables every field while the uploads run.
            importLocked = true; importForm();
            task(() -> {
                // The plan is saved before any upload, so a relaunch sees the lock and the user's
                // choices.
                saveImportPlan();
                // Files already uploaded are skipped.
                for (int i = 0; i < imports.size(); i++) if (!uploaded.contains(i) && !excludedImports.contains(i)) {
                    JSONObject source = imports.get(i);
                    JSONObject cabinetSource = source.optJSONObject("cabinetSource");
                    // Files without a recorded source are labelled as coming from another app.
                    if (cabinetSource == null) cabinetSource = obj("title", "Другое приложение");
                    // Copies the attachment so renaming does not change the stored draft row.
                    JSONObject file = new JSONObject(ConversationFiles.attachment(source).toString());
                    String requested = importTitles[i];
                    if (requested != null) file.put("name", CabinetDocuments.uploadName(requested,
                            file.optString("name", "Документ")));
                    String[] slot = completedIds;
                    final int index = i;
                    // The batch applies only to new documents; automatic naming is requested only
                    // when a batch is set and the title was never edited. The fixed request id
                    // from requests lets a retry after a crash reuse it.
                    slot[i] = client.upload(file, profile, importSet, copyKind(i),
                            importModes[i].equals("new") ? importBatches[i] : "",
                            importModes[i].equals("new") && !importBatches[i].isEmpty()
                                    && importTitles[i] == null,
                            cabinetSource, requests.get(i), percent -> ui(() -> { progress.setIndeterminate(false);
                                progress.setProgress(percent); status.setText("Документ "
                                        + (index + 1) + " из " + imports.size()); }));
                    if (!importModes[i].equals("new")) {
                        JSONObject attachment = obj("file", completedIds[i], "kind", importModes[i]);
                        // Contract and consent slots attach to the group by slot name; other
                        // targets attach to that document's id.
                        String target = importTargets[i]; if (target.equals("contract") || target.equals("consent")) attachment.put("set", importSet).put("slot", target); else attachment.put("document", importTargets[i]); client.api("/attach-copy", attachment); }
                    // Marks the file done and saves the plan right away, so an interrupted run
                    // resumes after it.
                    uploaded.add(i); saveImportPlan();
                }
                // After every file is stored the screen closes with a confirmation.
                client.check(); ui(() -> { Toast.makeText(this, "Документы сохранены", Toast.LENGTH_LONG).show(); finish(); });
            });
        }));
    }

    /**
     * Writes the current per-file plan, group, company and lock state into the draft on the worker
     * thread; importForm and onCreate read them back.
     */
    void saveImportPlan() throws Exception {
        client.check();
        JSONArray plan = new JSONArray();
        for (int i = 0; i < imports.size(); i++) {
            plan.put(obj("mode", importModes[i], "target", importTargets[i], "kind", importKinds[i],
                    "batch", importBatches[i], "complete", uploaded.contains(i),
                    "excluded", excludedImports.contains(i), "title", importTitles[i]));
        }
        // The same draft object read in onCreate is updated and rewritten, so its rows are kept.
        draftData.put("plan", plan).put("set", importSet).put("profile", profile).put("locked", importLocked);
        try (SignalTransport transport = new SignalTransport(this, true)) {
            transport.write("cabinet-import333:" + draftID, draftData);
        }
    }

    /**
     * Chooses the upload kind: a new file uses the chosen kind, a receipt is a payment, a contract
     * slot is a contract, and a signed copy takes its target document's kind. Anything else falls
     * back to "document", e.g. the consent slot.
     */
    String copyKind(int file) {
        String mode = importModes[file], target = importTargets[file];
        if (mode.equals("new")) return importKinds[file]; if (mode.equals("receipt")) return "payment";
        if (target.equals("contract")) return "contract";
        for (int i = 0; i < documents.length(); i++) if (documents.optJSONObject(i).optString("id").equals(target))
            return documents.optJSONObject(i).optString("kind", "document");
        return "document";
    }

    /**
     * Adds the "save as" spinner and, for signed copies and receipts, a spinner of target
     * documents in the import group.
     */
    void copySelectors(LinearLayout card, int file) {
        List<String> modes = List.of("new", "signed", "receipt");
        Spinner mode = spinner(card, "Сохранить как", List.of("Новый документ", "Подписанная копия",
                "Чек к счёту"), modes.indexOf(importModes[file]));
        mode.setEnabled(!importLocked);
        mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onNothingSelected(AdapterView<?> parent) {}
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the mode clears the old target and rebuilds the form, since each mode
                // lists different targets.
                if (!importModes[file].equals(modes.get(position))) { importModes[file] = modes.get(position);
                    importTargets[file] = ""; importForm(); } } });
        if (importModes[file].equals("new")) return;
        ArrayList<String> ids = new ArrayList<>(List.of("")), labels = new ArrayList<>(List.of("Выберите документ"));
        // In a contract group, signed copies can also go to the generated contract and, when
        // present, the consent, listed before the ordinary documents.
        if (importModes[file].equals("signed")) for (int i = 0; i < sets.length(); i++) {
            JSONObject folder = sets.optJSONObject(i); if (folder.optString("id").equals(importSet) && folder.has("contract")) {
                ids.add("contract"); labels.add(folder.optString("contractTitle", "Договор"));
                if (folder.optBoolean("hasConsent367")) { ids.add("consent"); labels.add("Согласие на обработку данных"); } } }
        for (JSONObject document : members(importSet)) {
            // Receipts attach to invoices only; signed copies to any document.
            if (importModes[file].equals("receipt") && !document.optString("kind").equals("invoice")) continue;
            ids.add(document.optString("id")); labels.add(document.optString("name"));
        }
        // An unknown or empty target selects the placeholder "Выберите документ".
        Spinner target = spinner(card, importModes[file].equals("receipt") ? "К какому счёту" : "Исходный документ",
                labels, Math.max(0, ids.indexOf(importTargets[file])));
        target.setEnabled(!importLocked);
        target.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onNothingSelected(AdapterView<?> parent) {}
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { importTargets[file] = ids.get(position); } });
        card.addView(text("Оригинал сохранится. Подписанная копия будет доступна рядом с ним.", 12));
    }

    /**
     * Loads the signed copies of a document and lets the user choose between them and the
     * original.
     */
    void showCopies(JSONObject original) {
        task(() -> aCopies(original, client.api("/copies?document=" + original.optString("id"), null)
                .getJSONArray("documents")));
    }

    /**
     * Builds the choice dialog on the main thread; option 0 is the original and option i is copy
     * i-1.
     */
    void aCopies(JSONObject original, JSONArray copies) {
        ui(() -> { ArrayList<String> options = new ArrayList<>(List.of("Оригинал"));
            for (int i = 0; i < copies.length(); i++) options.add("Подписанная копия · " + copies.optJSONObject(i).optString("name"));
            // The chosen entry opens with no origin bounds.
            new AlertDialog.Builder(this).setTitle("Открыть документ").setItems(options.toArray(new String[0]), (dialog, choice) -> copyAction(
                    choice == 0 ? original : copies.optJSONObject(choice - 1), null)).show(); });
    }

    /**
     * Opens the document directly unless it can be deleted; then it offers "open" or "delete only
     * this file", with a second confirmation before deleting.
     */
    void copyAction(JSONObject document, Rect originBounds) {
        if (!document.optBoolean("canDelete")) { openFile(document, originBounds); return; }
        new AlertDialog.Builder(this).setTitle(document.optString("name", "Документ"))
                .setItems(new String[] { "Открыть", "Удалить только этот файл" }, (dialog, choice) -> {
                    if (choice == 0) { openFile(document, originBounds); return; }
                    new AlertDialog.Builder(this).setTitle("Удалить выбранный файл?")
                            .setMessage("Остальные версии документа сохранятся.")
                            .setNegativeButton("Отмена", null).setPositiveButton("Удалить", (done, action) ->
                                    task(() -> { client.api("/delete", obj("id", document.optString("id"),
                                            "revision", document.optInt("revision"))); fetch(); })).show();
                }).setNegativeButton("Отмена", null).show();
    }

    /**
     * Tile for the server-generated contract or consent PDF, the same 126 dp width as file tiles;
     * tapping it lists signed copies or opens the original.
     */
    void generatedTile(LinearLayout row, JSONObject folder, boolean consent) {
        LinearLayout tile = new LinearLayout(this); tile.setOrientation(LinearLayout.VERTICAL);
        // The 12 dp top padding stands in for the batch label and bracket that file tiles have
        // above them.
        tile.setPadding(dp(4), dp(12), dp(4), dp(8));
        row.addView(tile, new LinearLayout.LayoutParams(dp(126), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView badge = text(consent ? "▤" : "▤ PDF", 22); badge.setGravity(Gravity.CENTER);
        badge.setTextColor(accent);
        GradientDrawable mark = new GradientDrawable();
        mark.setColor(CabinetStyle.background(this)); mark.setCornerRadius(dp(12)); badge.setBackground(mark);
        tile.addView(badge, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(112)));
        TextView title = text(consent ? "Согласие на обработку данных" : folder.optString("contractTitle", "Договор"), 13);
        title.setMaxLines(3); tile.addView(title);
        tile.setOnClickListener(view -> generatedCopies(folder, consent, MediaOrigin.bounds(badge)));
    }

    /**
     * Runs as a job: it fetches the signed copies for the contract or consent slot, opens the
     * original in the same job when there are none, and otherwise shows a choice.
     */
    void generatedCopies(JSONObject folder, boolean consent, Rect originBounds) {
        task(() -> {
        JSONArray copies = client.api("/copies?set=" + Uri.encode(folder.optString("id")) + "&slot="
                + (consent ? "consent" : "contract"), null).getJSONArray("documents");
        if (copies.length() == 0) { generatedOriginal(folder, consent, originBounds); return; }
        ArrayList<String> options = new ArrayList<>(); options.add("Оригинал");
        for (int i = 0; i < copies.length(); i++) {
            JSONObject copy = copies.getJSONObject(i);
            options.add("Подписанная копия · " + copy.optString("savedBy") + "\n" + copy.optString("name"));
        }
        ui(() -> new AlertDialog.Builder(this).setTitle(consent ? "Согласие на обработку данных"
                : "Договор").setItems(options.toArray(new String[0]), (dialog, choice) -> {
                    // By the time the user picks, this job has ended, so opening the original
                    // needs a new task.
                    if (choice == 0) task(() -> generatedOriginal(folder, consent, originBounds));
                    else copyAction(copies.optJSONObject(choice - 1), originBounds);
                }).setNegativeButton("Отмена", null).show());
        });
    }

    /**
     * Opens the generated contract or consent on the worker. For a contract it first asks for a
     * saved PDF and builds a note carrying the contract revision and the previous saved file; if a
     * saved PDF exists it is downloaded and opened, otherwise a fresh PDF is requested.
     */
    void generatedOriginal(JSONObject folder, boolean consent, Rect originBounds) throws Exception {
        JSONObject note = null;
        if (!consent) { JSONObject saved = client.api("/saved-contract?set=" + folder.optString("id"), null);
            JSONObject current = saved.optJSONObject("document");
            // "previous" is JSON null when no contract PDF has been saved yet.
            note = obj("profile", profile, "notesId384", folder.optString("id") + ":contract",
                    "readOnly", !write(), "stampOnly", true,
                    "target", obj("set", folder.optString("id"), "contractRevision",
                            saved.optInt("contractRevision"), "previous",
                            current == null ? JSONObject.NULL : current.optString("id")));
            // A saved contract opens from its stored file and skips PDF generation.
            if (current != null) { openWithNotes(client.download(current, ignored -> { }),
                    "application/pdf", folder.optString("contractTitle"), note, originBounds);
                return; }
        }
        // Otherwise the server returns a generated PDF inline, which openGenerated checks and
        // writes.
        JSONObject response = client.api((consent ? "/consent-pdf?set=" : "/contract-pdf?set=")
                + folder.optString("id"), null);
        // Only the consent path reaches here with no note; it gets a stamp-only note bound to the
        // consent slot.
        if (note == null) note = obj("readOnly", !write(), "stampOnly", true, "signedCopy375", true,
                "notesId384", folder.optString("id") + ":consent", "profile", profile,
                "set", folder.optString("id"), "slot", "consent");
        openGenerated(response, originBounds, note);
    }

    /**
     * Opens a generated PDF without a viewer note.
     */
    void openGenerated(JSONObject response, Rect originBounds) throws Exception { openGenerated(response, originBounds, null); }

    /**
     * Decodes the inline PDF, checks it, writes it under a random name and opens it; if any step
     * fails, the written file is deleted and the exception rethrown.
     */
    void openGenerated(JSONObject response, Rect originBounds, JSONObject note) throws Exception {
        byte[] bytes = Base64.decode(response.getString("data"), Base64.NO_WRAP);
        // The decoded length must equal the declared size and stay within 26,214,400 bytes (25
        // MiB).
        if (bytes.length != response.getInt("size") || bytes.length > 26_214_400) throw new IOException("Invalid document");
        // A random file name keeps two generated files from overwriting each other.
        File file = new File(MediaTransfer.root(this), UUID.randomUUID() + ".pdf");
        try { try (FileOutputStream output = new FileOutputStream(file)) { output.write(bytes); }
        // The file's hash must equal the server's "sha", or it is treated as corrupt and deleted.
        if (!CabinetDocuments.hash(file).equals(response.getString("sha"))) throw new IOException("Checksum");
        client.check(); openWithNotes(file, response.optString("mime", "application/pdf"),
                        response.optString("name", "Документ.pdf"), note, originBounds);
        } catch (Exception failure) { file.delete(); throw failure; }
    }

    /**
     * Read-only summary. Unlike detail, the workflow and delete buttons rely only on the server
     * flags and have no role-based defaults.
     */
    void readOnlyInfo(JSONObject item) {
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.addView(text(CabinetDocuments.fullName(item, sets), 16));
        JSONObject origin = item.optJSONObject("source");
        body.addView(text("Источник: " + (origin == null ? "" : origin.optString("title"))
                + "\nСохранил: " + item.optString("savedBy"), 13));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Документ").setView(body)
                .setPositiveButton("Закрыть", null).create();
        // Same paid, unpaid or reviewed toggle as in detail.
        if (item.optBoolean("canWorkflow")) body.addView(button(
                item.optString("kind").equals("invoice")
                ? (item.optString("state").equals("paid") ? "Отметить неоплаченным" : "Отметить оплаченным")
                : "Отметить проверенным", () -> {
                    dialog.dismiss(); task(() -> { client.api("/workflow", obj("id", item.optString("id"),
                            "revision", item.optInt("revision"), "action", item.optString("kind").equals("invoice")
                                    ? (item.optString("state").equals("paid") ? "unpaid" : "paid") : "review"));
                        fetch(); });
                }));
        // Deleting asks for confirmation, then closes the summary before the job runs.
        if (item.optBoolean("canDelete")) body.addView(button("Удалить из кабинета", () -> new AlertDialog
                .Builder(this).setTitle("Удалить документ из кабинета?")
                .setMessage("Копия в чате сохранится.").setNegativeButton("Отмена", null)
                .setPositiveButton("Удалить", (done, action) -> {
                    dialog.dismiss(); task(() -> { client.api("/delete", obj("id", item.optString("id"),
                            "revision", item.optInt("revision"))); fetch(); });
                }).show()));
        dialog.show();
    }

    /**
     * Menu for a contract group. The extra items appear only with canDeleteContract, so positions
     * are fixed: 0 open, 1 rename, 2 viewers, 3 delete.
     */
    void contractMenu(JSONObject folder) {
        ArrayList<String> options = new ArrayList<>(List.of("Открыть группу"));
        // Without the right, only "open group" is offered, and any choice is 0.
        if (folder.optBoolean("canDeleteContract")) { options.add("Переименовать"); options.add("Доступ только для просмотра"); options.add("Удалить договор с документами"); }
        new AlertDialog.Builder(this).setItems(options.toArray(new String[0]), (dialog, choice) -> {
            if (choice == 0) { scope = folder.optString("id"); render(); }
            else if (choice == 1) editSet(folder);
            else if (choice == 2) contractAccess(folder);
            else new AlertDialog.Builder(this).setTitle("Удалить договор у всех сторон?")
                    .setMessage("Договор и все документы этой группы будут удалены у обеих сторон. Копии в чатах сохранятся.")
                    .setNegativeButton("Отмена", null).setPositiveButton("Удалить", (done, action) -> task(() -> {
                        client.api("/contract-delete", obj("id", folder.optString("id"),
                                "contractRevision", folder.optInt("contractRevision"))); fetch(); })).show();
        }).show();
    }

    /**
     * Loads the contract's view-only accounts, then shows revoke buttons and an email field for
     * inviting.
     */
    void contractAccess(JSONObject folder) {
        task(() -> {
        JSONObject response = client.api("/access?set="
                + folder.optString("id"), null);
        ui(() -> {
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        EditText email = new EditText(this); email.setHint("Электронная почта");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        body.addView(email);
        // A response without "viewers" shows only the invite field.
        JSONArray accounts = response.optJSONArray("viewers");
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            body.addView(button(account.optString("name") + " · Отозвать", () -> task(() -> {
                client.api("/access", obj("set", folder.optString("id"),
                        "role", "remove", "user", account.optString("user")));
                ui(() -> Toast.makeText(this, "Доступ отозван", Toast.LENGTH_SHORT).show());
            })));
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Доступ только для просмотра")
                .setView(body).setNegativeButton("Закрыть", null)
                .setPositiveButton("Добавить", null).create();
        // Overriding the positive button keeps the dialog open when the address fails the email
        // pattern.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String invited = email.getText().toString().trim();
            // Revoking and inviting only show a toast; the list here is not reloaded.
            if (!Patterns.EMAIL_ADDRESS.matcher(invited).matches()) { email.setError("Проверьте почту"); return; }
            dialog.dismiss(); task(() -> {
                client.api("/access", obj("set", folder.optString("id"), "email", invited,
                        "role", "viewer"));
                ui(() -> Toast.makeText(this, "Доступ предоставлен", Toast.LENGTH_SHORT).show()); });
        })); dialog.show();
        });
        });
    }

    /**
     * Adds or removes one id, then redraws so the checkbox and counter update.
     */
    private void toggleFile(JSONObject item) {
        String identifier = item.optString("id");
        // remove returns false when the id was absent, so one call flips membership.
        if (!selectedFiles.remove(identifier)) selectedFiles.add(identifier);
        render();
    }

    /**
     * Downloads the ticked documents of the current group and hands them either to in-app chat
     * forwarding or to the system share sheet.
     */
    private void shareSelected(boolean inIri) {
        ArrayList<JSONObject> chosen = new ArrayList<>();
        // Ids are matched against the current group's members, so documents no longer listed are
        // left out.
        for (JSONObject file : members(scope)) if (selectedFiles.contains(file.optString("id"))) chosen.add(file);
        if (chosen.isEmpty()) return;
        task(() -> {
            List<JSONObject> outgoing = new ArrayList<>();
            // Files are downloaded one after another; each becomes an attachment draft pointing at
            // the local copy.
            for (JSONObject document : chosen) outgoing.add(obj("attachmentDraft", obj("localFile",
                    client.download(document, percent -> ui(() -> {
                        progress.setIndeterminate(false); progress.setProgress(percent); })).getName(),
                    "name", document.optString("name"), "mime", document.optString("mime"))));
            ui(() -> {
                if (inIri) {
                    // The transport is created on the main thread on first use; if that fails the
                    // share stops with a message.
                    try { if (shareTransport == null) shareTransport = new SignalTransport(this, true); }
                    catch (Exception lifecycle) {
                        status.setText("Не удалось открыть переписки."); return; }
                    ConversationFiles.forward(this, shareTransport, outgoing, () -> { });
                } else ConversationFiles.share(this, outgoing);
            });
        });
    }

    /**
     * Drag listener for the shredder bar: it accepts only documents that can be deleted and
     * deletes the dropped one, then plays a short animation and refreshes the list.
     */
    private boolean dropToShredder(View view, DragEvent event) {
        // Returning false for foreign or undeletable drags stops further events for them.
        if (!(event.getLocalState() instanceof JSONObject)) return false;
        JSONObject item = (JSONObject) event.getLocalState();
        if (!item.optBoolean("canDelete")) return false;
        int action = event.getAction();
        if (action == DragEvent.ACTION_DRAG_ENTERED) { view.setAlpha(0.55f); return true; }
        if (action == DragEvent.ACTION_DRAG_EXITED || action == DragEvent.ACTION_DRAG_ENDED) { view.setAlpha(1f); return true; }
        // DRAG_STARTED and location events fall through to true, which keeps the bar receiving the
        // drop.
        if (action != DragEvent.ACTION_DROP) return true;
        // The delete carries the revision, so a changed document ends in the 409 message.
        task(() -> {
            client.api("/delete", obj("id", item.optString("id"), "revision", item.optInt("revision")));
            ui(() -> {
                // A squeeze of 450 ms, then a fade of 400 ms; the end action resets text, alpha
                // and visibility for the next drag.
                shredTarget.setVisibility(View.VISIBLE); shredTarget.setText("▤  ▬"); shredTarget.setScaleX(1f);
                shredTarget.animate().scaleX(0.88f).setDuration(450).withEndAction(() -> {
                    shredTarget.setText("▤  ▪ ▫ ▪"); shredTarget.animate().scaleX(1f).alpha(0f).setDuration(400)
                            .withEndAction(() -> {
                                shredTarget.setVisibility(View.GONE); shredTarget.setAlpha(1f);
                                shredTarget.setText("▤  Уничтожитель");
                            }).start();
                }).start();
            });
            // Runs on the worker after the animation is queued, so the list refreshes while it
            // plays.
            fetch();
        });
        return true;
    }

    /**
     * Loads the group's members and shows each with its role; tapping a member changes or revokes
     * access, and the field below looks up a new account to invite.
     */
    private void groupAccess(JSONObject group) {
        String groupId = group.optString("id");
        task(() -> {
            JSONArray members = client.api("/set-access?set=" + Uri.encode(groupId), null).getJSONArray("members");
            ui(() -> {
                LinearLayout body = new LinearLayout(this);
                body.setOrientation(LinearLayout.VERTICAL);
                body.setPadding(dp(16), 0, dp(16), 0);
                ScrollView scroll = new ScrollView(this);
                scroll.addView(body);
                for (int i = 0; i < members.length(); i++) {
                    JSONObject member = members.optJSONObject(i);
                    // Each member button offers three choices, mapped by position to "viewer",
                    // "contributor" or "remove".
                    body.addView(button(member.optString("name") + " · " + groupRoleName(member.optString("role")),
                            () -> new AlertDialog.Builder(this).setTitle(member.optString("name"))
                                    .setItems(new String[]{"Только просмотр", "Просмотр и добавление",
                                            "Отозвать доступ"}, (dialog, choice) ->
                                            saveGroupAccess(group, member.optString("user"),
                                                    new String[]{"viewer", "contributor", "remove"}[choice]))
                                    .show()));
                }
                EditText invited = new EditText(this); invited.setSingleLine(true);
                invited.setHint("Почта, номер или @ник"); body.addView(invited);
                AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Доступ к группе")
                        .setView(scroll).setNegativeButton("Закрыть", null)
                        .setPositiveButton("Проверить аккаунт", null).create();
                dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(view -> {
                            // A local name that hides the search field's query inside this
                            // handler.
                            String query = invited.getText().toString().trim();
                            if (query.isEmpty()) { invited.setError("Введите почту, номер или @ник"); return; }
                            task(() -> {
                                JSONArray matches;
                                // Only the first match is used; an empty result shows "not found"
                                // on the field.
                                try (SignalTransport transport = new SignalTransport(this, true)) {
                                    matches = transport.findMatches298(query);
                                }
                                JSONObject match = matches.optJSONObject(0);
                                ui(() -> {
                                    // The dialog may have been closed while the lookup ran; then
                                    // the result is dropped.
                                    if (!dialog.isShowing()) return;
                                    if (match == null) { invited.setError("Аккаунт не найден"); return; }
                                    dialog.dismiss();
                                    new AlertDialog.Builder(this).setTitle(match.optString("name") + " · " + query)
                                            .setItems(new String[]{"Только просмотр", "Просмотр и добавление"},
                                                    (confirmation, choice) -> saveGroupAccess(group,
                                                            match.optString("userId"),
                                                            choice == 0 ? "viewer" : "contributor"))
                                            .setNegativeButton("Отмена", null).show();
                                });
                            });
                        }));
                dialog.show();
            });
        });
    }

    /**
     * Any role other than "contributor", unknown ones included, is shown as view-only.
     */
    private String groupRoleName(String role) {
        if ("contributor".equals(role)) return "Просмотр и добавление";
        return "Только просмотр";
    }

    /**
     * Saves one member's access, then refreshes so the group's share count updates before the
     * toast.
     */
    private void saveGroupAccess(JSONObject group, String user, String role) {
        task(() -> {
            client.api("/set-access", obj("set", group.optString("id"), "user", user, "role", role));
            // Refreshed inside the same job, so the toast appears after the new list is posted.
            fetch();
            ui(() -> Toast.makeText(this, role.equals("remove") ? "Доступ отозван" : "Доступ сохранён",
                    Toast.LENGTH_SHORT).show());
        });
    }

    private EditText nameField(String value) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setHint("Название документа");
        field.setContentDescription("Название документа");
        field.setText(value);
        return field;
    }

    /**
     * Opens the system picker for one or more files of any type, to be added to the group being
     * viewed.
     */
    private void pickSharedDocument() {
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            // Recorded before launch, since the screen may be recreated before the result returns.
            pickedSet = scope; awaitingSharedFile = true;
            startActivityForResult(request, PICK_SHARED_DOCUMENT);
        } catch (ActivityNotFoundException missing) {
            awaitingSharedFile = false;
            status.setText("Не удалось открыть список файлов.");
        }
    }

    /**
     * Saves the picker state so a recreated screen knows a result is pending and which group it
     * targets.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("awaitingSharedFile", awaitingSharedFile);
        state.putString("pickedSet", pickedSet);
    }

    /**
     * Handles the picker result: it copies the chosen files into app storage and opens the review
     * dialog.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent response) {
        super.onActivityResult(request, result, response);
        // Results for other request codes are ignored.
        if (request != PICK_SHARED_DOCUMENT) return;
        awaitingSharedFile = false;
        // The flag is cleared for every result, including a cancel, which loads the list that a
        // recreated screen deferred. Without a remembered group the picked files are ignored.
        if (result != RESULT_OK || response == null || pickedSet.isEmpty()) { if (!busy) load(); return; }
        // Several picked files arrive as clip data; a single file may come either that way or as
        // the intent's data.
        ArrayList<Uri> sources = new ArrayList<>();
        if (response.getClipData() != null) {
            ClipData chosen = response.getClipData();
            for (int i = 0; i < chosen.getItemCount(); i++) {
                Uri source = chosen.getItemAt(i).getUri();
                if (source != null) sources.add(source);
            }
        } else if (response.getData() != null) sources.add(response.getData());
        // The group is captured now, because pickedSet can change before the job runs.
        if (sources.isEmpty()) return; String targetSet = pickedSet;
        task(() -> {
            ArrayList<JSONObject> attachments = new ArrayList<>();
            try {
                // Each file is copied in turn; attachments holds the copies made so far, which the
                // catch deletes.
                for (Uri source : sources) attachments.add(MediaTransfer.copy(this, source, true));
                ui(() -> reviewFiles(targetSet, attachments));
            } catch (Exception failure) {
                // Delete the copies made so far when copying fails.
                discardFiles(attachments);
                throw failure;
            }
            // The list is refreshed here, since a recreated screen defers its first load to this
            // result.
            fetch();
        });
    }

    /**
     * Deletes each copied file, ignoring failures so the remaining files are still tried.
     */
    private void discardFiles(List<JSONObject> attachments) {
        for (JSONObject attachment : attachments) try { ConversationFiles.file(this, attachment).delete(); }
            catch (Exception ignored) { }
    }

    /**
     * Review dialog for picked files: each can be renamed or removed, and "Добавить" validates all
     * names, freezes them and uploads the files one by one into targetSet. A failure turns the
     * button into "Повторить", which skips files already stored.
     */
    private void reviewFiles(String targetSet, ArrayList<JSONObject> attachments) {
        LinearLayout rows = new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(dp(16), 0, dp(16), 0);
        ScrollView scroll = new ScrollView(this); scroll.addView(rows);
        // Insertion-ordered maps keep files in picker order; completed survives retries, so
        // finished files are not sent twice.
        LinkedHashMap<JSONObject, EditText> names = new LinkedHashMap<>();
        LinkedHashMap<JSONObject, String> plan = new LinkedHashMap<>();
        HashSet<JSONObject> completed = new HashSet<>();
        TextView progressText = text("", 13); progressText.setTextColor(muted);
        AlertDialog review = new AlertDialog.Builder(this).setTitle("Новые документы")
                .setView(scroll).setNegativeButton("Отмена", null)
                .setPositiveButton("Добавить", null).create();
        // Each card's children are, in order: the file name, the title field, then the remove
        // button; the loop that freezes fields relies on that order.
        for (JSONObject attachment : attachments) {
            LinearLayout row = box(rows);
            String fileName = attachment.optString("name", "Документ");
            row.addView(text(fileName, 12));
            EditText title = nameField(CabinetDocuments.uploadTitle(fileName));
            names.put(attachment, title); row.addView(title);
            row.addView(button("Убрать файл", () -> {
                names.remove(attachment); rows.removeView(row);
                // With every file removed, "Добавить" is disabled.
                review.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!names.isEmpty());
            }));
        }
        rows.addView(progressText);
        // Copied files are deleted when the review closes.
        review.setOnDismissListener(dialog -> discardFiles(attachments));
        // The positive button is rebound after showing, so validation failures and retries leave
        // the dialog open.
        review.setOnShowListener(shown -> review.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (busy || names.isEmpty()) return;
            // The plan is fixed on the first press; retries reuse it, and the fields are disabled
            // so nothing can change.
            if (plan.isEmpty()) {
                for (Map.Entry<JSONObject, EditText> entry : names.entrySet()) {
                    String title = CabinetDocuments.uploadName(entry.getValue().getText().toString(),
                            entry.getKey().optString("name", "Документ"));
                    if (!CabinetDocuments.validUploadName(title)) {
                        entry.getValue().setError("До 160 знаков, без косых черт");
                        entry.getValue().requestFocus(); plan.clear(); return;
                    }
                    plan.put(entry.getKey(), title);
                }
                // The last child is the progress text, so the loop stops before it; index 1 is the
                // title field and index 2 the remove button.
                for (int i = 0; i < rows.getChildCount() - 1; i++) {
                    LinearLayout reviewed = (LinearLayout) rows.getChildAt(i);
                    reviewed.getChildAt(1).setEnabled(false);
                    reviewed.getChildAt(2).setVisibility(View.GONE);
                }
            }
            // Blocking cancel and both buttons keeps the dialog, and its dismiss-time cleanup,
            // from running during the upload.
            review.setCancelable(false);
            review.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            review.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            progressText.setText("Добавляем документы…");
            // Each file's id is its request id; uploading stops at the first failure.
            task(() -> {
                try {
                    for (Map.Entry<JSONObject, String> entry : plan.entrySet()) {
                        JSONObject attachment = entry.getKey();
                        // Files stored on an earlier attempt are skipped.
                        if (completed.contains(attachment)) continue;
                        // A copy carries the chosen name, so the attachment object itself stays
                        // unchanged for retries.
                        JSONObject upload = new JSONObject(attachment.toString()).put("name", entry.getValue());
                        client.upload(upload, profile, targetSet, "document", "", false,
                                obj("title", "Файлы"), attachment.getString("id"),
                                percent -> ui(() -> {
                                    progress.setIndeterminate(false); progress.setProgress(percent); }));
                        completed.add(attachment);
                    }
                } catch (Exception technicalFailure) {
                    // The count shows how far the upload got, e.g. "Добавлено 2 из 5", and the
                    // dialog becomes closable again.
                    ui(() -> {
                        progressText.setText("Добавлено " + completed.size() + " из " + plan.size()
                                + ". Повторите попытку.");
                        review.setCancelable(true);
                        review.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        review.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                        review.getButton(AlertDialog.BUTTON_POSITIVE).setText("Повторить");
                    });
                    return;
                }
                // Closing the dialog also deletes the local copies through the dismiss listener.
                ui(review::dismiss);
                fetch();
            });
        }));
        review.show();
    }

    /**
     * Refreshes on each return to the screen, e.g. from the viewer, so changes made elsewhere show
     * up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Only in list mode with a company chosen, outside a job and not while a picker result is
        // pending; the kept version lets the server answer "unchanged".
        if (client != null && list != null && !profile.isEmpty() && imports.isEmpty() && !busy && !awaitingSharedFile) {
            task(this::fetch);
        }
    }

    /**
     * Closes the preview loader and any share transport, then interrupts the running job; ui()
     * drops whatever that job still posts.
     */
    @Override
    protected void onDestroy() {
        if (previews != null) previews.close();
        if (shareTransport != null) shareTransport.close();
        // Interrupting the job may leave a request half done; the next load brings the list up to
        // date.
        io.shutdownNow(); super.onDestroy();
    }

    /**
     * Thin bracket above a batch's tiles. It spans from the centre of the first tile to the centre
     * of the last, with a short tick above each tile in between.
     */
    static final class BatchBracket extends View {
        final int count;
        final int color;

        /**
         * count is the number of tiles under the bracket, and color its stroke colour.
         */
        BatchBracket(Context context, int count, int color) {
            super(context);
            this.count = count;
            this.color = color;
            // Batch names already carry this information for accessibility services.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * For width 378 and count 3, slot is 126, the ends sit at 63 and 315, and one tick sits at
         * 189.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Math.max keeps a count of 0 from dividing by zero.
            float slot = getWidth() / (float) Math.max(1, count);
            float left = slot / 2f;
            float right = getWidth() - left;
            float top = 2f;
            float bottom = getHeight() - 2f;
            // The corner radius is at most 6 px, or a third of the height on short views.
            float radius = Math.min(6f, getHeight() / 3f);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setColor(color); paint.setAlpha(100);
            paint.setStrokeWidth(getResources().getDisplayMetrics().density);
            paint.setStyle(Paint.Style.STROKE);
            // The path starts at the bottom of the left end; a single tile gets only that vertical
            // line.
            Path bracket = new Path(); bracket.moveTo(left, bottom);
            // Two or more tiles get rounded corners joining the left and right ends.
            if (count > 1) {
                bracket.lineTo(left, top + radius); bracket.quadTo(left, top, left + radius, top);
                bracket.lineTo(right - radius, top); bracket.quadTo(right, top, right, top + radius);
                bracket.lineTo(right, bottom);
            } else { bracket.lineTo(left, top); }
            canvas.drawPath(bracket, paint);
            // Ticks go only to tiles between the first and last, so two tiles get none.
            for (int i = 1; i < count - 1; i++) {
                float x = slot * (i + 0.5f); canvas.drawLine(x, top, x, bottom, paint);
            }
        }
    }

    /**
     * Drag shadow shaped like a page with an accent heading and four grey lines, drawn in 56 by 73
     * units scaled to the requested size.
     */
    private static final class DocumentDragShadow extends View.DragShadowBuilder {
        private final int width, height, accent;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DocumentDragShadow(View source, int width, int height, int accent) {
            super(source); this.width = width; this.height = height; this.accent = accent;
        }

        /**
         * The shadow is held by its centre under the finger.
         */
        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {
            size.set(width, height); touch.set(width / 2, height / 2);
        }

        /**
         * Draws the page in its own units inside save and restore, so the scale does not leak.
         */
        @Override
        public void onDrawShadow(Canvas canvas) {
            // For example a 70 dp width at density 2 is 140 px, giving a horizontal scale of 2.5.
            canvas.save(); canvas.scale(width / 56f, height / 73f);
            paint.setColor(0xffffffff); canvas.drawRoundRect(0, 0, 56, 73, 6, 6, paint);
            paint.setColor(accent); canvas.drawRoundRect(10, 13, 33, 17, 2, 2, paint);
            paint.setColor(0xffb6bfc2);
            // Lines sit at y 23, 31, 39 and 47; the last is shorter, ending at 31 instead of 45.
            for (int i = 0; i < 4; i++) {
                int y = 23 + i * 8; canvas.drawRoundRect(10, y, i == 3 ? 31 : 45, y + 2, 1, 1, paint);
            }
            canvas.restore();
        }
    }
}
