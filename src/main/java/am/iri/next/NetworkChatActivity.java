/*
 * Runs a one-to-one chat screen. It builds its whole layout in code, picks the peer from the
 * "peerId" extra, a recent-peer button or an e-mail lookup, and then polls the transport every two
 * seconds while in the foreground. Each poll receives messages, merges the stored conversation
 * with cached call history into one JSON array string, and hands it to renderMessages, which skips
 * work when that string has not changed. Sending first stores the message locally and only then
 * sends it over the network, so the bubble appears before delivery. The flags remote, busy,
 * sending and wakePending are shared between the main thread and several single-thread executors,
 * and ui() brings every view change back to the main thread.
 */
package am.iri.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity owns every executor it creates and shuts all of them down in onDestroy; work is the
 * general queue for transport calls that must not overlap each other.
 */
public final class NetworkChatActivity extends Activity {
    SignalTransport transport; LinearLayout messages, previews, recent; ChatScrollView scroll; TextView status, businessLabel; EditText email;
    ImageView contactPhoto; String shownAvatar = "", cameraId; EditText input; Button send, cameraButton, open, jumpButton;
    /**
     * Each executor is single-threaded, so receiving, network sends, retries and background
     * refreshes each run one at a time but do not block one another. retryQueued allows at most
     * one pending retry task at a time.
     */
    boolean contactBlocked = false, dark; String searchQuery = ""; final ExecutorService supplementaryExecutor = Executors.newSingleThreadExecutor(), incomingExecutor = Executors.newSingleThreadExecutor(), outgoingExecutor = Executors.newSingleThreadExecutor(); final AtomicBoolean retryQueued = new AtomicBoolean(); final ExecutorService retryExecutor = Executors.newSingleThreadExecutor(); JSONArray callCache = new JSONArray(); long callsFetched;
    final ExecutorService work = Executors.newSingleThreadExecutor(); final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * remote is volatile because worker lambdas read it, and find() writes it from a worker
     * thread. last is the snapshot string most recently drawn, so an identical poll result costs
     * one string comparison. wakePending records that a live wake came in while a poll or send was
     * running, so the poll can rerun as soon as that ends.
     */
    volatile String remote = ""; String last = ""; boolean sourceLocated = false, foreground = false, stopped = false, busy = false, sending = false, wakePending = false, pickingOriginal; final ArrayList<JSONObject> attachments = new ArrayList<>(); final ExecutorService downloads = Executors.newSingleThreadExecutor(); MessageActionUI actions; VoiceNotes voiceNotes; VoicePlayback voicePlayback; LinearLayout voicePanel; int green = 0xFF008069, ink, panel, paper;
    /**
     * lastInitialize throttles automatic reconnection in the poll to once every 15 seconds.
     * arrivals compares each new snapshot with the previous one to find newly arrived message ids.
     */
    boolean scrollForSend = false, initializing = false; long lastInitialize = 0; final ChatTyping chatTyping = new ChatTyping(this, () -> remote, false); LiveWake liveWake; final MessageOrbit.Arrivals arrivals = new MessageOrbit.Arrivals();

    /**
     * Runs every 2000 ms only while the activity is in the foreground and not destroyed. onPause
     * removes it, and onResume or a live wake posts it again.
     */
    final Runnable poll = new Runnable() {
        @Override public void run() {
            if (stopped || !foreground) { return; }
            // If an earlier connection attempt failed, this retries it, but only when no attempt
            // is running and the last one started more than 15 seconds ago.
            if (transport == null && !initializing && System.currentTimeMillis() - lastInitialize > 15000) { initializeTransport(); }
            // Without a transport, a peer, or while a previous receive or a send is still running,
            // the tick only reschedules itself, so no two receives overlap.
            if (transport == null || remote.isEmpty() || busy || sending) {
                handler.postDelayed(this, 2000);
                return;
            }
            // busy stays true until the incoming task posts its reset. Clearing wakePending here
            // means only a wake that arrives during this run triggers a rerun.
            busy = true; wakePending = false;
            // compareAndSet keeps retry tasks from piling up when retryPending is slower than the
            // two-second tick. The finally block clears the flag even if the retry throws.
            if (!retryExecutor.isShutdown() && retryQueued.compareAndSet(false, true)) retryExecutor.execute(() -> {
                try {
                    transport.retryPending(remote);
                    MediaTransfer.kick(NetworkChatActivity.this, transport);
                } catch (Exception ignored) {} finally { retryQueued.set(false); }
            });
            // receive runs on its own executor. The callback passed to it rebuilds and renders the
            // snapshot as data arrives, without waiting for receive to return.
            incomingExecutor.execute(() -> {
                try {
                    transport.receive(() -> {
                        try {
                            // The stored messages are merged with callCache and collapsed into the
                            // same string format that refresh() builds, so the equality check
                            // against last in renderMessages still works.
                            String current = ChatCallRows.collapse(ChatCallRows.merge(transport.snapshot(remote), callCache, remote, false)).toString();
                            ui(() -> {
                                if (!stopped && foreground) {
                                    renderMessages(current);
                                }
                            });
                        } catch (Exception ignored) {}
                    });
                    // After a successful receive, the contact, avatar, block state and call rows
                    // are reloaded on the work queue.
                    if (!work.isShutdown()) work.execute(() -> { try { refresh(); } catch (Exception ignored) {} });
                } catch (Exception ignored) {
                    // On failure busy is cleared so the next tick can try again. A wake that
                    // arrived in the meantime starts a poll at once instead of waiting up to two
                    // seconds.
                    ui(() -> {
                        busy = false;
                        if (wakePending) {
                            handler.removeCallbacks(poll);
                            handler.post(poll);
                        }
                    });
                    return;
                } catch (Throwable failure) {
                    ui(() -> {
                        busy = false;
                        if (wakePending) {
                            handler.removeCallbacks(poll);
                            handler.post(poll);
                        }
                    });
                    throw failure;
                }
                // Normal completion: busy is released on the main thread, where the poll reads it.
                ui(() -> {
                    busy = false;
                    if (wakePending) {
                        handler.removeCallbacks(poll);
                        handler.post(poll);
                    }
                });
            });
            // The next tick is scheduled right away, even though the receive may still be running.
            // That tick will see busy and just wait another two seconds.
            handler.postDelayed(this, 2000);
        }
    };

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest pixel. For example,
     * at density 2.625, dp(48) is 126.
     */
    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Builds a filled rounded rectangle whose corner radius is given in dp. It is used for
     * bubbles, the input field and the small buttons.
     */
    GradientDrawable shape(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
    /**
     * Adds a progress bar and Cancel/Retry buttons under a media message while any of its items
     * still has a local file. Items without localFile count as fully transferred, so two items,
     * one local at progress 0.5 and one already uploaded, give (0.5 + 1) * 100 / 2 = 75.
     */
    void addMediaControls(LinearLayout parent, List<JSONObject> items) {
        ArrayList<JSONObject> locals = new ArrayList<>(); double progress = 0; boolean hasFail = false, hasActive = false;
        // hasFail is set if any local item is failed or cancelled. hasActive is set if any local
        // item is in a state other than cancelled, and that includes failed items.
        for (JSONObject item : items) { if (item.has("localFile")) { locals.add(item); progress += item.optDouble("progress", 0); hasFail |= List.of("failed", "cancelled").contains(item.optString("state")); hasActive |= !item.optString("state").equals("cancelled"); } else progress++; }
        // Messages that were only received, with no local files, get no controls at all.
        if (locals.isEmpty()) { return; }
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); bar.setMax(100); bar.setProgress((int) (progress * 100 / items.size())); parent.addView(bar, new LinearLayout.LayoutParams(-1, dp(6)));
        // The first pass adds the cancel button and the second the retry button. Each is skipped
        // when no item qualifies for it.
        for (boolean retry : new boolean[] {false, true}) {
            if ((retry && !hasFail) || (!retry && !hasActive)) { continue; }
            Button button = new Button(this); button.setText(retry ? "Повторить" : "Отменить");
            button.setOnClickListener(v -> work.execute(() -> {
                // Cancel applies control to every local item. Retry only touches items that are
                // failed or cancelled and then kicks the transfer queue. Either way, refresh
                // redraws the new states.
                try { for (JSONObject item : locals) { if (!retry || List.of("failed", "cancelled").contains(item.optString("state"))) { MediaTransfer.control(transport, item.getString("id"), retry); } } if (retry) MediaTransfer.kick(this, transport); refresh(); } catch (Exception ignored) {} }));
            parent.addView(button);
        }
    }
    /**
     * Turns a button into an icon-only button. The text and minimum sizes are cleared so that a 24
     * dp LineIcon with 12 dp padding on each side fits a 48 dp square. Elevation and the state
     * animator are removed so the button does not lift or shadow when pressed.
     */
    void icon(Button button, String glyph, int color) { button.setText(""); button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0); button.setMinimumHeight(0); button.setPadding(dp(12), dp(12), dp(12), dp(12)); LineIcon drawable = new LineIcon(glyph, color); drawable.setBounds(0, 0, dp(24), dp(24)); button.setCompoundDrawables(drawable, null, null, null); button.setElevation(0); button.setStateListAnimator(null); }

    @Override public void onCreate(Bundle state) {
        // The accent colour is read before any view is built, because every icon and bubble below
        // uses green.
        super.onCreate(state); green = AppAppearance.accent(this);
        // Dark mode follows the system night flag in the configuration. It picks the ink, panel
        // and paper colours once for the life of the activity.
        dark = (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        ink = dark ? 0xFFE9EDEF : 0xFF111B21; panel = dark ? 0xFF202C33 : 0xFFFFFFFF; paper = dark ? 0xFF0B141A : 0xFFEFEAE2;
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(panel); setContentView(root);
        // The root is padded by the safe insets each time the window reports them, so the header
        // and composer stay clear of the system bars and cutouts.
        root.setOnApplyWindowInsetsListener((view, insets) -> { Rect safe = SafeInsets.read(insets, true); view.setPadding(safe.left, safe.top, safe.right, safe.bottom); return insets; }); root.requestApplyInsets();
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(4), 0, dp(12), 0); root.addView(top, new LinearLayout.LayoutParams(-1, dp(56)));
        Button back = new Button(this); icon(back, "back", green); back.setContentDescription("Назад"); back.setBackgroundColor(Color.TRANSPARENT); back.setOnClickListener(v -> finish()); top.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48))); status = new TextView(this);
        status.setText("Переписка"); status.setTextColor(ink); status.setTextSize(18); status.setTypeface(null, Typeface.BOLD); status.setSingleLine(); status.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout labels = new LinearLayout(this); labels.setOrientation(LinearLayout.VERTICAL); labels.addView(status); businessLabel = new TextView(this); businessLabel.setText("Самозанятый"); businessLabel.setTextSize(11); businessLabel.setTextColor(dark ? 0xFFAEBAC1 : 0xFF667781); businessLabel.setVisibility(View.GONE); labels.addView(businessLabel);
        top.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        contactPhoto = new ImageView(this); contactPhoto.setImageDrawable(new LineIcon("person", green)); contactPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Tapping the avatar opens the peer's profile, but only once a peer has been chosen.
        GradientDrawable avatarShape = new GradientDrawable(); avatarShape.setShape(GradientDrawable.OVAL); avatarShape.setColor(panel); contactPhoto.setBackground(avatarShape); contactPhoto.setClipToOutline(true); contactPhoto.setContentDescription("Профиль собеседника"); contactPhoto.setOnClickListener(v -> { if (!remote.isEmpty()) startActivity(new Intent(this, AccountActivity.class).putExtra("peerId", remote)); });
        top.addView(contactPhoto, new LinearLayout.LayoutParams(dp(30), dp(30)));
        // Creates the video call button and then the audio call button. Both pass the current
        // header text as the caller name, and both do nothing while the contact is blocked or no
        // peer is set.
        for (boolean video : new boolean[] {true, false}) { Button call = new Button(this); icon(call, video ? "video" : "phone", green); call.setBackgroundColor(Color.TRANSPARENT); call.setContentDescription(video ? "Видеозвонок" : "Аудиозвонок");
            call.setOnClickListener(v -> { if (!remote.isEmpty() && !contactBlocked) startActivity(new Intent(this, CallActivity.class).putExtra("remote", remote).putExtra("name", status.getText().toString()).putExtra("video", video)); }); top.addView(call, new LinearLayout.LayoutParams(dp(48), dp(48))); }
        Button pixel = new Button(this); icon(pixel, "settings", green); pixel.setBackgroundColor(Color.TRANSPARENT); pixel.setContentDescription("Настройки чата"); pixel.setOnClickListener(x -> ChatWallpaper.settings(this)); top.addView(pixel, new LinearLayout.LayoutParams(dp(42), dp(48)));
        status.setOnClickListener(v -> { if (!remote.isEmpty()) startActivity(new Intent(this, AccountActivity.class).putExtra("peerId", remote)); }); status.setContentDescription("Открыть профиль собеседника");
        // The in-chat search field appears only when the "searchOnOpen" extra is true. Each
        // keystroke clears last before redrawing the cached snapshot, because renderMessages would
        // otherwise skip an unchanged snapshot and the filter would not apply.
        if (getIntent().getBooleanExtra("searchOnOpen", false)) { EditText search = new EditText(this); search.setSingleLine(); search.setHint("Поиск в чате"); search.setTextColor(ink); root.addView(search); search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int c, int d) {} public void onTextChanged(CharSequence s, int a, int c, int d) { searchQuery = s.toString(); String cached = last; last = ""; if (!cached.isEmpty()) renderMessages(cached); } public void afterTextChanged(Editable s) {} });
            // The keyboard is requested after 300 ms instead of at once, because the field was
            // only just added to the layout.
            search.requestFocus(); search.postDelayed(() -> ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(search, 0), 300); }
        email = new EditText(this);
        email.setSingleLine();
        email.setHint("Почта собеседника");
        email.setTextColor(ink);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        root.addView(email);
        open = new Button(this);
        open.setText("Открыть переписку");
        // The open button stays disabled until initializeTransport has a working transport.
        open.setEnabled(false);
        root.addView(open);
        open.setOnClickListener(view -> find());
        recent = new LinearLayout(this);
        recent.setOrientation(LinearLayout.VERTICAL);
        root.addView(recent);
        // The wallpaper is installed around the scroll view before it gets its padding and
        // content.
        ChatWallpaper.install(this, scroll = new ChatScrollView(this));
        // Scrolling can bring new incoming rows into view, so each scroll reports them as seen and
        // shows or hides the jump-to-latest button.
        scroll.setClipToPadding(false); scroll.setPadding(dp(4), dp(8), dp(4), dp(8)); scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> { markVisible(); updateJump(); });
        messages = new TimelineLayout(this);
        messages.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(messages);
        FrameLayout center = new FrameLayout(this);
        center.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        // The typing indicator is attached to the same frame as the message list, so it draws over
        // the conversation.
        chatTyping.attach(center);
        jumpButton = new Button(this); jumpButton.setText("↓"); jumpButton.setContentDescription("К последним сообщениям"); jumpButton.setTextSize(22); jumpButton.setTextColor(green); jumpButton.setPadding(0, 0, 0, 0); jumpButton.setBackground(shape(panel, 24)); jumpButton.setVisibility(View.GONE); jumpButton.setOnClickListener(v -> scroll.jumpToLatest());
        FrameLayout.LayoutParams jumpParams = new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.RIGHT | Gravity.BOTTOM); jumpParams.setMargins(0, 0, dp(10), dp(10)); center.addView(jumpButton, jumpParams);
        root.addView(center, new LinearLayout.LayoutParams(-1, 0, 1));
        voicePanel = new LinearLayout(this); voicePanel.setOrientation(LinearLayout.VERTICAL); voicePanel.setVisibility(View.GONE); root.addView(voicePanel);
        voicePlayback = new VoicePlayback(this); voiceNotes = new VoiceNotes(this, voicePanel);
        previews = new LinearLayout(this); HorizontalScrollView attachmentScroll = new HorizontalScrollView(this); attachmentScroll.addView(previews); root.addView(attachmentScroll);
        LinearLayout bottom = new LinearLayout(this); bottom.setGravity(Gravity.BOTTOM); bottom.setPadding(dp(8), dp(6), dp(8), dp(6)); bottom.setBackgroundColor(paper); Button attach = new Button(this); icon(attach, "plus", green); attach.setContentDescription("Добавить вложение"); attach.setBackgroundColor(Color.TRANSPARENT); bottom.addView(attach, new LinearLayout.LayoutParams(dp(44), dp(48))); attach.setOnClickListener(v -> pickMenu());
        input = new EditText(this); input.setHint("Сообщение"); input.setTextSize(16); input.setTextColor(ink); input.setHintTextColor(dark ? 0xFFAEBAC1 : 0xFF667781); input.setMaxLines(5); input.setMinHeight(dp(48)); input.setPadding(dp(16), dp(10), dp(16), dp(10)); input.setBackground(shape(panel, 24)); bottom.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        cameraButton = new Button(this); icon(cameraButton, "camera", green); cameraButton.setContentDescription("Камера"); cameraButton.setBackgroundColor(Color.TRANSPARENT); bottom.addView(cameraButton, new LinearLayout.LayoutParams(dp(44), dp(48))); cameraButton.setOnClickListener(view -> { if (!contactBlocked && !remote.isEmpty()) camera(); });
        send = new Button(this); icon(send, "send", 0xFFFFFFFF); send.setBackground(shape(green, 24)); send.setContentDescription("Отправить"); send.setEnabled(false); LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(dp(48), dp(48)); sendParams.leftMargin = dp(6); bottom.addView(send, sendParams); root.addView(bottom);
        // A tap sends only when there is text, a pending attachment or a message being edited. In
        // the microphone state, a tap does nothing here, and the touch listener below drives voice
        // recording.
        send.setOnClickListener(view -> { if (input.getText().length() > 0 || !attachments.isEmpty() || (actions != null && actions.editing != null)) send(); });
        // Every touch on the send button goes to voiceNotes first, and its return value decides
        // whether the touch is consumed.
        send.setOnTouchListener((view, event) -> voiceNotes.touch(view, event));
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            // Each text change updates the typing indicator and switches the send button between
            // send and microphone.
            public void onTextChanged(CharSequence text, int start, int before, int count) { chatTyping.changed(text); updateSend(); }
            public void afterTextChanged(Editable text) { }
        });
        // Sets the initial microphone icon and the disabled state, because the transport is not
        // ready yet.
        updateSend();
        actions = new MessageActionUI(this, root);

        // Connects, then schedules the first poll two seconds later. onResume also posts a poll
        // right away.
        initializeTransport(); handler.postDelayed(poll, 2000);
    }

    /**
     * Opens the transport on the work queue. The guard keeps it to one attempt at a time, and no
     * attempt starts once a transport exists, after destroy, or after work has shut down. While it
     * runs, the open and send buttons stay disabled.
     */
    void initializeTransport() {
        if (initializing || transport != null || stopped || work.isShutdown()) return;
        initializing = true; lastInitialize = System.currentTimeMillis(); open.setEnabled(false); send.setEnabled(false);
        work.execute(() -> { try {
            // A session must load before a transport is created. If it fails, the catch block
            // treats the user as not logged in.
            StageSession.load(this);
            transport = new SignalTransport(this, true);
            // Recent peers are only needed when no peer was passed in. loadPeers runs here on the
            // worker thread because it calls the transport.
            if (getIntent().getStringExtra("peerId") == null) loadPeers();
            ui(() -> { initializing = false; open.setText("Открыть переписку"); open.setOnClickListener(v -> find()); open.setEnabled(true); status.setText("Укажите почту собеседника");
                String opened = getIntent().getStringExtra("peerId");
                // With a "peerId" extra, the lookup controls are hidden and the conversation loads
                // at once. If that first refresh fails, the header shows an error, and the poll
                // keeps retrying.
                if (opened != null) { remote = opened; email.setVisibility(View.GONE); open.setVisibility(View.GONE); recent.setVisibility(View.GONE); updateSend(); voiceNotes.restore(); work.execute(() -> { try { refresh(); } catch (Exception e) { ui(() -> status.setText("Не удалось открыть переписку. Повторим подключение.")); } }); } });
        } catch (Exception ignored) { if (transport != null) { try { transport.close(); } catch (Exception ignored2) {} transport = null; } boolean loggedIn; try { StageSession.load(this); loggedIn = true; } catch (Exception ignored2) { loggedIn = false; } boolean canRetry = loggedIn; ui(() -> { initializing = false; status.setText(canRetry ? "Не удалось подключиться" : "Войдите в ИРИ"); open.setVisibility(View.VISIBLE); open.setEnabled(true); open.setText(canRetry ? "Повторить подключение" : "Войти"); open.setOnClickListener(v -> { if (canRetry) initializeTransport(); else startActivity(new Intent(this, LoginActivity.class)); }); send.setEnabled(false); }); }
        });
    }
    /**
     * Keeps the composer consistent. Text, attachments or an edit in progress put the button in
     * send mode and hide the camera button. Otherwise it shows a microphone for hold-to-record. In
     * both modes, the button is enabled only with a live transport, a chosen peer that is not
     * blocked, no send in flight and no voice note being saved.
     */
    void updateSend() {
        if (send == null) return;
        boolean textMode = input.getText().length() > 0 || !attachments.isEmpty() || (actions != null && actions.editing != null);
        if (cameraButton != null) cameraButton.setVisibility(textMode ? View.GONE : View.VISIBLE);
        icon(send, textMode ? "send" : "mic", 0xFFFFFFFF);
        send.setContentDescription(textMode ? "Отправить" : "Удерживайте для записи. Влево — отмена, вверх — закрепить");
        send.setEnabled(transport != null && !contactBlocked && !remote.isEmpty() && !sending && !voiceNotes.saving);
    }
    /**
     * Request code 81 gets a toast that depends on whether the first permission was granted. Other
     * request codes only reach the superclass.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] result) { super.onRequestPermissionsResult(request, permissions, result); if (request == 81) toast(result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED ? "Удерживайте микрофон для записи" : "Разрешите доступ к микрофону в настройках приложения"); }

    /**
     * Every worker thread changes views through this method. It runs the action on the main thread
     * and drops it if the activity has been destroyed in the meantime.
     */
    void ui(Runnable action) {
        runOnUiThread(() -> {
            if (!isDestroyed()) {
                action.run();
            }
        });
    }

    /**
     * Looks up a peer by the typed e-mail address. An empty query, or one made while busy, is
     * ignored. The shared busy flag also makes the poll wait until the lookup is done.
     */
    void find() {
        String query = email.getText().toString().trim();
        if (query.isEmpty() || busy) { return; }
        busy = true;
        open.setEnabled(false);
        work.execute(() -> {
            try {
                // find throws if no contact matches. The catch then shows an error and remote
                // keeps its old value.
                JSONObject contact = transport.find(query);
                remote = contact.getString("id");
                String name = contact.getString("name");
                ui(() -> {
                    status.setText(name);
                    email.setVisibility(View.GONE);
                    open.setVisibility(View.GONE);
                    recent.setVisibility(View.GONE);
                    send.setEnabled(true);
                    updateSend();
                    voiceNotes.restore();
                });
                // refresh runs on the same worker right after the UI switch is posted, so the
                // conversation loads without waiting for the next poll.
                refresh();
            } catch (Exception error) {
                ui(() -> status.setText("Не удалось открыть переписку. Проверьте почту и вход собеседника."));
            } finally {
                // The finally block always releases busy and re-enables the open button. Both
                // happen on the main thread, where the poll and the click handlers read them.
                ui(() -> {
                    busy = false;
                    open.setEnabled(true);
                });
            }
        });
    }

    /**
     * Fetches the recent peers on the calling worker thread, then rebuilds one button per peer on
     * the main thread. This replaces any earlier list.
     */
    void loadPeers() throws Exception {
        JSONArray peers = transport.peers();

        ui(() -> {
            recent.removeAllViews();

            for (int index = 0; index < peers.length(); index++) {
                JSONObject peer = peers.optJSONObject(index);
                Button peerButton = new Button(this);
                peerButton.setText(peer.optString("name"));
                peerButton.setTag(peer.optString("id"));
                recent.addView(peerButton);

                peerButton.setOnClickListener(view -> {
                    // Clicks are ignored while a lookup or poll holds busy, so remote does not
                    // change during a receive.
                    if (busy) {
                        return;
                    }

                    // Choosing a peer does the same as a successful find(): it hides the lookup
                    // controls and loads the conversation on the work queue.
                    remote = peer.optString("id");
                    status.setText(peer.optString("name"));

                    email.setVisibility(View.GONE);
                    open.setVisibility(View.GONE);
                    recent.setVisibility(View.GONE);

                    send.setEnabled(true);
                    updateSend();
                    voiceNotes.restore();

                    work.execute(() -> {
                        try {
                            refresh();
                        } catch (Exception ignored) {
                        }
                    });
                });
            }
        });
    }

    /**
     * Checks run in order. A blocked contact only gets a toast. An edit in progress is finished by
     * actions.editSend. Pending attachments go through sendAttachments, and the input text becomes
     * their comment. Only plain text reaches the code below.
     */
    void send() {
        if (contactBlocked) { toast("Сначала разблокируйте контакт в его профиле"); return; }
        if (actions.editSend()) return;
        if (!attachments.isEmpty()) { sendAttachments(); return; }
        String body = input.getText().toString();
        // The peer is copied now, so switching chats while the worker runs still sends to the chat
        // the text was typed in.
        String peer = remote;
        if (body.trim().isEmpty() || peer.isEmpty() || sending) {
            return;
        }

        String id;
        JSONObject metadata;

        try {
            // One id is used both for the local queue entry and for the network send, so both
            // refer to the same stored message. If the reply or edit metadata cannot be built,
            // nothing is sent.
            id = UUID.randomUUID().toString();
            metadata = actions.metadata();
        } catch (Exception invalid) {
            return;
        }

        // sending blocks a second tap and also stops the poll until the finally block clears it.
        sending = true;
        send.setEnabled(false);
        work.execute(() -> {
            try {
                // The message is stored locally before any network call, so the bubble can show
                // right away. If storing fails, the catch keeps the text in the field.
                transport.queueDecorated(peer, id, body, metadata);
                ui(() -> {
                    actions.sent();
                    // The field is cleared only if it still holds the sent text, so anything typed
                    // while the worker ran is kept.
                    if (input.getText().toString().equals(body)) {
                        input.setText("");
                    }
                    input.requestFocus();
                    scrollForSend = true;
                });
                refresh();

                // The network send runs on its own executor, so the work queue stays free.
                // Failures are ignored here, and the refresh that follows shows the message's
                // resulting state.
                outgoingExecutor.execute(() -> {
                    try {
                        transport.send(peer, id, body);
                    } catch (Exception ignored) {
                    }
                    if (!work.isShutdown()) work.execute(() -> { try { refresh(); } catch (Exception ignored) {} });
                });
            } catch (Exception error) {
                ui(() -> status.setText("Не удалось сохранить сообщение. Текст оставлен в поле."));
            } finally {
                // Whatever happened, the composer is unlocked. A live wake that arrived while
                // sending blocked the poll now triggers it at once.
                ui(() -> {
                    sending = false;
                    send.setEnabled(true);
                    updateSend();
                    voiceNotes.restore();
                    if (wakePending) {
                        handler.removeCallbacks(poll);
                        handler.post(poll);
                    }
                });
            }
        });
    }

    /**
     * Runs on a worker thread. It reloads the contact record, updates the header, avatar and block
     * state, and then redraws the conversation with call rows merged in. A block flag here
     * disables sending through updateSend.
     */
    void refresh() throws Exception {
        JSONObject contact = transport.contact(remote, false); boolean blocked = contact.optBoolean("blocked");
        ui(() -> { businessLabel.setVisibility(contact.optString("businessKind").equals("self_employed") ? View.VISIBLE : View.GONE);
            // The avatar is decoded only when its Base64 string changes. The placeholder icon is
            // set first, so an undecodable or empty avatar leaves the placeholder instead of the
            // previous peer's picture.
            String avatar = contact.optString("avatar"); if (!avatar.equals(shownAvatar)) { shownAvatar = avatar; contactPhoto.setImageDrawable(new LineIcon("person", green)); try { byte[] raw = Base64.decode(avatar, Base64.NO_WRAP); Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length); if (bitmap != null) contactPhoto.setImageBitmap(bitmap); } catch (Exception ignored) {} }
            contactBlocked = blocked; updateSend(); if (blocked) status.setText("Контакт заблокирован");
            else if (!contact.optString("name").isEmpty()) status.setText(contact.optString("name")); });
        // The first refresh reads call history from local storage and waits for it, so call rows
        // appear in the first render.
        if (callsFetched == 0) callCache = transport.callHistory(false);
        // At most every 15 seconds, call history is also fetched in the background through a
        // separate transport. callsFetched is updated before the task is queued, so repeated
        // refreshes do not queue duplicates. After the fetch, the cache is reread and the chat
        // redrawn.
        if (System.currentTimeMillis() - callsFetched > 15000 && !supplementaryExecutor.isShutdown()) { callsFetched = System.currentTimeMillis();
            supplementaryExecutor.execute(() -> { try (SignalTransport call = new SignalTransport(this, true)) { call.callHistory(true); if (!work.isShutdown()) work.execute(() -> { try { callCache = transport.callHistory(false); refresh(); } catch (Exception ignored2) {} }); } catch (Exception ignored) {} });
        }
        // This builds the same merged and collapsed format as the poll's receive callback, so
        // equal content gives equal strings and is not drawn twice.
        String current = ChatCallRows.collapse(ChatCallRows.merge(transport.snapshot(remote), callCache, remote, false)).toString();
        ui(() -> renderMessages(current));
    }

    /**
     * Rebuilds the message list from a JSON snapshot string. An unchanged snapshot is skipped. If
     * the scroll view defers the update, it reruns this later. Rows whose identity and render
     * state match the previous pass are reused by the timeline instead of being rebuilt.
     */
    void renderMessages(String snapshot) {
        if (snapshot.equals(last) || scroll.deferUpdate(() -> renderMessages(snapshot))) return;
        ChatScrollView.Anchor position = new ChatScrollView.Anchor(scroll, messages);
        // The user counts as at the bottom when the list is empty or the viewport's lower edge is
        // within 80 dp of the content's end.
        boolean nearEnd = messages.getChildCount() == 0 || scroll.getScrollY() + scroll.getHeight() >= messages.getHeight() - dp(80);
        // A send that just finished forces a jump to the newest message, even if the user had
        // scrolled up. The flag is used once and then cleared.
        int offset = scroll.getScrollY(); boolean followEnd = nearEnd || scrollForSend; scrollForSend = false; last = snapshot;
        TimelineLayout timeline = (TimelineLayout) messages;
        // beginUpdate must always be paired with endUpdate. The catch block below calls it too, so
        // a malformed snapshot does not leave the timeline in update mode.
        timeline.beginUpdate();
        try {
            JSONArray rows = new JSONArray(snapshot);
            // Ids that are new since the previous snapshot. They hide the typing indicator and
            // animate their bubbles.
            Set<String> newArrivals = arrivals.update(rows);
            if (!newArrivals.isEmpty()) chatTyping.arrived();
            String day = "";
            for (int index = 0; index < rows.length(); ++index) { JSONObject row = rows.getJSONObject(index);
                // Call rows are drawn as cards only when not searching. They never count for
                // search matches, album grouping or date markers.
                if (row.has("_call")) { if (searchQuery.isEmpty()) messages.addView(ChatCallRows.card(this, row.getJSONObject("_call"), status.getText().toString())); continue; }
                // The search matches the message text plus the attachment name, ignoring case
                // under Locale.ROOT. Deleted rows never match. For example, the query "report"
                // matches an attachment named "Report.pdf" that has no text.
                if (!searchQuery.isEmpty() && (row.optBoolean("deleted") || !(row.optString("text") + " " + (row.optJSONObject("attachment") == null ? "" : row.optJSONObject("attachment").optString("name"))).toLowerCase(Locale.ROOT).contains(searchQuery.toLowerCase(Locale.ROOT)))) continue;
                // Later photos of an album are drawn inside the first one's grid
                if (!getIntent().hasExtra("sourceMessage") && searchQuery.isEmpty() && actions.selected.isEmpty() && PhotoAlbums.follower(rows, index)) continue;
                // Album grouping is turned off when jumping to a source message, when searching
                // and when selecting. In those modes, each photo is shown as its own bubble.
                ArrayList<JSONObject> album = (getIntent().hasExtra("sourceMessage") || !searchQuery.isEmpty() || !actions.selected.isEmpty()) ? new ArrayList<>() : PhotoAlbums.at(rows, index);
                // Each album member is copied without its own _albumRows, so an album row never
                // holds nested copies of earlier album data.
                if (album.size() > 1) { JSONArray albumRows = new JSONArray(); for (JSONObject item : album) { JSONObject copy = new JSONObject(item.toString()); copy.remove("_albumRows"); albumRows.put(copy); } row.put("_albumRows", albumRows); }
                // A date marker is added whenever the formatted day differs from the previous
                // drawn row's day. Rows in date order therefore get one marker per day.
                String created = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(new Date(row.optLong("created")));
                if (!created.equals(day)) { day = created; TextView marker = new TextView(this); marker.setText(day); marker.setTextSize(11); marker.setTextColor(ink); marker.setPadding(dp(10), dp(4), dp(10), dp(4)); marker.setBackground(shape(panel, 8)); LinearLayout.LayoutParams markerParams = new LinearLayout.LayoutParams(-2, -2); markerParams.gravity = Gravity.CENTER; markerParams.setMargins(0, dp(10), 0, dp(8)); messages.addView(marker, markerParams); }
                boolean outgoing = row.optBoolean("outgoing");
                // During a search every row counts as active. Otherwise MessageOrbit decides from
                // the row's position in the list and the album size.
                boolean active = !searchQuery.isEmpty() || MessageOrbit.tail(rows, index, album.size());
                String renderIdentity = row.optString("sender") + ":" + row.getString("id");
                // The render state combines everything that changes how a bubble looks: the row
                // JSON, the album members, the selection, the accent colour, the header name and
                // the active flag. A change in any of them makes reuse fail and the view is
                // rebuilt.
                String renderState = row.toString() + "|" + album.toString() + "|" + String.valueOf(actions.selected.keySet()) + "|" + green + "|" + status.getText() + "|" + active;
                if (timeline.reuse(renderIdentity, renderState)) continue;
                TextView options = new TextView(this); String state = row.optString("state");
                if (album.size() > 1) state = PhotoAlbums.state(album);
                // Only incoming bubbles carry their message id as a tag. That tag is what
                // markVisible reports as seen.
                if (!outgoing) options.setTag(row.getString("id"));
                // Outgoing rows with a pending action show a clock glyph. Otherwise the mark comes
                // from DeliveryMarks for the state, which for albums is the combined state of all
                // members.
                String mark = outgoing ? (row.optBoolean("actionPending") ? "◷" : DeliveryMarks.mark(state)) : "";
                String body = row.optBoolean("deleted") ? "⊘ Данное сообщение удалено" : row.getString("text");
                String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(row.optLong("created")));
                // Short single-line text without a file puts the time on the same line. For
                // "Hello", the text becomes "Hello  12:30", and the time span starts at 5 + 2 = 7.
                // Longer text puts the time on its own line, aligned to the opposite edge.
                boolean inline = !row.has("attachment") && !row.has("localFile") && body.length() <= 24 && !body.contains("\n");
                String separator = inline ? "  " : "\n"; String displayText = (body.isEmpty() ? "" : body + separator) + time + (mark.isEmpty() ? "" : "  " + mark); SpannableString rendered = new SpannableString(displayText);
                // With an empty body there is no separator, so the time span starts at 0 and
                // covers the whole text.
                int timePosition = body.isEmpty() ? 0 : body.length() + separator.length();
                rendered.setSpan(new RelativeSizeSpan(.72f), timePosition, rendered.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                rendered.setSpan(new ForegroundColorSpan(dark ? 0xFFAEBAC1 : 0xFF667781), timePosition, rendered.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (!inline) rendered.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), timePosition, rendered.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // A mention is any "@" word at the start of the text or after whitespace. It is
                // coloured up to the next whitespace, so "a@b" is not a mention.
                Matcher mention = Pattern.compile("(?<!\\S)@[^\\s]+").matcher(body); while (mention.find()) rendered.setSpan(new ForegroundColorSpan(green), mention.start(), mention.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Check marks are drawn by a DeliveryMarks span over the last mark.length()
                // characters, which only works because the mark ends the string. The span is told
                // whether the mark has two checks and whether the state is "read".
                if (!mark.isEmpty() && mark.contains("✓")) rendered.setSpan(new DeliveryMarks(mark.contains("✓✓"), state.equals("read")), rendered.length() - mark.length(), rendered.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                options.setText(rendered); if (!row.optBoolean("deleted")) MessageTextLinks.apply(options, body.length()); options.setTextSize(16); options.setPadding(dp(12), dp(8), dp(12), dp(6)); options.setTextColor(ink);
                // Bubbles are at most 360 dp wide or 82% of the screen width, whichever is
                // smaller.
                options.setMaxWidth(Math.min(dp(360), (int) (getResources().getDisplayMetrics().widthPixels * .82f))); options.setBackground(shape(outgoing ? (dark ? 0xFF005C4B : AppAppearance.outgoing(this)) : panel, 16));
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-2, -2); layout.gravity = outgoing ? Gravity.END : Gravity.START; layout.setMargins(0, dp(3), 0, dp(3));
                // File messages get a container. Voice notes get a player. Files that are not
                // image or video get a card. Albums get a grid, and single images or videos get a
                // thumbnail when one exists. The text and time bubble goes last.
                if (row.has("attachment") || row.has("localFile")) {
                    LinearLayout file = new LinearLayout(this); file.setOrientation(LinearLayout.VERTICAL); file.setPadding(dp(1), dp(1), dp(1), dp(1)); file.setBackground(shape(outgoing ? (dark ? 0xFF005C4B : AppAppearance.outgoing(this)) : panel, 16));
                    // Messages still uploading keep their file fields on the row itself and have
                    // no attachment object, so each field is read from whichever of the two
                    // exists.
                    JSONObject attachment = row.optJSONObject("attachment"); boolean voice = (attachment == null ? row : attachment).optBoolean("voice"); String mime = (attachment == null ? row : attachment).optString("mime"); boolean descriptive = !voice && !(mime.startsWith("image/") || mime.startsWith("video/"));
                    if (voice) file.addView(voicePlayback.view(attachment == null ? row : attachment, attachment == null));
                    String thumb = attachment == null ? row.optString("thumbnail") : attachment.optString("thumbnail");
                    if (descriptive) { file.addView(AttachmentCard.create(this, attachment == null ? row : attachment, ink)); }
                    else if (album.size() > 1) file.addView(PhotoAlbums.grid(this, album, this::openMedia, actions::toggle));
                    else if (!thumb.isEmpty()) try { MediaTransfer.un64(thumb); ImageView preview = new ImageView(this); preview.setImageBitmap(MediaTransfer.preview(thumb)); preview.setScaleType(ImageView.ScaleType.CENTER_CROP); file.addView(preview, new LinearLayout.LayoutParams(dp(230), dp(170))); } catch (Exception ignored) {}
                    // A single image or video still being sent also shows its name and transfer
                    // details.
                    if (!voice && !descriptive && album.size() < 2 && row.has("localFile")) {
                        TextView name = new TextView(this); name.setText(attachment == null ? row.optString("name", "Файл") : attachment.optString("name", "Файл")); name.setTextColor(ink); name.setMaxWidth(dp(230)); name.setPadding(dp(8), dp(4), dp(8), dp(4)); file.addView(name); JSONObject facts = attachment == null ? row : attachment; TextView details = new TextView(this); details.setText(ConversationFiles.details(facts)); details.setTextColor(ink); details.setTextSize(11); details.setPadding(dp(8), 0, dp(8), dp(4)); file.addView(details); }
                    // The caption bubble drops its own background because the file container
                    // already has one. The media controls cover the whole album or just this row.
                    options.setBackgroundColor(Color.TRANSPARENT); options.setPadding(dp(6), dp(2), dp(6), dp(2)); file.addView(options); addMediaControls(file, album.size() > 1 ? album : List.of(row));
                    // Tapping opens the media only for files that are not local and not voice
                    // notes. The view's bounds are passed so the viewer can animate from it.
                    if (!row.has("localFile") && !voice) file.setOnClickListener(view -> openMedia(row, MediaOrigin.bounds(view)));
                    if (!outgoing) file.setTag(row.getString("id")); messages.addView(actions.decorate(MessageOrbit.wrap(file, outgoing, row.optString("state"), newArrivals.contains(row.optString("id")), active), row), layout);
                } else {
                    // A text message that parses as a location is drawn as a location card with
                    // the time and mark underneath. A deleted message is parsed as an empty
                    // string, so it always stays a plain bubble.
                    ChatLocation location = ChatLocation.parse(row.optBoolean("deleted") ? "" : row.optString("text"));
                    if (location != null) {
                        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setBackground(shape(outgoing ? (dark ? 0xFF005C4B : AppAppearance.outgoing(this)) : panel, 16));
                        card.addView(location.card(this)); options.setText(DeliveryMarks.apply(time + " " + mark)); card.addView(options);
                        messages.addView(actions.decorate(MessageOrbit.wrap(card, outgoing, row.optString("state"), newArrivals.contains(row.optString("id")), active), row), layout);
                    } else messages.addView(actions.decorate(MessageOrbit.wrap(options, outgoing, row.optString("state"), newArrivals.contains(row.optString("id")), active), row), layout);
                }
                // Records the identity and render state so the next pass can reuse this view while
                // nothing has changed.
                timeline.remember(renderIdentity, renderState);
            }
            timeline.endUpdate();
            // Drops action entries whose view is no longer under the message list. Views the
            // timeline removed in this pass would otherwise stay reachable through actions.views.
            actions.views.entrySet().removeIf(entry -> { View view = entry.getValue(); while (view.getParent() instanceof View) { view = (View) view.getParent(); if (view == messages) return false; } return true; });
            // The scroll position is restored in a one-shot pre-draw listener, after layout has
            // measured the new content. Following the end scrolls to the bottom, clamped at 0 for
            // short chats. Otherwise the anchor taken before the rebuild keeps the same rows in
            // view.
            messages.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { @Override public boolean onPreDraw() { messages.getViewTreeObserver().removeOnPreDrawListener(this); scroll.scrollTo(0, followEnd ? Math.max(0, messages.getBottom() - scroll.getHeight() + scroll.getPaddingBottom()) : position.position(messages)); scroll.post(NetworkChatActivity.this::markVisible);
                    // The source message from the intent is highlighted only once per activity.
                    // The key is matched by its ":id" suffix, and null is passed when
                    // sourceAvailable reports the message is not in the snapshot.
                    if (!sourceLocated && getIntent().hasExtra("sourceMessage")) { sourceLocated = true; String source = getIntent().getStringExtra("sourceMessage"); View match = null; for (Map.Entry<String, View> entry : actions.views.entrySet()) if (entry.getKey().endsWith(":" + source)) { match = entry.getValue(); break; } ConversationFiles.highlightSource(NetworkChatActivity.this, scroll, ConversationFiles.sourceAvailable(rows, source) ? match : null); } return true; } });
        } catch (Exception ignored) {
            timeline.endUpdate();
        }
    }

    /**
     * Offers four sources in a fixed order: camera (0), photos and video (1), files (2) and
     * location (3). The handler switches on those indexes. Blocked contacts, a missing peer and an
     * edit in progress all stop the menu from opening.
     */
    void pickMenu() {
        if (contactBlocked) { toast("Сначала разблокируйте контакт в его профиле"); return; }
        if (remote.isEmpty()) return; if (actions.editing != null) { toast("Сначала завершите изменение сообщения"); return; }
        new AlertDialog.Builder(this)
                .setItems(new String[] {"Камера", "Фото и видео", "Файлы", "Местоположение"}, (dialog, which) -> {
                    if (which == 3) { startActivityForResult(new Intent(this, LocationPickerActivity.class), 74); return; }
                    if (which == 0) { camera(); return; }
                    // Only the "files" entry marks picks as originals. The flag is read when the
                    // result comes back and is also saved across recreation.
                    pickingOriginal = which == 2;
                    Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(which == 2 ? "*/*" : "image/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    if (which == 1) pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
                    startActivityForResult(pick, 71);
                }).show();
    }

    /**
     * Creates an empty ".source" file named after a new cameraId and gives the camera app read and
     * write access through both the extra and the ClipData. The id is kept for onActivityResult
     * and saved across recreation.
     */
    void camera() { try { File shot = MediaTransfer.file(this, cameraId = UUID.randomUUID().toString(), ".source"); shot.createNewFile(); Uri uri = MediaProvider.uri(shot); Intent capture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE).putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); capture.setClipData(ClipData.newRawUri("Фото", uri)); startActivityForResult(capture, 72); } catch (Exception e) { toast("Не удалось открыть камеру"); } }
    /**
     * Saves the camera id, the originals flag, the draft text and the pending attachments, so a
     * capture or pick that recreates the activity still finds its draft.
     */
    @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putString("camera", cameraId); state.putBoolean("original", pickingOriginal); state.putString("draft", input.getText().toString()); state.putString("mediaDraft", new JSONArray(attachments).toString()); }
    /**
     * Restored attachments are appended and redrawn. A malformed saved list is ignored, and the
     * draft text stays.
     */
    @Override protected void onRestoreInstanceState(Bundle state) { super.onRestoreInstanceState(state); cameraId = state.getString("camera"); pickingOriginal = state.getBoolean("original"); input.setText(state.getString("draft", "")); try { JSONArray restored = new JSONArray(state.getString("mediaDraft", "[]")); for (int index = 0; index < restored.length(); ++index) attachments.add(restored.getJSONObject(index)); showAttachments(); } catch (Exception ignored) {} }
    @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data);
        if (request == 74 && result == RESULT_OK && data != null) {
            // A picked location is accepted only if ChatLocation can parse it. It is stored, then
            // sent directly on the work queue, and refreshed before and after the send, so it
            // shows while the send is running.
            String text = data.getStringExtra("locationText"); if (ChatLocation.parse(text == null ? "" : text) != null) work.execute(() -> { try { String id = UUID.randomUUID().toString(); transport.queueDecorated(remote, id, text, new JSONObject()); refresh(); try { transport.send(remote, id, text); } catch (Exception ignored) {} refresh(); } catch (Exception error) { ui(() -> toast("Не удалось сохранить точку")); } }); return;
        }
        // Request 73 returns an edited draft, which replaces the attachment with the same id in
        // place. The result is applied before the general result check, but only when the result
        // is OK and data is present.
        if (request == 73 && result == RESULT_OK && data != null) { try { String draft = data.getStringExtra("draftID"); JSONObject edited = new JSONObject(data.getStringExtra("attachment")); for (int index = 0; index < attachments.size(); ++index) if (attachments.get(index).optString("id").equals(draft)) { attachments.set(index, edited); break; } showAttachments(); } catch (Exception ignored) {} return; }
        if (result != RESULT_OK) return;
        // The camera result becomes a JPEG attachment that points at the ".source" file created in
        // camera(). It is never marked original.
        if (request == 72 && cameraId != null) { try { addPicked(new JSONObject().put("id", cameraId).put("localFile", cameraId + ".source").put("name", "Фото.jpg").put("mime", "image/jpeg").put("original", false)); } catch (Exception e) { toast("Не удалось добавить фото"); } return; }
        // At most the first 10 picked items are taken. A single pick comes back in getData instead
        // of ClipData.
        if (request != 71 || data == null) return; ArrayList<Uri> selection = new ArrayList<>(); if (data.getClipData() != null) { for (int index = 0; index < Math.min(10, data.getClipData().getItemCount()); ++index) selection.add(data.getClipData().getItemAt(index).getUri()); } else if (data.getData() != null) selection.add(data.getData());
        // Persistable read access is requested for each item and failures are ignored. The copy
        // into app storage runs on MediaTransfer's preparation executor, and each prepared file is
        // added back on the main thread.
        boolean original = pickingOriginal; for (Uri uri : selection) { try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {} MediaTransfer.PREP.execute(() -> { try { JSONObject prepared = MediaTransfer.copy(this, uri, original); ui(() -> addPicked(prepared)); } catch (Exception e) { ui(() -> toast("Не удалось добавить файл. Выберите файл меньше 256 МБ.")); } }); }
    }

    /**
     * Adds a pending attachment, up to 10 in total. The raw file shows at once, and a background
     * job prepares it and builds a thumbnail if there is none. That job replaces the entry only if
     * it is still in the list.
     */
    void addPicked(JSONObject file) {
        if (attachments.size() >= 10) { toast("Можно добавить до 10 файлов"); return; }
        attachments.add(file); showAttachments();
        MediaTransfer.PREP.execute(() -> { try { JSONObject ready = MediaTransfer.prepare(this, file); if (ready.optString("thumbnail").isEmpty()) ready.put("thumbnail", MediaTransfer.thumbnail(new File(MediaTransfer.root(this), ready.getString("localFile")), ready.getString("mime"))); ui(() -> { int index = attachments.indexOf(file); if (index >= 0) { attachments.set(index, ready); showAttachments(); } }); } catch (Exception ignored) {} });
    }
    /**
     * Opens the viewer in draft mode with request code 73, so edits come back and replace this
     * draft by its id.
     */
    void editDraft(JSONObject file) { try { startActivityForResult(new Intent(this, MediaViewerActivity.class).putExtra("file", file.getString("localFile")).putExtra("mime", file.getString("mime")).putExtra("name", file.optString("name", "Файл")).putExtra("draftMode", true).putExtra("draftID", file.getString("id")), 73); } catch (Exception e) { Toast.makeText(this, "Не удалось открыть вложение", 0).show(); } }
    /**
     * Rebuilds the whole preview strip from attachments and first refreshes the send button, so
     * adding or removing a file switches it between send and microphone.
     */
    void showAttachments() { updateSend(); previews.removeAllViews(); previews.setPadding(dp(10), dp(6), dp(10), dp(6)); for (JSONObject file : attachments) {
        FrameLayout item = new FrameLayout(this);
        try { String thumb = file.optString("thumbnail"); if (!thumb.isEmpty()) { MediaTransfer.un64(thumb); ImageView image = new ImageView(this); image.setImageBitmap(MediaTransfer.preview(thumb)); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackground(shape(panel, 10)); image.setClipToOutline(true); item.addView(image, new FrameLayout.LayoutParams(-1, -1)); }
            else { TextView name = new TextView(this); name.setText(file.optString("name", "Файл")); name.setTextColor(ink); name.setMaxLines(3); item.addView(name, new FrameLayout.LayoutParams(-1, -1)); } } catch (Exception ignored) {}
        // Tapping a preview opens it for editing. The corner button removes only that attachment
        // and rebuilds the strip.
        item.setOnClickListener(view -> editDraft(file)); Button remove = new Button(this); remove.setText("×"); remove.setTextColor(0xFFFFFFFF); remove.setTextSize(18); remove.setMinHeight(0); remove.setMinimumHeight(0); remove.setMinWidth(0); remove.setMinimumWidth(0); remove.setPadding(0, 0, 0, 0); remove.setBackground(shape(0xCC111B21, 15)); remove.setContentDescription("Удалить вложение"); remove.setOnClickListener(view -> { attachments.remove(file); showAttachments(); }); item.addView(remove, new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.TOP | Gravity.END)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(72), dp(72)); params.rightMargin = dp(8); previews.addView(item, params); } }

    /**
     * Sends a snapshot of the pending attachments. When there is more than one item, the images
     * share a new album id. Only the first item carries the reply or edit metadata and the typed
     * comment.
     */
    void sendAttachments() {
        if (sending || remote.isEmpty()) return; ArrayList<JSONObject> chosen = new ArrayList<>(attachments); String commentText = input.getText().toString(); String peer = remote; sending = true;
        work.execute(() -> { try { String albumId = UUID.randomUUID().toString(); int index = 0; for (JSONObject file : chosen) { if (chosen.size() > 1 && file.optString("mime").startsWith("image/")) file.put("album", albumId); if (index == 0) MessageActions.metadata(actions.metadata(), file); MediaTransfer.enqueue(this, transport, file, peer, index++ == 0 ? commentText : ""); }
            // Only the sent items are removed, matched by id, so files added while the worker ran
            // stay pending. The comment is cleared only if the field still holds it.
            ui(() -> { actions.sent(); attachments.removeIf(file -> chosen.stream().anyMatch(selected -> file.optString("id").equals(selected.optString("id")))); showAttachments(); if (input.getText().toString().equals(commentText)) input.setText(""); input.requestFocus(); scrollForSend = true; }); refresh(); } catch (Exception error) { ui(() -> toast("Не удалось сохранить вложение. Повторите попытку.")); } finally { ui(() -> sending = false); } });
    }

    void openMedia(JSONObject message) { openMedia(message, null); }
    /**
     * Fetches the attachment on the downloads executor, one at a time, then opens the viewer with
     * the local file name, the MIME type, the name and the current peer. bounds may be null when
     * no source view is known.
     */
    void openMedia(JSONObject message, Rect bounds) {
        toast("Открываем…"); downloads.execute(() -> {
            try {
                File local = MediaTransfer.fetch(this, message.getJSONObject("attachment"));
                ui(() -> MediaOrigin.open(this, new Intent(this, MediaViewerActivity.class).putExtra("file", local.getName()).putExtra("mime", message.optJSONObject("attachment").optString("mime")).putExtra("name", message.optJSONObject("attachment").optString("name")).putExtra("peerId", remote), bounds));
            } catch (Exception error) {
                ui(() -> toast("Не удалось открыть файл. Нажмите ещё раз для повтора."));
            }
        });
    }

    void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
    /**
     * The jump button shows whenever the scroll view reports it is away from the newest messages.
     */
    void updateJump() { if (jumpButton != null) jumpButton.setVisibility(scroll.awayFromLatest() ? View.VISIBLE : View.GONE); }

    /**
     * Reports the incoming messages now on screen as seen. This needs a focused window, a live
     * transport and a chosen peer. Only rows with a String tag, ready for reading according to
     * MessageOrbit, and overlapping the scroll viewport are included.
     */
    void markVisible() {
        if (stopped || transport == null || !hasWindowFocus() || remote.isEmpty()) return;
        Rect viewport = new Rect(); if (!scroll.getGlobalVisibleRect(viewport)) return;
        JSONArray requested = new JSONArray();
        for (int index = 0; index < messages.getChildCount(); ++index) {
            View row = messages.getChildAt(index); Rect rowRect = new Rect();
            // Only rows with a String tag that MessageOrbit reports ready and that intersect
            // the visible viewport are marked as seen.
            if (MessageOrbit.readyForRead(row) && row.getTag() instanceof String && row.getGlobalVisibleRect(rowRect) && Rect.intersects(viewport, rowRect)) requested.put((String) row.getTag());
        }
        // The peer is copied before queueing, so the ids go to the chat they came from. Each id is
        // recorded as displayed before markSeen sends the whole batch.
        String peer = remote; if (requested.length() > 0 && !work.isShutdown()) work.execute(() -> { try { for (int i = 0; i < requested.length(); ++i) Technical.record(this, "messages", "displayed", 0, 0, requested.getString(i), -1); transport.markSeen(peer, requested); } catch (Exception ignored) {} });
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        // Regaining window focus can reveal rows that were not counted while a dialog or another
        // window had focus, so visibility is checked again after layout.
        super.onWindowFocusChanged(focused); if (focused && scroll != null) scroll.post(this::markVisible);
    }

    @Override protected void onResume() {
        // Returning to the screen resumes the wallpaper and the typing indicator, and reconnects
        // if no transport exists.
        super.onResume(); ChatWallpaper.resume(scroll); chatTyping.start(); foreground = true;
        if (transport == null) initializeTransport();
        // The contact is also fetched on a separate transport with the true flag, and the chat is
        // refreshed once that finishes.
        if (transport != null && !remote.isEmpty()) supplementaryExecutor.execute(() -> { try (SignalTransport contacts = new SignalTransport(this, true)) { contacts.contact(remote, true); if (!work.isShutdown()) work.execute(() -> { try { refresh(); } catch (Exception ignored2) {} }); } catch (Exception ignored) {} });
        // Starts polling right away instead of waiting for a pending tick.
        handler.removeCallbacks(poll); handler.post(poll);
        // A live wake marks wakePending and runs the poll directly. If busy or sending blocks it,
        // the flag makes the finishing task start the poll again.
        if (liveWake == null) liveWake = new LiveWake(this, () -> { wakePending = true; handler.removeCallbacks(poll); poll.run(); });
    }

    @Override protected void onPause() {
        // Polling, the typing indicator and live wakes stop while the screen is hidden. The wake
        // listener is closed and recreated on the next resume.
        ChatWallpaper.pause(scroll); chatTyping.stop(); foreground = false; handler.removeCallbacks(poll);
        if (voiceNotes != null) voiceNotes.suspend(); if (liveWake != null) { liveWake.close(); liveWake = null; } super.onPause();
    }

    @Override protected void onDestroy() {
        // stopped is set before the executors shut down, so any poll or visibility check that
        // still runs returns early.
        chatTyping.close(); if (voiceNotes != null) voiceNotes.suspend(); if (voicePlayback != null) voicePlayback.close(); stopped = true; handler.removeCallbacks(poll);
        // The transport is closed on the work queue only after the incoming, outgoing and retry
        // executors have finished, so none of their tasks uses a closed transport. The
        // supplementary executor is not awaited because its tasks open their own transports.
        incomingExecutor.shutdown(); outgoingExecutor.shutdown(); retryExecutor.shutdown(); supplementaryExecutor.shutdown(); work.execute(() -> { try { while (!incomingExecutor.awaitTermination(30, TimeUnit.SECONDS)) {} while (!outgoingExecutor.awaitTermination(30, TimeUnit.SECONDS)) {} while (!retryExecutor.awaitTermination(30, TimeUnit.SECONDS)) {} } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); } SignalTransport closeTransport = transport; if (closeTransport != null) closeTransport.close(); });
        // Shutting down work after queueing the close task still lets that task and earlier queued
        // ones run, but rejects new ones.
        work.shutdown(); downloads.shutdown(); super.onDestroy();
    }
}
