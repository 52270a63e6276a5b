/*
 * Runs the app's main screen, which shows either a tabbed list with bottom navigation or one
 * locally stored chat thread whose composer queues text and photo messages in a private SQLite
 * database. The view tree is rebuilt from scratch by show() from the chat and tab fields, and both
 * fields survive recreation, as do per-chat drafts. While the activity is in the foreground,
 * syncList runs on the main looper every 3 seconds. Each pass hands a SignalTransport session to a
 * single-thread executor, then posts peers, unread counts and call history back to the UI thread,
 * but only if the same list screen is still showing. A LiveWake callback can force an immediate
 * pass, and a second executor copies picked images and finally closes the database.
 */
package am.iri.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Schedules syncList on the main thread; onPause removes its callbacks and onDestroy clears
     * every pending message.
     */
    final Handler listHandler = new Handler(Looper.getMainLooper());
    /**
     * foreground is true between onResume and onPause; listSyncing blocks overlapping background
     * passes; livePending records a wake that arrived mid-pass so the finally block reposts
     * syncList at once.
     */
    boolean foreground = false, listSyncing = false, livePending = false;
    /**
     * Replaced as a whole, never edited, on the UI thread by publishChats with the latest peers
     * array.
     */
    JSONArray displayPeers = new JSONArray();
    /**
     * Single thread, so sync passes never run concurrently and execute in submission order.
     */
    final ExecutorService listWork = Executors.newSingleThreadExecutor();
    /**
     * Starts at 0, so the first pass always asks for a refreshed call history; written only on the
     * listWork thread.
     */
    long lastHistoryRefresh;
    LiveWake liveWake;
    /**
     * When non-null, publishChats runs it after new peers arrive; onResume rebuilds the chats list
     * only while it is null.
     */
    Runnable refreshChatRows;
    final Runnable syncList = new Runnable() {
        public void run() {
            // Drops any scheduled copy of itself, so a direct run from LiveWake does not leave two
            // polling loops; the reschedule at the end restores exactly one.
            listHandler.removeCallbacks(this);
            // Ends the loop while backgrounded or destroyed; onResume restarts it by posting.
            if (!foreground || isDestroyed()) return;
            // A pass starts only on the list screen (no open chat), with a session present, and
            // when no earlier pass is still running; otherwise this tick just reschedules.
            if (!listSyncing && chat.isEmpty() && StageSession.present(MainActivity.this)) {
                listSyncing = true;
                livePending = false;
                // Captures the current body so results can be discarded if show() has since built
                // a new screen.
                final LinearLayout screen = body;
                listWork.execute(() -> {
                    // try-with-resources closes the transport after every step below, including
                    // when one throws.
                    try (SignalTransport transport = new SignalTransport(MainActivity.this, true)) {
                        // Publishes once before receiving so the list updates quickly, during
                        // receiving through the callback, and again in finally even if receive
                        // throws.
                        publishChats(transport, screen);
                        try { transport.receive(() -> publishChats(transport, screen)); }
                        finally { publishChats(transport, screen); }
                        MediaTransfer.resume(MainActivity.this);
                        // Failures here and on the next line are swallowed so the later publish
                        // and call-history steps still run.
                        try { transport.retryAllPending(); } catch (Exception ignored) {}
                        try { transport.refreshContacts(); } catch (Exception ignored) {}
                        publishChats(transport, screen);
                        // Throttles the full refresh to once per 5000 ms: last refresh at 10000
                        // and now 14000 gives 4000, so only callHistory(false) is used; at 15001
                        // the difference is 5001 and the refreshed fetch runs.
                        boolean refreshHistory = System.currentTimeMillis() - lastHistoryRefresh > 5000;
                        JSONArray history = transport.callHistory(false);
                        // If the refreshed fetch throws, the earlier history stays in use and the
                        // timestamp is not advanced, so the next pass tries again.
                        if (refreshHistory) { try { history = transport.callHistory(true); lastHistoryRefresh = System.currentTimeMillis(); } catch (Exception ignored) {} }
                        final JSONArray recent = history;
                        // The second argument is true only when the calls tab is on screen and the
                        // activity is in the foreground.
                        int missedCalls = transport.missedCallBadge(recent, foreground && tab.equals("Звонки"));
                        runOnUiThread(() -> {
                            // A failed session check drops the whole UI update.
                            try { transport.validateSession(); } catch (Exception ignored) { return; }
                            // Same guard as in publishChats: stale results are ignored once the
                            // activity is backgrounded, the screen is rebuilt or a chat is opened.
                            if (!foreground || isDestroyed() || isFinishing() || body != screen || !chat.isEmpty()) return;
                            updateNavBadge("Звонки", missedCalls);
                            if (tab.equals("Звонки") && library != null) { library.history = recent; library.renderCalls(); }
                        });
                    } catch (Exception ignored) { /* Server contact unavailable: retain the current list and retry. */ }
                    finally { runOnUiThread(() -> { listSyncing = false; if (livePending && foreground && !isDestroyed()) { listHandler.removeCallbacks(syncList); listHandler.post(syncList); } }); }
                });
            }
            // Reschedules whether or not a pass started, which gives polling every 3 seconds while
            // in the foreground.
            listHandler.postDelayed(this, 3000);
        }
    };
    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(48) = round(132.0) = 132.
     */
    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * green holds a fallback accent that onCreate replaces with AppAppearance.accent.
     */
    int bg, ink, muted, paper, outgoing, green = 0xFF008069;
    boolean dark;
    /**
     * An empty chat means the list screen is shown; tab holds the label of the selected tab.
     */
    String chat = "", tab = "Чаты";
    LinearLayout root, thread, composer, preview, body;
    ScrollView scroll;
    EditText input;
    TextView camera, send;
    /**
     * Absolute paths of copied images waiting to be queued; cleared on send, back, and tab or
     * intent switches.
     */
    ArrayList<String> attachments = new ArrayList<>();
    ChatLibrary library;
    SQLiteDatabase db;
    /**
     * Single-thread executor for image copies and appearance or version work; onDestroy queues the
     * database close on it last.
     */
    ExecutorService files = Executors.newSingleThreadExecutor();

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // On API 33+ the back gesture goes straight to handleBack; older versions reach it through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, this::handleBack);
        // Without a session, or when a profile is still needed, this sends the user to
        // registration and returns before the database or any views are set up.
        if (!StageSession.present(this) || RegistrationActivity332.needsProfile(this)) { startActivity(new Intent(this, RegistrationActivity332.class)); finish(); return; }
        green = AppAppearance.accent(this);
        // Dark mode follows the system night-mode bits, and the colour fields below are picked
        // from it.
        dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        bg = dark ? 0xff101d25 : Color.WHITE;
        ink = dark ? 0xfff2f5f7 : 0xff111b21;
        muted = dark ? 0xff95a5ac : 0xff667781;
        paper = dark ? 0xff0b141a : 0xffefeae2;
        outgoing = dark ? 0xff005c4b : AppAppearance.outgoing(this);
        db = openOrCreateDatabase("next-local.db", MODE_PRIVATE, null);
        // The CHECK constraint admits only 'queued', so every stored message is local and
        // undelivered; path is an empty string for text-only rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS messages(id TEXT PRIMARY KEY,chat TEXT NOT NULL,body TEXT NOT NULL,path TEXT NOT NULL,created INTEGER NOT NULL,state TEXT NOT NULL CHECK(state='queued'))");
        db.execSQL("CREATE TABLE IF NOT EXISTS chats(id TEXT PRIMARY KEY,title TEXT NOT NULL,is_group INTEGER NOT NULL DEFAULT 0)");
        // INSERT OR IGNORE seeds the notes chat once; later launches leave the existing row alone.
        db.execSQL("INSERT OR IGNORE INTO chats VALUES('notes','Мои заметки',0)");
        // A restored state wins; otherwise the launch intent selects the calls tab only when its
        // tab extra is exactly that label.
        if (saved != null) { chat = saved.getString("chat", ""); tab = saved.getString("tab", "Чаты"); }
        else if ("Звонки".equals(getIntent().getStringExtra("tab"))) tab = "Звонки";
        show();
        PushNotifications.route(this, getIntent());
    }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Any tab extra closes the open chat and drops attachments without saving the draft; a
        // label other than calls falls back to chats.
        if (intent.hasExtra("tab")) { chat = ""; attachments.clear(); tab = "Звонки".equals(intent.getStringExtra("tab")) ? "Звонки" : "Чаты"; show(); }
        PushNotifications.route(this, intent);
        // The showChats extra saves the draft first, then returns to the chats list.
        if (intent.getBooleanExtra("showChats", false)) {
            saveDraft();
            chat = "";
            attachments.clear();
            tab = "Чаты";
            show();
        }
    }
    /**
     * The draft is saved before the state is captured, so the composer text survives recreation
     * through preferences.
     */
    @Override public void onSaveInstanceState(Bundle state) { saveDraft(); state.putString("chat", chat); state.putString("tab", tab); super.onSaveInstanceState(state); }
    @Override protected void onPause() {
        // foreground goes false first, so UI callbacks still in flight discard their results.
        ChatWallpaper.pause(scroll); foreground = false;
        if (library != null && library.inline != null) library.inline.stop();
        // Closing the wake listener stops forced syncs while paused; onResume creates a new one.
        if (liveWake != null) { liveWake.close(); liveWake = null; }
        listHandler.removeCallbacks(syncList);
        saveDraft();
        super.onPause();
    }

    @Override protected void onDestroy() {
        foreground = false;
        listHandler.removeCallbacksAndMessages(null); if (liveWake != null) { liveWake.close(); liveWake = null; } if (library != null && library.inline != null) library.inline.close();
        // Close the database behind all work already queued on the file executor.
        final SQLiteDatabase database = db;
        files.execute(() -> { if (database != null && database.isOpen()) database.close(); });
        // shutdown lets queued tasks, including the close just added, finish, but rejects new
        // work.
        files.shutdown();
        listWork.shutdown();
        super.onDestroy();
    }
    /**
     * Drafts are keyed "draft:" plus the chat id in activity preferences; nothing is saved on the
     * list screen or after back() has nulled input.
     */
    void saveDraft() { if (input != null && !chat.isEmpty()) getPreferences(0).edit().putString("draft:" + chat, input.getText().toString()).apply(); }

    GradientDrawable shape(int color, int radius) {
        GradientDrawable item = new GradientDrawable(); item.setColor(color); item.setCornerRadius(dp(radius)); return item;
    }
    TextView text(String value, int sp, int color) {
        TextView item = new TextView(this); item.setText(value); item.setTextSize(sp); item.setTextColor(color); item.setGravity(Gravity.CENTER_VERTICAL); return item;
    }
    LinearLayout column() { LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); return item; }
    LinearLayout row() { LinearLayout item = new LinearLayout(this); item.setGravity(Gravity.CENTER_VERTICAL); return item; }
    /**
     * Known glyphs are swapped for a drawn line icon, while any other glyph such as "×" stays as
     * 25sp text; every button is a 48dp square.
     */
    TextView button(String value, String description, Runnable action) {
        TextView item = text(value, 25, green); item.setGravity(Gravity.CENTER);
        String icon = value.equals("‹") ? "back" : value.equals("+") ? "plus"
                : value.equals("▣") ? "camera" : value.equals("☎") ? "phone"
                : value.equals("⋮") ? "more"
                : value.equals("➤") ? "send" : value.equals("●") ? "mic"
                : value.equals("ⓘ") ? "info" : "";
        if (!icon.isEmpty()) setIcon(item, icon, green);
        item.setContentDescription(description);
        item.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48))); item.setOnClickListener(view -> action.run()); return item;
    }
    /**
     * Clears the text so only the drawable shows: a 24dp icon plus 12dp padding on each side fills
     * the 48dp button width.
     */
    void setIcon(TextView view, String name, int color) {
        view.setText("");
        LineIcon icon = new LineIcon(name, color); icon.setBounds(0, 0, dp(24), dp(24));
        view.setCompoundDrawables(icon, null, null, null); view.setPadding(dp(12), 0, dp(12), 0);
    }
    /**
     * The previous library's inline player is closed because the view tree it belongs to is about
     * to be replaced.
     */
    void show() {
        if (library != null && library.inline != null) library.inline.close();
        root = column();
        root.setBackgroundColor(bg);
        root.setFitsSystemWindows(true);
        setContentView(root);
        // System insets become padding on root, and the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            Rect insets = SafeInsets.read(windowInsets, true);
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return windowInsets;
        });
        root.requestApplyInsets();
        // An open chat takes priority over the tab, and no header or navigation is built for it.
        if (!chat.isEmpty()) { showChat(); return; }
        LinearLayout header = row(); header.setPadding(dp(16), dp(8), dp(8), 0);
        TextView title = text(tab, 19, ink); title.setTypeface(null, Typeface.BOLD);
        // The camera shortcut appears only on the chats tab, to the left of the weighted title.
        if (tab.equals("Чаты")) header.addView(button("▣", "Снять фото", () -> startActivity(new Intent(this, CameraSend065.class))));
        title.setGravity(Gravity.CENTER); header.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        // On the calls tab the plus button opens the contact directory in call mode; otherwise it
        // starts a new chat through the directory.
        TextView plus = button("+", tab.equals("Звонки") ? "Новый звонок" : "Новая переписка", () -> {
            if (tab.equals("Звонки")) startActivity(new Intent(this, ContactDirectoryActivity.class).putExtra("forCall", true));
            else newChat();
        });
        if (tab.equals("Чаты")) setIcon(plus, "compose", green);
        header.addView(plus);
        root.addView(header);
        body = column();
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        // Any tab label other than chats or calls shows only the encryption notice.
        if (tab.equals("Чаты")) showChats();
        else if (tab.equals("Звонки")) { library = new ChatLibrary(this); library.calls(); }
        else body.addView(notice("iRi\nЛичные сообщения защищены сквозным шифрованием."));
        // Clears badge views from the discarded tree; updateNavBadge skips labels missing from the
        // map.
        navBadges.clear();
        root.addView(BottomNavigation.create(this, tab, navBadges, selected -> {
            // Settings opens the account screen and leaves tab unchanged.
            if (selected.equals("Настройки")) { startActivity(new Intent(this, AccountActivity.class)); return; }
            tab = selected;
            show();
        }));
    }
    final Map<String, TextView> navBadges = new HashMap<>();
    TextView notice(String value) { TextView item = text(value, 14, muted); item.setPadding(dp(20),dp(16),dp(20),dp(16)); return item; }
    void updateNavBadge(String label, int count) {
        TextView badge = navBadges.get(label); if (badge == null) return;
        // A count of 150 shows "99+" while the description keeps 150; a count of 0 hides the
        // badge.
        badge.setText(count > 99 ? "99+" : String.valueOf(count)); badge.setContentDescription("Непросмотренных: " + count); badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    void showChats() {
        library = new ChatLibrary(this);
        library.chats();
    }

    @Override protected void onResume() {
        super.onResume(); ChatWallpaper.resume(scroll);
        if (library != null) library.channelResumed();
        if (StageSession.present(this)) {
            PushNotifications.activate(this);
            files.execute(() -> {
                AppAppearance.refresh(this);
                try {
                    GroupLocationService.reconcile(this);
                    // The foreground service starts only when groups exist and the activity is
                    // still in the foreground; a failure to start is ignored.
                    if (GroupLocationService.groups(this).length() > 0) runOnUiThread(() -> { if (foreground && !isFinishing()) try { startForegroundService(new Intent(this, GroupLocationService.class)); } catch (Exception ignored) {} });
                    // Reports the version name and long version code to the server; any failure is
                    // ignored.
                    StageSession.api(this, "/api/app-version", new JSONObject().put("platform", "android").put("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName).put("build", String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode())));
                } catch (Exception ignored) {}
            });
        }
        foreground = true;
        // The wake callback marks livePending and runs syncList at once; if a pass is already
        // running, syncList skips and the finally block reposts it.
        if (liveWake == null && StageSession.present(this)) liveWake = new LiveWake(this, () -> { livePending = true; listHandler.removeCallbacks(syncList); syncList.run(); });
        // Starts the polling loop, removing any copy already queued.
        listHandler.removeCallbacks(syncList); listHandler.post(syncList);
        // The db check skips the case where onCreate left early for registration; the list is
        // rebuilt only on the chats tab while no row refresher is set.
        if (db != null && chat.isEmpty() && tab.equals("Чаты") && refreshChatRows == null) show();
    }
    void publishChats(SignalTransport transport, LinearLayout screen) {
        try {
            // Adds up each peer's unread value, with a missing value counting as 0: peers with 3,
            // none and 2 give 5.
            JSONArray peers = transport.peers(); int unread = 0;
            for (int i = 0; i < peers.length(); i++) unread += peers.getJSONObject(i).optInt("unread");
            final int totalUnread = unread;
            runOnUiThread(() -> {
                try { transport.validateSession(); } catch (Exception ignored) { return; }
                if (!foreground || isDestroyed() || isFinishing() || body != screen || !chat.isEmpty()) return;
                updateNavBadge("Чаты", totalUnread); this.displayPeers = peers;
                if (tab.equals("Чаты") && refreshChatRows != null) refreshChatRows.run();
            });
        } catch (Exception ignored) {}
    }
    void newChat() { startActivity(new Intent(this, ContactDirectoryActivity.class)); }
    /**
     * Creates a group row with a random UUID id and is_group 1, then opens it through show(); a
     * blank trimmed name does nothing.
     */
    void oldLocalGroup() {
        EditText namePicker = new EditText(this); namePicker.setHint("Название");
        new AlertDialog.Builder(this).setTitle("Новая локальная группа")
            .setMessage("Участники и защищённая доставка будут подключены следующим этапом.")
            .setView(namePicker).setNegativeButton("Отмена", null)
            .setPositiveButton("Создать", (dialog, which) -> { String name = namePicker.getText().toString().trim(); if (name.isEmpty()) return; chat = UUID.randomUUID().toString(); db.execSQL("INSERT INTO chats VALUES(?,?,1)", new Object[]{chat, name}); show(); }).show();
    }
    void showChat() {
        // The title stays empty when no chats row matches the id.
        String title = ""; try (Cursor cursor = db.rawQuery("SELECT title FROM chats WHERE id=?", new String[]{chat})) { if (cursor.moveToFirst()) title = cursor.getString(0); }
        LinearLayout head = row(); head.addView(button("‹", "Назад", this::back));
        TextView main = text(title, 19, ink); main.setTypeface(null, Typeface.BOLD);
        head.addView(main, new LinearLayout.LayoutParams(0, dp(56), 1));
        // The call button only shows an explanatory dialog.
        head.addView(button("☎", "Аудиозвонок", () -> unavailable("Звонки ещё не подключены")));
        head.addView(button("⋮", "О переписке", () -> ChatWallpaper.settings(this)));
        root.addView(head);
        scroll = new ScrollView(this); scroll.setFillViewport(true);
        ChatWallpaper.install(this, scroll);
        thread = column(); thread.setPadding(dp(10), dp(12), dp(10), dp(12)); scroll.addView(thread);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        composer = column(); composer.setPadding(dp(6), dp(5), dp(6), dp(5));
        // Thumbnails sit in a row inside a horizontal scroller, so several attachments can be
        // scrolled through.
        preview = row(); HorizontalScrollView strip = new HorizontalScrollView(this); strip.setHorizontalScrollBarEnabled(false); strip.addView(preview); composer.addView(strip);
        LinearLayout line = row(); LinearLayout fieldRow = row();
        fieldRow.setBackground(shape(dark ? 0xff202c33 : 0xffffffff, 26));
        fieldRow.addView(button("+", "Вложения", this::pickMenu));
        input = new EditText(this); input.setTextColor(ink); input.setHintTextColor(muted); input.setTextSize(16); input.setHint("Сообщение"); input.setBackgroundColor(Color.TRANSPARENT); input.setMaxLines(5); input.setMinHeight(dp(48)); input.setPadding(dp(2),dp(8),dp(2),dp(8));
        fieldRow.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        fieldRow.addView(camera = button("▣", "Фото", this::pickPhotos));
        line.addView(fieldRow, new LinearLayout.LayoutParams(0, -2, 1));
        // The round button queues the message when there is text or an attachment; otherwise it
        // reports that voice recording is not available.
        send = button("●", "Голосовое сообщение", () -> { if (input.length() > 0 || !attachments.isEmpty()) enqueue(); else unavailable("Запись голосовых ещё не подключена"); }); send.setBackground(shape(green, 26)); send.setTextColor(Color.WHITE); LinearLayout.LayoutParams sendLayout = new LinearLayout.LayoutParams(dp(48), dp(48)); sendLayout.leftMargin = dp(6); line.addView(send, sendLayout); composer.addView(line); root.addView(composer);
        // The draft is restored before the watcher is attached; updateButtons runs explicitly
        // afterwards to match it.
        input.setText(getPreferences(0).getString("draft:" + chat, "")); input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value,int start,int removed,int added) {}
            public void onTextChanged(CharSequence value,int start,int before,int added) { updateButtons(); }
            public void afterTextChanged(Editable value) {}
        });
        updateButtons(); renderMessages(); renderPreview();
    }

    void updateButtons() {
        // Anything to send turns the button into send and hides the camera shortcut; otherwise it
        // shows the mic and the camera returns.
        boolean hasText = input.length() > 0 || !attachments.isEmpty();
        setIcon(send, hasText ? "send" : "mic", Color.WHITE);
        send.setContentDescription(hasText ? "Сохранить сообщение в очереди"
                : "Голосовое сообщение");
        camera.setVisibility(hasText ? View.GONE : View.VISIBLE);
    }
    void enqueue() {
        // Whitespace-only text with no attachments is ignored, but such text is kept as-is when
        // attachments exist.
        String value = input.getText().toString(); if (value.trim().isEmpty() && attachments.isEmpty()) return;
        db.beginTransaction();
        // One row per attachment, with the text only on the first: "hi" plus three photos gives
        // ("hi",p1), ("",p2), ("",p3); the transaction stores all of them or none.
        try { if (attachments.isEmpty()) insert(value, ""); else for (int i = 0; i < attachments.size(); i++) insert(i == 0 ? value : "", attachments.get(i)); db.setTransactionSuccessful(); }
        finally { db.endTransaction(); }
        // Saving after clearing input stores an empty draft for this chat.
        input.setText(""); attachments.clear(); saveDraft(); renderMessages(); renderPreview();
    }
    void insert(String value, String path) {
        db.execSQL("INSERT INTO messages VALUES(?,?,?,?,?,?)", new Object[]{UUID.randomUUID().toString(), chat, value, path, System.currentTimeMillis(), "queued"});
    }
    void renderMessages() {
        thread.removeAllViews();
        // The rowid tie-break keeps insertion order for rows created in the same millisecond.
        try (Cursor cursor = db.rawQuery("SELECT body,path,created FROM messages WHERE chat=? ORDER BY created,rowid", new String[]{chat})) {
            while (cursor.moveToNext()) {
                LinearLayout right = row(); right.setGravity(Gravity.RIGHT);
                LinearLayout bubble = column(); bubble.setPadding(dp(10), dp(7), dp(10), dp(5)); bubble.setBackground(shape(outgoing, 12));
                String path = cursor.getString(1);
                // Photos are decoded at up to about 512 px and open full screen when tapped.
                if (!path.isEmpty()) { ImageView image = new ImageView(this); image.setImageBitmap(thumbnail(path, 512)); image.setScaleType(ImageView.ScaleType.CENTER_CROP); bubble.addView(image, new LinearLayout.LayoutParams(dp(210), dp(160))); image.setContentDescription("Открыть фотографию"); image.setOnClickListener(view -> openPhoto(path)); }
                if (!cursor.getString(0).isEmpty()) { TextView message = text(cursor.getString(0), 16, ink); message.setMaxWidth(dp(270)); message.setTextIsSelectable(true); bubble.addView(message); }
                // Every row is drawn as a right-aligned outgoing bubble marked as saved locally
                // and not delivered.
                TextView time = text(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(cursor.getLong(2))) + "  ◷", 11, muted);
                time.setGravity(Gravity.RIGHT); time.setContentDescription("Сохранено локально, не доставлено"); bubble.addView(time); LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-2,-2); layout.topMargin = dp(5); right.addView(bubble, layout); thread.addView(right);
            }
        }
        // Posted so the scroll runs after layout has measured the thread's height.
        scroll.post(() -> scroll.scrollTo(0, thread.getHeight()));
    }
    /**
     * Only the first item, Photo, works; the others show a not-available notice.
     */
    void pickMenu() { new AlertDialog.Builder(this).setTitle("Добавить").setItems(new String[]{"Фото","Камера","Файлы","Местоположение","Контакт"}, (dialog, which) -> { if (which == 0) pickPhotos(); else unavailable("Эта возможность ещё не подключена"); }).show(); }

    void pickPhotos() {
        // Request code 10 is the value onActivityResult checks for.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.setType("image/*"); intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); intent.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(intent, 10);
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data); if (request != 10 || result != RESULT_OK || data == null) return;
        // The current chat is captured so copies that finish after the user switched chats are not
        // attached to the wrong one.
        String currentChat = chat; ArrayList<Uri> uris = new ArrayList<>();
        // A multi-pick keeps at most the first 10 items; a single pick arrives through getData.
        if (data.getClipData() != null) for (int i = 0; i < Math.min(10, data.getClipData().getItemCount()); i++) uris.add(data.getClipData().getItemAt(i).getUri()); else if (data.getData() != null) uris.add(data.getData());
        // Each copy is its own task on the single files thread, so previews appear in pick order.
        for (Uri uri : uris) files.execute(() -> {
            try {
                // Copies into a random file in internal storage in 64 KiB chunks, so the paths
                // stay readable after the document grant ends.
                File file = new File(getFilesDir(), UUID.randomUUID() + ".image");
                try (InputStream input = getContentResolver().openInputStream(uri); FileOutputStream output = new FileOutputStream(file)) { byte[] bytes = new byte[65536]; for (int read; (read = input.read(bytes)) != -1;) output.write(bytes,0,read); }
                runOnUiThread(() -> { if (!isDestroyed() && chat.equals(currentChat)) { attachments.add(file.getAbsolutePath()); renderPreview(); } });
            } catch (Exception ignored) { runOnUiThread(() -> unavailable("Не удалось добавить фото")); }
        });
    }
    void renderPreview() {
        preview.removeAllViews();
        // Iterates a copy; each remove tap edits attachments and rebuilds the strip.
        for (String path : new ArrayList<>(attachments)) {
            LinearLayout item = column(); ImageView image = new ImageView(this); image.setImageBitmap(thumbnail(path, 160)); image.setScaleType(ImageView.ScaleType.CENTER_CROP); item.addView(image, new LinearLayout.LayoutParams(dp(64), dp(64)));
            TextView remove = text("Убрать", 12, green); remove.setMinHeight(dp(44)); remove.setOnClickListener(view -> { attachments.remove(path); renderPreview(); }); item.addView(remove); preview.addView(item);
        }
        updateButtons();
    }
    Bitmap thumbnail(String path, int max) {
        // Two decode passes: bounds first, then a power-of-two sample size. For 4000x3000 with max
        // 512, scale goes 1, 2, 4, 8, where 4000/8 = 500 is at most 512, giving about 500x375.
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true; BitmapFactory.decodeFile(path, options); int scale = 1;
        while (Math.max(options.outWidth, options.outHeight) / scale > max) scale *= 2; options.inSampleSize = scale; options.inJustDecodeBounds = false; return BitmapFactory.decodeFile(path, options);
    }
    void openPhoto(String path) {
        // A full-screen black dialog whose close button keeps the "×" glyph as text.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_NoActionBar); LinearLayout screen = column(); screen.setBackgroundColor(Color.BLACK); screen.addView(button("×", "Закрыть фото", dialog::dismiss));
        // The larger 1600 px limit keeps the full-screen view sharp while still bounding memory.
        ImageView image = new ImageView(this); image.setImageBitmap(thumbnail(path, 1600)); image.setScaleType(ImageView.ScaleType.FIT_CENTER); screen.addView(image, new LinearLayout.LayoutParams(-1,0,1)); dialog.setContentView(screen); dialog.show();
    }
    void unavailable(String value) { new AlertDialog.Builder(this).setMessage(value).setPositiveButton("Понятно",null).show(); }
    /**
     * The draft is saved while chat is still set; input is nulled so later saveDraft calls on the
     * list screen do nothing.
     */
    void back() { saveDraft(); chat = ""; input = null; attachments.clear(); show(); }
    @Override public void onBackPressed() { handleBack(); }
    /**
     * With a chat open, back returns to the list; otherwise the default back behaviour runs.
     */
    void handleBack() {
        if (!chat.isEmpty()) back();
        else super.onBackPressed(); // Registered as predictive back on API 33+
    }
}
