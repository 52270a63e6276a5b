/*
 * Runs one group chat screen, and a group-creation form when it is started without a group id.
 * onCreate builds the header and starts a background job that opens a SignalTransport, loads the
 * group and syncs it. After that, render rebuilds one of three views: the creation form, the
 * details and members page, or the message timeline with its compose bar. load merges stored
 * messages, call history, business finance events and archive events into one time-sorted rows
 * array, and renderMessages turns that array into bubbles. Slow work runs on single-thread
 * executors and posts results back through the main-thread Handler, which also drives a two-second
 * poll while the screen is in the foreground. The alive flag stops late callbacks from touching
 * views after onDestroy.
 */
package am.iri.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GroupActivity extends Activity {
  /**
   * Like Runnable, but allowed to throw. run() catches the exception and shows the generic failure
   * status instead.
   */
  interface Job { void run() throws Exception; }
  /**
   * Callback that prompt() calls with the text entered in its dialog.
   */
  interface Value { void set(String v); }

  /**
   * An empty gid means creation mode. It is volatile because worker threads read it and the create
   * job replaces it on the work thread.
   */
  volatile String gid = "";
  String avatar = "";
  /**
   * Name of the camera capture file. onSaveInstanceState saves it, so the result for request 72
   * can still find the file after the activity is recreated.
   */
  String cameraId;
  /**
   * group is the latest JSON from GroupChat.get. reply is the message the next send will answer; a
   * successful send clears it, and so does the close button in the media strip.
   */
  JSONObject group, reply;
  /**
   * rows is the merged, sorted timeline that renderMessages draws. peers holds the contacts shown
   * on the creation screen.
   */
  JSONArray rows = new JSONArray(), peers = new JSONArray();
  EditText draft, name;
  TextView status, title;
  ScrollView exchangeScroll;
  /**
   * Time of the last forced call-history fetch. Zero means never fetched, which makes load read
   * the call history without forcing first.
   */
  long callsFetched;
  boolean dark;
  /**
   * foreground gates polling and read marks. busy lets run() hold a single job. polling prevents
   * overlapping poll cycles. sending blocks a second send until the first finishes. alive turns
   * false in onDestroy. details switches render to the members page.
   */
  volatile boolean foreground, busy, polling, sending, alive = true, details;

  /**
   * Creates an empty file under a fresh id, wraps it in a provider URI and launches the capture
   * intent. The result comes back to onActivityResult as request 72, which attaches that file.
   */
  void camera() {
    try {
      cameraId = UUID.randomUUID().toString();
      File file = MediaTransfer.file(this, cameraId, ".source");
      // The file must exist before its URI is handed to the camera app, which writes into it.
      file.createNewFile();
      Uri uri = MediaProvider.uri(file);
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      // Read and write grants in the intent flags apply to the intent's data and clip data, not to
      // EXTRA_OUTPUT. The raw-URI clip carries the grant to the camera app.
      intent.setClipData(ClipData.newRawUri("Фото", uri));
      startActivityForResult(intent, 72);
    } catch (Exception e) { toast("Камера недоступна"); }
  }
  /**
   * Signature of the last drawn timeline state. Setting it to "" forces renderMessages to rebuild
   * even when rows have not changed.
   */
  String lastRows = "";
  /**
   * Call history that load merges into rows. It is refreshed at most every five seconds.
   */
  JSONArray callCache = new JSONArray();
  /**
   * Member ids chosen on the creation screen. The picker callback stops adding at 15, and the
   * create button accepts only 1 to 15.
   */
  final Set<String> picked = new HashSet<>();
  /**
   * The accent colour is replaced in onCreate by AppAppearance.accent. ink is the text colour,
   * chosen from the dark flag.
   */
  int green = 0xff008069, ink;
  LinearLayout root, content, selectionTop, selectionBottom, mediaStrip, mentionBox;
  ChatScrollView scroll;
  EditText chatSearch;
  Button jumpButton, composeCamera, composeSend, financeLink;
  /**
   * Events from the local "group-extra:assistant:" record. They are drawn as archive bubbles.
   */
  JSONArray archiveRows = new JSONArray();
  /**
   * Finance chat events from the business API. load refreshes them at most every three seconds,
   * and a failed fetch empties them.
   */
  JSONArray businessRows = new JSONArray();
  long businessFetched;
  /**
   * Contract linked to this group, or empty. While it is empty, openExchange and the finance link
   * do nothing.
   */
  String financeContract = "";
  /**
   * Set after the source message given in the intent has been highlighted, so the highlight
   * happens once per activity.
   */
  boolean sourceLocated;
  String searchQuery = "";
  /**
   * Messages attached as references to the next send through sourceReferences. A successful send
   * clears them, and so does the strip's close button.
   */
  final ArrayList<JSONObject> helperContext = new ArrayList<>();
  LinearLayout voicePanel;
  GroupVoicePlayback voicePlayback;
  GroupVoiceNotes voiceNotes;
  /**
   * Selected messages keyed by "sender:id". Insertion order is kept, so forward and share receive
   * them in the order they were picked.
   */
  final LinkedHashMap<String, JSONObject> selectedMessages = new LinkedHashMap<>();
  /**
   * Draft attachments, capped at ten by addAttachment. They are saved to the instance state as
   * JSON and restored in onCreate.
   */
  final ArrayList<JSONObject> attachments = new ArrayList<>();
  /**
   * True when the Files option was chosen. onActivityResult passes it to MediaTransfer.copy for
   * every picked URI.
   */
  boolean pickOriginal;
  /**
   * Each executor runs its tasks one at a time. work serves loads and network calls, local serves
   * sends and cancels, downloads serves archive photos and retries, and archiveDownloads serves
   * PDFs.
   */
  final ExecutorService archiveDownloads = Executors.newSingleThreadExecutor();
  final ExecutorService downloads = Executors.newSingleThreadExecutor(), work = Executors.newSingleThreadExecutor(),
      local = Executors.newSingleThreadExecutor();
  /**
   * Main-thread handler. Workers post all view changes through it, and it also schedules the poll.
   */
  final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Created by the first job on the work thread, so it is null until that job runs. render and
   * poll check for that.
   */
  SignalTransport t;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    green = AppAppearance.accent(this);
    // Restores the camera file id and the draft attachments. Malformed JSON is ignored, which
    // keeps any attachments already added and drops the rest.
    if (saved != null) {
      cameraId = saved.getString("camera");
      try {
        JSONArray a = new JSONArray(saved.getString("draftAttachments", "[]"));
        for (int i = 0; i < a.length(); i++) attachments.add(a.getJSONObject(i));
      } catch (Exception ignored) {
      }
    }
    // Only the night bits of uiMode decide the dark palette used by every builder in this class.
    int dm = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    dark = dm == Configuration.UI_MODE_NIGHT_YES;
    ink = dark ? 0xffe9edef : 0xff111b21;
    gid = getIntent().getStringExtra("groupId");
    if (gid == null) gid = "";
    root = col();
    root.setBackgroundColor(dark ? 0xff111b21 : 0xffffffff);
    setContentView(root);
    // Pads the root by the safe insets and returns them unconsumed, so child views still receive
    // them.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      Rect padding = SafeInsets.read(insets, true);
      view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
      return insets;
    });
    // Requests an insets pass so the listener pads the root before the first frame.
    root.requestApplyInsets();

    LinearLayout top = row();
    // Child order matters: back is index 0 and title is index 1. The call, more and search buttons
    // follow from index 2, and both the creation-mode branch and render rely on that.
    top.addView(button("‹", this::finish), new LinearLayout.LayoutParams(dp(48), dp(56)));
    title = text(gid.isEmpty() ? "Новая группа" : "Группа", 18);
    title.setSingleLine();
    title.setEllipsize(TextUtils.TruncateAt.END);
    top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
    // Tapping the title toggles the members page, but only for an existing group.
    title.setOnClickListener(v -> {
      if (gid.isEmpty()) return;
      details = !details;
      render();
    });
    top.addView(button("☎", this::callMenu), new LinearLayout.LayoutParams(dp(48), dp(56)));
    top.addView(button("⋮", () -> {
      details = !details;
      render();
    }), new LinearLayout.LayoutParams(dp(48), dp(56)));
    // Showing search closes the details page and opens the keyboard. Hiding it clears the text,
    // and the watcher then resets searchQuery and re-renders.
    top.addView(button("⌕", () -> {
      boolean show = chatSearch.getVisibility() != View.VISIBLE;
      chatSearch.setVisibility(show ? View.VISIBLE : View.GONE);
      if (show) {
        details = false;
        render();
        chatSearch.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(chatSearch, 0);
      } else {
        chatSearch.setText("");
      }
    }));
    // Creation mode hides every header child from index 2 onward, leaving the back button and a
    // larger bold title.
    if (gid.isEmpty()) {
      for (int i = top.getChildCount() - 1; i >= 2; i--) top.getChildAt(i).setVisibility(View.GONE);
      title.setTextSize(21);
      title.setTypeface(null, Typeface.BOLD);
    }
    root.addView(top);

    // Built hidden. render detaches it from any parent, and refreshFinanceLink keeps it hidden.
    financeLink = button("Документы договора", () -> {
      if (!financeContract.isEmpty()) startActivity(new Intent(this, BusinessActivity.class)
          .putExtra("mode", "chat-workspace").putExtra("contract", financeContract));
    });
    financeLink.setVisibility(View.GONE);
    chatSearch = new EditText(this);
    chatSearch.setHint("Поиск в группе");
    chatSearch.setSingleLine();
    chatSearch.setTextColor(ink);
    chatSearch.setVisibility(View.GONE);
    root.addView(chatSearch);
    // Every keystroke updates searchQuery and re-renders. The query is part of the render
    // signature, so each change forces a rebuild.
    chatSearch.addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
        searchQuery = s.toString();
        renderMessages();
      }
      @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void afterTextChanged(Editable s) {}
    });
    status = text("", 13);
    root.addView(status);
    content = col();
    root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));

    // First job: it opens the transport, then loads and renders once so cached history shows
    // quickly. It then syncs through GroupChat.sync and loads again, and run() renders a second
    // time when it finishes. In creation mode it fetches forward peers instead.
    run(() -> {
      t = new SignalTransport(this, true);
      if (!gid.isEmpty()) {
        try {
          load();
          // The activity may be gone by the time this runs, so rendering waits for the alive
          // check.
          ui.post(() -> { if (alive) render(); });
        } catch (Exception ignored) {
        }
      } else {
        peers = t.forwardPeers();
      }
      try {
        GroupChat.sync(this, t);
      } catch (Exception ignored) {
      }
      if (!gid.isEmpty()) load();
    });
    // Starts the poll chain. Each cycle reposts itself only while alive and in the foreground, and
    // onResume restarts it.
    ui.postDelayed(poll, 2000);
  }

  /** Polls for new messages every two seconds while the screen is in the foreground. */
  final Runnable poll = new Runnable() { @Override public void run() {
      // When the screen is destroyed or in the background, the chain stops because nothing reposts
      // it. onResume posts it again.
      if (alive && foreground) {
        // Skips the network cycle when the transport is not ready, a run() job is in progress, the
        // previous cycle has not finished, or the screen is in creation mode.
        if (t != null && !busy && !polling && !gid.isEmpty()) {
          polling = true;
          work.execute(() -> {
            try {
              // Snapshot of the group JSON, compared after kick to notice membership or detail
              // changes.
              String before = group == null ? "" : group.toString();
              // The callback reloads without decorations (no call or finance refresh and no seen
              // mark) and redraws the timeline whenever receive invokes it.
              t.receive(() -> {
                try {
                  load(false);
                  ui.post(() -> { if (alive && !details) renderMessages(); });
                } catch (Exception ignored) {
                }
              });
              // A full load and redraw follow, then kick, then another load that picks up whatever
              // kick changed.
              load();
              ui.post(() -> { if (alive && !details) renderMessages(); });
              GroupChat.kick(GroupActivity.this, t);
              load();
              // The strings are compared as a whole. Example: a renamed group or a removed member
              // changes the string, so an open details page is rebuilt through render; otherwise
              // it is left untouched.
              boolean membership = !before.equals(group == null ? "" : group.toString());
              ui.post(() -> {
                if (alive && !details) renderMessages();
                else if (alive && membership) render();
              });
            } catch (Exception ignored) {
            } finally {
              // The flag is cleared on the UI thread, after the render posts queued before it, so
              // the next cycle cannot start before those draws.
              ui.post(() -> polling = false);
            }
          });
        }
        ui.postDelayed(this, 2000);
      }
    } };

  /**
   * Flat accent-coloured button with a 48dp minimum height; every tap runs click.
   */
  Button button(String s, Runnable click) {
    Button b = new Button(this);
    b.setText(s);
    b.setAllCaps(false);
    b.setTextColor(green);
    b.setMinWidth(0);
    b.setMinimumWidth(0);
    b.setMinHeight(dp(48));
    b.setPadding(dp(12), dp(4), dp(12), dp(4));
    b.setElevation(0);
    b.setStateListAnimator(null);
    b.setBackgroundColor(Color.TRANSPARENT);
    // Four glyph labels are swapped for 24dp LineIcon drawables with spoken descriptions. All
    // other labels stay as text.
    if (s.equals("‹") || s.equals("☎") || s.equals("⋮") || s.equals("↑")) {
      String name = s.equals("‹") ? "back" : s.equals("☎") ? "phone" : s.equals("⋮") ? "more" : "send";
      LineIcon icon = new LineIcon(name, green);
      icon.setBounds(0, 0, dp(24), dp(24));
      b.setText("");
      b.setCompoundDrawables(icon, null, null, null);
      b.setContentDescription(s.equals("‹") ? "Назад" : s.equals("☎") ? "Позвонить группе"
          : s.equals("⋮") ? "Участники и настройки группы" : "Отправить");
    }
    b.setOnClickListener(v -> click.run());
    return b;
  }

  LinearLayout col() {
    LinearLayout v = new LinearLayout(this);
    v.setOrientation(LinearLayout.VERTICAL);
    return v;
  }

  /**
   * Converts dp to pixels with rounding. Example: at density 2.75, dp(48) = round(132.0) = 132 px.
   */
  int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

  LinearLayout row() {
    LinearLayout v = new LinearLayout(this);
    v.setGravity(Gravity.CENTER_VERTICAL);
    return v;
  }

  /**
   * Solid rounded background. The radius is given in dp.
   */
  GradientDrawable shape(int fill, int radius) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(fill);
    d.setCornerRadius(dp(radius));
    return d;
  }

  /**
   * TextView in the current ink colour with 10dp by 8dp padding. Many callers override the padding
   * or colour afterwards.
   */
  TextView text(String s, int sp) {
    TextView v = new TextView(this);
    v.setText(s);
    v.setTextSize(sp);
    v.setTextColor(ink);
    v.setPadding(dp(10), dp(8), dp(10), dp(8));
    return v;
  }

  /**
   * Replaces a button's text with a 24dp line icon. Used for the compose-bar buttons and the
   * send-or-mic swap.
   */
  void icon(Button b, String name, int color) {
    LineIcon i = new LineIcon(name, color);
    i.setBounds(0, 0, dp(24), dp(24));
    b.setText("");
    b.setCompoundDrawables(i, null, null, null);
    b.setPadding(dp(12), dp(10), dp(10), dp(10));
  }

  /**
   * With draft text or attachments, the camera is hidden and the round button sends. Otherwise it
   * shows a mic, and the touch listener set in render handles recording. The button is disabled
   * while a send or a voice-note save is running.
   */
  void updateSend() {
    if (composeSend == null) return;
    boolean text = draft.length() > 0 || !attachments.isEmpty();
    composeCamera.setVisibility(text ? View.GONE : View.VISIBLE);
    icon(composeSend, text ? "send" : "mic", Color.WHITE);
    composeSend.setContentDescription(text ? "Отправить"
        : "Удерживайте для записи");
    composeSend.setEnabled(!sending && (voiceNotes == null || !voiceNotes.saving));
  }

  /**
   * load makes transport and network calls, so this must run on a worker. Only the redraw is
   * posted to the UI thread.
   */
  void refresh() throws Exception {
    load();
    ui.post(this::renderMessages);
  }

  /**
   * A job offered while another is running is dropped, not queued. busy is cleared on the UI
   * thread. Success clears the status and does a full render; failure shows one generic message
   * about connection and admin rights.
   */
  void run(Job job) {
    if (busy) return;
    busy = true;
    work.execute(() -> {
      try {
        job.run();
        ui.post(() -> {
          busy = false;
          if (alive) {
            status.setText("");
            render();
          }
        });
      } catch (Exception e) {
        ui.post(() -> {
          busy = false;
          if (alive) status.setVisibility(View.VISIBLE);
          status.setText("Не удалось выполнить. Проверьте связь и права администратора. Последний администратор "
              + "должен сначала назначить другого.");
        });
      }
    });
  }

  void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

  /**
   * Posts an action to the main thread.
   */
  void ui(Runnable action) { ui.post(action); }

  /**
   * Needs an active group. It lists every member except this device, and the user picks one to
   * three of them before choosing audio or video.
   */
  void callMenu() {
    if (group == null || !group.optBoolean("active")) return;
    JSONArray members = group.optJSONArray("members");
    ArrayList<String> ids = new ArrayList<>();
    ArrayList<String> names = new ArrayList<>();
    for (int i = 0; members != null && i < members.length(); i++) {
      JSONObject m = members.optJSONObject(i);
      if (!m.optString("id").equals(t.deviceId)) {
        ids.add(m.optString("id"));
        names.add(m.optString("name", "Участник"));
      }
    }
    boolean[] selected = new boolean[ids.size()];
    new AlertDialog.Builder(this).setTitle("Выберите до 3 участников")
        .setMultiChoiceItems(names.toArray(new String[0]), selected, (dialog, which, checked)
            -> selected[which] = checked).setNegativeButton("Отмена", null)
        .setPositiveButton("Далее", (dialog, which) -> {
          JSONArray chosen = new JSONArray();
          for (int i = 0; i < selected.length; i++) if (selected[i]) chosen.put(ids.get(i));
          // Example: with four members ticked, a toast appears, the dialog closes and no call
          // starts.
          if (chosen.length() < 1 || chosen.length() > 3) {
            Toast.makeText(this, "Выберите от 1 до 3 участников", Toast.LENGTH_LONG).show();
            return;
          }
          // Item index 1 is video, so type == 1 sets the video extra. The chosen ids go along as a
          // JSON array string.
          new AlertDialog.Builder(this).setItems(new String[] { "Аудиозвонок",
              "Видеозвонок" }, (d, type) -> startActivity(
                  new Intent(this, GroupCallActivity.class).putExtra("groupId", gid)
                      .putExtra("name", group.optString("name", "Группа")).putExtra("members", chosen.toString())
                      .putExtra("video", type == 1))).show();
        }).show();
  }

  /**
   * Full reload with call-history refresh, finance refresh and seen marking.
   */
  void load() throws Exception { load(true); }

  /**
   * Runs on a worker thread. It rebuilds rows from stored messages, cached or refreshed call
   * history, business events and archive events. When decorations is true it also marks the group
   * as seen.
   */
  void load(boolean decorations) throws Exception {
    group = GroupChat.get(t, gid);
    // On the very first load, the unforced call history is read, so calls appear even if the
    // forced read below fails.
    if (callsFetched == 0) callCache = t.callHistory(false);
    // The forced refresh runs at most once per five seconds. A failure keeps the previous cache
    // but still moves the timestamp, so the next attempt waits another five seconds.
    if (decorations && System.currentTimeMillis() - callsFetched > 5000) {
      try { callCache = t.callHistory(true); } catch (Exception ignored) {}
      callsFetched = System.currentTimeMillis();
    }
    // The timestamp is set before the request, so a failing API is retried at most every three
    // seconds. A failure or a missing events array empties businessRows, which removes business
    // bubbles until a fetch succeeds.
    if (decorations && System.currentTimeMillis() - businessFetched > 3000) {
      businessFetched = System.currentTimeMillis();
      try {
        businessRows = StageSession.api(this,
            "/api/business/v1/finance/chat?group=" + gid, null).optJSONArray("events");
        if (businessRows == null) businessRows = new JSONArray();
      } catch (Exception ignored) {
        businessRows = new JSONArray();
      }
    }
    JSONArray messages = GroupChat.messages(t, gid);
    // Archive events come from the local store entry "group-extra:assistant:<gid>" under
    // value.events. A missing record, value or array gives an empty list.
    JSONObject archive = t.read("group-extra:assistant:" + gid);
    JSONObject archivePayload = archive == null ? null : archive.optJSONObject("value");
    archiveRows = archivePayload == null ? new JSONArray() : archivePayload.optJSONArray("events");
    if (archiveRows == null) archiveRows = new JSONArray();
    rows = ChatCallRows.merge(messages, callCache, gid, true);
    ArrayList<JSONObject> timeline = new ArrayList<>();
    for (int i = 0; i < rows.length(); i++) timeline.add(rows.getJSONObject(i));
    for (int i = 0; i < businessRows.length(); i++) timeline.add(businessRows.getJSONObject(i));
    for (int i = 0; i < archiveRows.length(); i++) timeline.add(archiveRows.getJSONObject(i));
    // Sorts by created time, and by id when times are equal, so the order is the same on every
    // reload. Example: two rows at created 1000 with ids "b" and "a" always come out "a" first,
    // which keeps the render signature stable.
    timeline.sort((a, b) -> {
      int time = Long.compare(a.optLong("created"), b.optLong("created"));
      return time == 0 ? a.optString("id").compareTo(b.optString("id")) : time;
    });
    // Collapsing runs on the fully merged timeline, after the business and archive rows have been
    // added.
    rows = ChatCallRows.collapse(new JSONArray(timeline));
    // Only decorated loads mark the group as seen. The poll's quick receive reload does not.
    if (decorations) GroupChat.markSeen(t, gid);
  }

  /**
   * Before the transport exists, nothing can be drawn.
   */
  void render() {
    if (t == null) return;
    // Shows the header actions again. They were hidden in creation mode and must reappear once the
    // create job has set gid.
    if (!gid.isEmpty() && title.getParent() instanceof LinearLayout) {
      LinearLayout top = (LinearLayout) title.getParent();
      for (int i = 2; i < top.getChildCount(); i++) top.getChildAt(i).setVisibility(View.VISIBLE);
    }
    // The status line takes space only while it holds text.
    status.setVisibility(status.length() == 0 ? View.GONE : View.VISIBLE);
    if (gid.isEmpty()) {
      createScreen();
      return;
    }
    title.setText(group == null ? "Группа" : group.optString("name", "Группа"));
    if (details) {
      info();
      return;
    }
    // Keeps the draft across rebuilds: it comes from the current EditText, or on the first render
    // from the text onPause and onSaveInstanceState store in preferences.
    String old = draft == null ? getPreferences(MODE_PRIVATE).getString("draft:" + gid, "") : draft.getText().toString();
    boolean focus = draft != null && draft.hasFocus();
    // Everything below the header is rebuilt. Clearing lastRows makes renderMessages draw into the
    // new empty list.
    content.removeAllViews();
    lastRows = "";
    selectionTop = row();
    // The close button stays as child 0. renderSelection removes every later child and shows or
    // hides the bar.
    selectionTop.addView(button("×", () -> {
      selectedMessages.clear();
      lastRows = "";
      renderMessages();
    }));
    content.addView(selectionTop);
    scroll = new ChatScrollView(this);
    ChatWallpaper.install(this, scroll);
    LinearLayout list = col();
    scroll.addView(list);
    FrameLayout timeline = new FrameLayout(this);
    timeline.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
    // The typing indicator overlays the timeline frame, on top of the scroll view.
    chatTyping.attach(timeline);
    jumpButton = button("↓", () -> scroll.jumpToLatest());
    jumpButton.setContentDescription("К последним сообщениям");
    jumpButton.setBackground(shape(dark ? 0xff202c33 : 0xffffffff, 24));
    jumpButton.setVisibility(View.GONE);
    FrameLayout.LayoutParams jumpParams = new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.BOTTOM | Gravity.RIGHT);
    jumpParams.setMargins(0, 0, dp(8), dp(8));
    timeline.addView(jumpButton, jumpParams);
    // Temporary listener. renderMessages replaces it with one that also marks messages read.
    scroll.setOnScrollChangeListener((v, x, y, oldX, oldY) -> jumpButton.setVisibility(
        y + scroll.getHeight() >= scroll.getChildAt(0).getHeight() - dp(100) ? View.GONE : View.VISIBLE));
    content.addView(timeline, new LinearLayout.LayoutParams(-1, 0, 1));
    selectionBottom = row();
    content.addView(selectionBottom);
    // The finance link is detached here and not added back to this layout.
    if (financeLink.getParent() instanceof ViewGroup)
      ((ViewGroup) financeLink.getParent()).removeView(financeLink);
    mediaStrip = col();
    content.addView(mediaStrip);
    mentionBox = col();
    content.addView(mentionBox);
    draft = new EditText(this);
    draft.setHint("Сообщение");
    draft.setTextSize(16);
    draft.setTextColor(ink);
    draft.setHintTextColor(dark ? 0xffaebac1 : 0xff667781);
    draft.setMaxLines(5);
    draft.setText(old);
    draft.setMinHeight(dp(48));
    draft.setPadding(dp(16), dp(10), dp(16), dp(10));
    draft.setBackground(shape(dark ? 0xff202c33 : 0xfff0f2f5, 24));
    LinearLayout compose = row();
    compose.setGravity(Gravity.BOTTOM);
    compose.setPadding(dp(8), dp(6), dp(8), dp(6));
    compose.setBackgroundColor(dark ? 0xff111b21 : 0xffffffff);
    Button attach = button("+", this::pickAttachment);
    icon(attach, "plus", green);
    compose.addView(attach, new LinearLayout.LayoutParams(dp(44), dp(48)));
    compose.addView(draft, new LinearLayout.LayoutParams(0, -2, 1));
    Button photo = button("Камера", this::camera);
    composeCamera = photo;
    icon(photo, "camera", green);
    compose.addView(photo, new LinearLayout.LayoutParams(dp(44), dp(48)));
    Button send = button("↑", () -> {
      if (draft.length() > 0 || !attachments.isEmpty()) send();
    });
    composeSend = send;
    send.setBackground(shape(green, 24));
    LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(dp(48), dp(48));
    sendParams.leftMargin = dp(6);
    compose.addView(send, sendParams);
    // The voice panel and both voice helpers are created once per activity. Each rebuild moves the
    // same panel into the new content, and restore reapplies its state.
    if (voicePanel == null) {
      voicePanel = col();
      voicePlayback = new GroupVoicePlayback(this);
      voiceNotes = new GroupVoiceNotes(this, voicePanel);
    }
    if (voicePanel.getParent() != null) ((ViewGroup) voicePanel.getParent()).removeView(voicePanel);
    content.addView(voicePanel);
    voiceNotes.restore();
    // Touches on the send button go to voiceNotes first. Its return value decides whether the
    // normal click, and so send(), still fires.
    send.setOnTouchListener((view, event) -> voiceNotes.touch(view, event));
    // Each edit notifies the typing indicator, updates the send or mic button and refreshes the
    // mention suggestions.
    draft.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
        chatTyping.changed(s);
        updateSend();
        renderMentions();
      }
      @Override public void afterTextChanged(Editable s) {}
    });
    updateSend();
    // Only active members get the compose bar. Former members see a read-only note, and their
    // history stays visible.
    if (group.optBoolean("active")) content.addView(compose);
    else content.addView(text("Вы больше не участвуете в группе. История сохранена.", 14));
    renderMediaStrip();
    renderMessages();
    // Focusing the draft closes the document exchange panel without reopening the keyboard.
    draft.setOnFocusChangeListener((ignored, focused) -> {
      if (focused && exchangeOpen) closeExchange(false);
    });
    // The exchange panel was removed with the old content, so it is fetched and drawn again.
    // Otherwise the draft focus is restored.
    if (exchangeOpen) loadExchange();
    else if (focus) draft.requestFocus();
  }

  /**
   * Both bars appear only while messages are selected. The bottom bar is rebuilt each time with
   * forward, a count and share.
   */
  void renderSelection() {
    if (selectionTop == null) return;
    selectionTop.setVisibility(selectedMessages.isEmpty() ? View.GONE : View.VISIBLE);
    selectionBottom.removeAllViews();
    while (selectionTop.getChildCount() > 1) selectionTop.removeViewAt(1);
    selectionBottom.setVisibility(selectedMessages.isEmpty() ? View.GONE : View.VISIBLE);
    if (selectedMessages.isEmpty()) return;
    selectionBottom.addView(button("Переслать", () -> forward(new ArrayList<>(selectedMessages.values()))));
    TextView count = text("Выбрано: " + selectedMessages.size(), 12);
    count.setGravity(Gravity.CENTER);
    selectionBottom.addView(count, new LinearLayout.LayoutParams(0, -2, 1));
    selectionBottom.addView(button("Поделиться", () ->
        ConversationFiles.share(this, new ArrayList<>(selectedMessages.values()))));
  }

  /**
   * The key must match the "sender:id" format that renderMessages uses for checkbox state and
   * highlight fill. Clearing lastRows forces the redraw.
   */
  void toggle(JSONObject message) {
    String key = message.optString("sender") + ":" + message.optString("id");
    if (selectedMessages.containsKey(key)) selectedMessages.remove(key);
    else selectedMessages.put(key, message);
    lastRows = "";
    renderMessages();
  }

  /**
   * Albums are expanded to their individual photo messages before forwarding. When forwarding
   * completes, the selection is cleared and the timeline redrawn.
   */
  void forward(List<JSONObject> messages) {
    ConversationFiles.forward(this, t, PhotoAlbums.expand(messages), () -> {
      selectedMessages.clear();
      lastRows = "";
      renderMessages();
    });
  }

  /**
   * While a selection exists, a long press only toggles the message. Otherwise the dialog items
   * map by index: 0 reply, 1 forward, 2 copy, 3 select, 4 delete for everyone (offered only for
   * own undeleted messages, and "close" otherwise).
   */
  void menu(JSONObject message) {
    if (!selectedMessages.isEmpty()) {
      toggle(message);
      return;
    }
    new AlertDialog.Builder(this).setItems(new String[] { "Ответить", "Переслать", "Копировать", "Выбрать",
        message.optBoolean("outgoing") && !message.optBoolean("deleted") ? "Удалить у всех" : "Закрыть" }, (dialog, item) -> {
      if (item == 0) {
        reply = message;
        renderMediaStrip();
        draft.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(draft, 0);
      } else if (item == 1) forward(List.of(message));
      else if (item == 2) ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(
          ClipData.newPlainText("Сообщение", message.optString("text")));
      else if (item == 3) toggle(message);
      else if (item == 4 && message.optBoolean("outgoing") && !message.optBoolean("deleted")) {
        // Deletion goes through run(), so it is dropped if another job is running. It sends the
        // delete action, reloads and kicks, and run() then re-renders.
        new AlertDialog.Builder(this).setMessage("Удалить сообщение у всех?")
            .setNegativeButton("Отмена", null).setPositiveButton("Удалить", (ignored, button) -> run(() -> {
              GroupChat.action(t, gid, message, "delete", "");
              load();
              GroupChat.kick(this, t);
            })).show();
      }
    }).show();
  }

  /**
   * Walks the whole bubble tree, because child views take their own touches. Album grids are
   * skipped since they handle taps and selection themselves.
   */
  void bindMessage(View view, JSONObject message) {
    if ("album-grid".equals(view.getTag())) return;
    view.setOnLongClickListener(ignored -> {
      menu(message);
      return true;
    });
    ChatScrollView.preserveParentTap(view);
    // While selecting, link handling is removed from text so that a tap toggles the message
    // instead of opening a link.
    if (!selectedMessages.isEmpty() && view instanceof TextView) ((TextView) view).setMovementMethod(null);
    if (!selectedMessages.isEmpty()) view.setOnClickListener(ignored -> toggle(message));
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) bindMessage(group.getChildAt(i), message);
    }
  }

  void openAttachment(JSONObject attachment) { openAttachment(attachment, null); }

  /**
   * Resolving the file is done on a plain background thread. Only the file name, mime, display
   * name and group id go to the viewer, with origin used for the opening transition.
   */
  void openAttachment(JSONObject attachment, Rect origin) {
    new Thread(() -> {
      try {
        File file = ConversationFiles.file(this, attachment);
        ui.post(() -> MediaOrigin.open(this, new Intent(this, MediaViewerActivity.class)
            .putExtra("file", file.getName())
            .putExtra("mime", attachment.optString("mime"))
            .putExtra("name", attachment.optString("name"))
            .putExtra("groupId", gid), origin));
      } catch (Exception e) {
        ui.post(() -> Toast.makeText(this, "Не удалось открыть файл. Повторите.", Toast.LENGTH_LONG).show());
      }
    }).start();
  }

  /**
   * The scroll listener is replaced on every call. Each scroll marks visible messages read and
   * shows the jump button when away from the latest.
   */
  void renderMessages() {
    if (scroll != null) {
      scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
        markVisibleRead();
        if (jumpButton != null) jumpButton.setVisibility(
            scroll.awayFromLatest() ? View.VISIBLE : View.GONE);
      });
      scroll.post(this::markVisibleRead);
    }
    // Nothing is drawn while the details page is shown. When ChatScrollView.deferUpdate returns
    // true, it has taken this method to run later, and this pass stops.
    if (scroll == null || details || scroll.deferUpdate(this::renderMessages)) return;
    renderSelection();
    // Rows, selected keys and the query form the signature. Example: the same rows with one more
    // selected message give a different key-set string, so the list is rebuilt; an identical poll
    // result returns here.
    String signature = rows.toString() + selectedMessages.keySet() + searchQuery;
    if (signature.equals(lastRows)) return;
    lastRows = signature;
    // Ids seen for the first time trigger the typing indicator's arrival handling and the arrival
    // animation on those bubbles.
    Set<String> newlyArrived = arrivals.update(rows);
    if (!newlyArrived.isEmpty()) chatTyping.arrived();
    LinearLayout list = (LinearLayout) scroll.getChildAt(0);
    // Within 90dp of the bottom counts as near the bottom. An empty list also counts, so the first
    // draw lands on the latest message.
    boolean nearBottom = list.getChildCount() == 0 || scroll.getScrollY() + scroll.getHeight() >= list.getHeight() - dp(90);
    // The anchor is captured before the children are removed, so a reader scrolled up keeps the
    // same place after the rebuild.
    ChatScrollView.Anchor anchor = new ChatScrollView.Anchor(scroll, list);
    list.removeAllViews();
    int[] colors = { 0xff008069, 0xffb86b05, 0xff8758ba, 0xffbf4777, 0xff286caf };
    String previousSender = "", previousDate = "";
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.optJSONObject(i);
      // Archive rows are always drawn; the search filter does not apply to them.
      if (row.optBoolean("assistant")) {
        addArchiveBubble(list, row);
        continue;
      }
      // Business events are matched case-insensitively against their text, sender and label joined
      // with spaces.
      if (row.has("businessContract") || row.has("businessEntry")) {
        if (searchQuery.isEmpty() || (row.optString("text") + " " + row.optString("businessSender") + " "
            + row.optString("businessLabel")).toLowerCase(Locale.ROOT)
            .contains(searchQuery.toLowerCase(Locale.ROOT))) addBusinessBubble(list, row);
        continue;
      }
      // Call cards are hidden while searching.
      if (row.has("_call")) {
        if (searchQuery.isEmpty()) list.addView(ChatCallRows.card(this, row.optJSONObject("_call"),
            group.optString("name", "Группа")));
        continue;
      }
      // During a search, deleted messages are hidden, and a row matches on its text or its
      // attachment's file name.
      if (!searchQuery.isEmpty()) {
        if (row.optBoolean("deleted")) continue;
        String haystack = (row.optString("text") + " " + (ConversationFiles.attachment(row) == null ? ""
            : ConversationFiles.attachment(row).optString("name")))
            .toLowerCase(Locale.ROOT);
        if (!haystack.contains(searchQuery.toLowerCase(Locale.ROOT))) continue;
      }
      // Rows that follow another photo in an album are skipped, because the album's first row
      // draws the whole grid. In source-message, search or selection mode the album list is empty,
      // so every row draws alone.
      if (getIntent().hasExtra("sourceMessage") || !searchQuery.isEmpty() || !selectedMessages.isEmpty()
          || !PhotoAlbums.follower(rows, i)) {
        List<JSONObject> album = getIntent().hasExtra("sourceMessage") || !searchQuery.isEmpty()
            || !selectedMessages.isEmpty() ? new ArrayList<>() : PhotoAlbums.at(rows, i);
        if (album.size() > 1) {
          // The first row stores copies of its album photos under _albumRows, each without its own
          // _albumRows, so the data never nests.
          try {
            JSONArray photos = new JSONArray();
            for (JSONObject photo : album) {
              JSONObject copy = new JSONObject(photo.toString());
              copy.remove("_albumRows");
              photos.put(copy);
            }
            row.put("_albumRows", photos);
          } catch (Exception ignored) {
          }
        }
        String sender = row.optString("sender");
        String id = sender + ":" + row.optString("id");
        // The day string drives both the date separators and the sender grouping.
        String date = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(new Date(row.optLong("created")));
        boolean out = row.optBoolean("outgoing");
        // A new sender or a new day starts a group, which shows the avatar and the coloured name.
        boolean firstMessage = !sender.equals(previousSender) || !date.equals(previousDate);
        if (!date.equals(previousDate)) {
          TextView label = text(date, 11);
          label.setGravity(Gravity.CENTER);
          list.addView(label);
        }
        LinearLayout outer = row();
        outer.setGravity(out ? Gravity.RIGHT : Gravity.LEFT);
        if (!selectedMessages.isEmpty()) {
          CheckBox select = new CheckBox(this);
          select.setButtonDrawable(new SelectionCircleDrawable(this));
          select.setChecked(selectedMessages.containsKey(id));
          select.setOnClickListener(ignored -> toggle(row));
          outer.addView(select, new LinearLayout.LayoutParams(dp(42), dp(44)));
        }
        // Incoming rows get the 26dp avatar or a blank view of the same size, so bubbles line up
        // in one column.
        if (!out) outer.addView(firstMessage
            ? authorPhoto(sender, row.optString("senderName", "Участник")) : new View(this),
            new LinearLayout.LayoutParams(dp(26), dp(26)));
        SwipeReplyLayout bubble = new SwipeReplyLayout(this);
        bubble.maximumWidth = (int) (getResources().getDisplayMetrics().widthPixels * .6);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.reply = () -> {
          reply = row;
          renderMediaStrip();
          draft.requestFocus();
        };
        bubble.setPadding(dp(1), dp(1), dp(1), dp(2));
        // Selection fill overrides the outgoing and incoming fills.
        int fill = selectedMessages.containsKey(id) ? 0x503496d0
            : (out ? (dark ? 0xff144d3d : AppAppearance.outgoing(this)) : (dark ? 0xff202c33 : 0xffffffff));
        bubble.setBackground(shape(fill, 12));
        // floorMod keeps the index non-negative for negative hash codes. Example: hash -7 gives
        // floorMod(-7, 5) = 3, the fourth colour, the same for every message from that sender.
        int color = colors[Math.floorMod(sender.hashCode(), colors.length)];
        if (!out && firstMessage) {
          TextView senderLabel = text(row.optString("senderName", "Участник"), 12);
          senderLabel.setPadding(dp(6), dp(2), dp(6), dp(2));
          senderLabel.setTextColor(color);
          senderLabel.setOnClickListener(ignored -> {
            if (selectedMessages.isEmpty()) startActivity(new Intent(this, AccountActivity.class).putExtra("peerId", sender));
          });
          bubble.addView(senderLabel, new LinearLayout.LayoutParams(-2, -2));
        }
        if (row.optBoolean("forwarded")) {
          TextView forward = text("↪ Пересланное сообщение", 11);
          forward.setPadding(dp(6), 0, dp(6), dp(2));
          bubble.addView(forward, new LinearLayout.LayoutParams(-2, -2));
        }
        // A reply target is drawn as a one-item reference list, followed by any helper references.
        JSONObject replyTo = row.optJSONObject("reply");
        if (replyTo != null) addReferences(bubble, new JSONArray().put(replyTo));
        addReferences(bubble, row.optJSONArray("references"));
        JSONObject file = ConversationFiles.attachment(row);
        if (file != null) {
          LinearLayout fileBox = col();
          boolean media = file.optString("mime").startsWith("image/") || file.optString("mime").startsWith("video/");
          View attachmentView;
          // Four attachment layouts: voice player, file card for non-media, a single thumbnail for
          // lone media, or the album grid.
          if (file.optBoolean("voice")) {
            attachmentView = voicePlayback.view(file, file.has("localFile"), row.optString("sender"),
                row.optString("senderName"));
            fileBox.addView(attachmentView);
          } else if (!media) {
            attachmentView = AttachmentCard.create(this, file, ink);
            fileBox.addView(attachmentView);
          } else if (album.size() <= 1) {
            // A lone image or video with no thumbnail shows only its name and details.
            if (!file.optString("thumbnail").isEmpty()) {
              ImageView preview = new ImageView(this);
              preview.setImageBitmap(MediaTransfer.preview(file.optString("thumbnail")));
              preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
              fileBox.addView(preview, new LinearLayout.LayoutParams(dp(200), dp(145)));
            }
          } else {
            attachmentView = PhotoAlbums.grid(this, album, item ->
                openAttachment(ConversationFiles.attachment(item)), this::toggle);
            fileBox.addView(attachmentView);
          }
          TextView name = text(file.optString("name", "Файл"), 12);
          name.setMaxWidth(dp(220));
          name.setMaxLines(2);
          // The name and size details are added only for images and videos, since the other
          // layouts show their own.
          if (media) fileBox.addView(name);
          TextView details2 = text(ConversationFiles.details(file), 10);
          details2.setPadding(dp(6), 0, dp(6), dp(2));
          if (media) fileBox.addView(details2);
          // Voice files keep their own player controls. Other files open on tap, with the tapped
          // bounds as the transition origin.
          if (!file.optBoolean("voice")) fileBox.setOnClickListener(ignored ->
              openAttachment(file, MediaOrigin.bounds(ignored)));
          bubble.addView(fileBox, new LinearLayout.LayoutParams(-2, -2));
        }
        // Outgoing attachments show progress, cancel or retry. An album passes all its photos so
        // they are controlled together.
        if (out && file != null) addTransferControls(bubble, album.size() > 1 ? album : List.of(row));
        // Deleted rows are parsed as empty text, so they never show a location card.
        ChatLocation location = ChatLocation.parse(row.optBoolean("deleted") ? ""
            : row.optString("text"));
        if (location != null) bubble.addView(location.card(this));
        else if (!row.optString("text").isEmpty()) {
          TextView body = text(row.optString("text"), 16);
          body.setPadding(dp(6), dp(2), dp(6), dp(2));
          body.setMaxWidth(Math.min(dp(280), (int) (getResources().getDisplayMetrics().widthPixels * .68)));
          SpannableString text = new SpannableString(row.optBoolean("deleted")
              ? "⊘ Данное сообщение удалено" : row.optString("text"));
          // Highlights tokens that start with @ at the beginning or after whitespace and run to
          // the next whitespace. Example: in "hi @Anna, ok" the span covers "@Anna,", comma
          // included.
          Matcher mentions = Pattern.compile("(?<!\\S)@[^\\s]+").matcher(text);
          while (mentions.find()) text.setSpan(new ForegroundColorSpan(green), mentions.start(), mentions.end(),
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          body.setText(text);
          // Links are applied only to live text, not to the deleted placeholder.
          if (!row.optBoolean("deleted")) MessageTextLinks.apply(body, text.length());
          bubble.addView(body, new LinearLayout.LayoutParams(-2, -2));
        }
        // For albums, the delivery state combines all photos through PhotoAlbums.state, and that
        // state drives the tick and the retry button.
        String state = album.size() > 1 ? PhotoAlbums.state(album) : row.optString("state");
        String receipt = out ? " " + DeliveryMarks.mark(state) : "";
        TextView time = text(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(row.optLong("created")))
            + receipt, 10);
        time.setText(DeliveryMarks.apply(time.getText().toString()));
        time.setPadding(dp(6), 0, dp(6), dp(2));
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(-2, -2);
        timeParams.gravity = Gravity.END;
        bubble.addView(time, timeParams);
        // A failed row gets a retry button. It goes through run(), so a tap while another job is
        // running is ignored.
        if (state.equals("failed")) bubble.addView(button("Повторить", () -> run(() -> {
          GroupChat.retryOne(this, t, row.getString("id"));
          load();
        })));
        bindMessage(bubble, row);
        LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(-2, -2);
        bubbleParams.setMargins(dp(2), dp(2), dp(2), dp(2));
        // During a search, every bubble gets a tail because rows no longer sit next to their
        // neighbours.
        boolean tail = !searchQuery.isEmpty()
            || MessageOrbit.tail(rows, i, album.size());
        boolean arrived = newlyArrived.contains(row.optString("id"));
        View bubbleAnimation = MessageOrbit.wrap(bubble, out, state, arrived, tail);
        outer.addView(bubbleAnimation, bubbleParams);
        if (file != null && selectedMessages.isEmpty()) {
          Button share = button("↪", () -> forward(List.of(row)));
          share.setContentDescription("Переслать вложение");
          share.setBackground(shape(dark ? 0xff263b40 : 0xffdde4df, 22));
          // The forward button sits left of outgoing bubbles and right of incoming ones. Math.max
          // turns a missing index (-1) into 0.
          outer.addView(share, out ? Math.max(0, outer.indexOfChild(bubble)) : outer.getChildCount(),
              new LinearLayout.LayoutParams(dp(40), dp(40)));
        }
        // The "message:<id>" tag is how markVisibleRead, reference taps and source highlighting
        // find this row.
        outer.setTag("message:" + row.optString("id"));
        list.addView(outer);
        previousSender = sender;
        previousDate = date;
      }
    }
    ChatScrollView.Anchor restore = anchor;
    // Scrolling waits until layout has measured the new list, then goes to the bottom or back to
    // the anchor.
    scroll.post(() -> {
      // A full render in between replaced the scroll view; its own pass places and highlights.
      if (list.getParent() != scroll) return;
      scroll.scrollTo(0, nearBottom ? list.getHeight() : restore.position(list));
      // Highlights the message named in the intent once, and only when
      // ConversationFiles.sourceAvailable reports it present in rows; otherwise it passes null.
      if (!sourceLocated && getIntent().hasExtra("sourceMessage")) {
        sourceLocated = true;
        ConversationFiles.highlightSource(this, scroll, ConversationFiles.sourceAvailable(rows,
            getIntent().getStringExtra("sourceMessage")) ? list.findViewWithTag("message:"
            + getIntent().getStringExtra("sourceMessage")) : null);
      }
    });
  }

  /**
   * Retries run on the downloads executor and cancels on local. Each task opens its own transport
   * and stops if that store's deviceId differs from the one captured when the task was scheduled.
   */
  void transferControl(List<JSONObject> messages, boolean retry) {
    String identity = t.deviceId;
    (retry ? downloads : local).execute(() -> {
      try (SignalTransport store = new SignalTransport(this, true)) {
        if (!identity.equals(store.deviceId)) return;
        for (JSONObject message : messages) {
          if (retry) GroupChat.retryOne(this, store, message.getString("id"));
          else GroupChat.cancelAttachment(store, message.getString("id"));
        }
        // The post-action message list replaces rows and the timeline is redrawn, unless the
        // activity has been destroyed.
        JSONArray updated = GroupChat.messages(store, gid);
        ui.post(() -> {
          if (!alive) return;
          rows = updated;
          renderMessages();
        });
      } catch (Exception e) {
        ui.post(() -> { if (alive) toast("Не удалось изменить отправку. Повторите."); });
      }
    });
  }

  /**
   * Messages in accepted, delivered or read count as one full unit. Example: three photos, one
   * delivered and two pending at 0.5 and 0.2, give total 1.7 and a bar at (int) (170 / 3) = 56.
   */
  void addTransferControls(LinearLayout bubble, List<JSONObject> messages) {
    List<String> complete = List.of("accepted", "delivered", "read");
    ArrayList<JSONObject> pending = new ArrayList<>();
    boolean cancellable = false, markable = true, retryable = false;
    double total = 0;
    for (JSONObject message : messages) {
      String state = message.optString("state");
      if (complete.contains(state)) {
        total++;
        continue;
      }
      pending.add(message);
      total += message.optDouble("progress", 0);
      cancellable |= message.optBoolean("cancellable");
      // markable stays true only if every pending message is cancelled. In that case the bar is
      // replaced by a cancelled label.
      markable &= state.equals("cancelled");
      retryable |= state.equals("cancelled") || state.equals("failed");
    }
    // Nothing is added once every message has completed.
    if (pending.isEmpty()) return;
    if (!markable) {
      ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
      progress.setMax(100);
      progress.setProgress((int) (total * 100 / messages.size()));
      bubble.addView(progress, new LinearLayout.LayoutParams(-1, dp(6)));
    }
    bubble.addView(text(markable ? "Отменено" : "Загрузка", 11));
    // Cancel acts on the pending messages only, and appears if any of them is cancellable. Retry
    // appears if any is cancelled or failed.
    if (cancellable) bubble.addView(button("Отменить", () -> transferControl(pending, false)));
    if (retryable) bubble.addView(button("Повторить", () -> transferControl(pending, true)));
  }

  /**
   * The viewer opens in draft mode with the attachment id. A RESULT_OK for request 73 swaps in the
   * edited attachment carrying that id.
   */
  void editDraft(JSONObject attachment) {
    try {
      startActivityForResult(new Intent(this, MediaViewerActivity.class)
          .putExtra("file", attachment.getString("localFile"))
          .putExtra("mime", attachment.getString("mime"))
          .putExtra("name", attachment.optString("name", "Файл"))
          .putExtra("draftMode", true)
          .putExtra("draftID", attachment.getString("id")), 73);
    } catch (Exception e) {
      Toast.makeText(this, "Не удалось открыть вложение", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Tapping the avatar opens the sender's account, but not while messages are being selected.
   */
  View authorPhoto(String sender, String name) {
    View photo = ParticipantPhoto.create(this, sender, name, 26);
    photo.setContentDescription("Контакт: " + name);
    photo.setOnClickListener(ignored -> {
      if (selectedMessages.isEmpty()) startActivity(new Intent(this, AccountActivity.class).putExtra("peerId", sender));
    });
    return photo;
  }

  /**
   * updateSend runs first, so the button state follows the attachments even before the compose
   * area exists. The strip shows the helper-context count, then the reply preview, then scrolling
   * attachment thumbnails.
   */
  void renderMediaStrip() {
    updateSend();
    if (mediaStrip == null) return;
    mediaStrip.removeAllViews();
    if (!helperContext.isEmpty()) {
      LinearLayout context = row();
      TextView summary = text("Выбрано сообщений: " + helperContext.size(), 12);
      context.addView(summary);
      context.addView(button("×", () -> { helperContext.clear(); renderMediaStrip(); }));
      mediaStrip.addView(context);
    }
    if (reply != null) {
      LinearLayout strip = row();
      TextView label = text("Ответ · " + reply.optString("senderName", "Участник") + "\n"
          + MessageActions.preview(reply), 12);
      label.setMaxLines(2);
      strip.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
      strip.addView(button("×", () -> {
        reply = null;
        renderMediaStrip();
      }));
      mediaStrip.addView(strip);
    }
    if (attachments.isEmpty()) return;
    HorizontalScrollView scroll = new HorizontalScrollView(this);
    LinearLayout box = row();
    scroll.addView(box);
    for (JSONObject item : attachments) {
      FrameLayout thumb = new FrameLayout(this);
      ImageView preview = new ImageView(this);
      preview.setImageBitmap(MediaTransfer.preview(item.optString("thumbnail")));
      preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
      thumb.addView(preview, new FrameLayout.LayoutParams(-1, -1));
      // Attachments without a thumbnail show their file name over the empty preview.
      if (item.optString("thumbnail").isEmpty()) thumb.addView(text(item.optString("name", "Файл"), 10));
      thumb.setOnClickListener(ignored -> editDraft(item));
      thumb.addView(button("×", () -> {
        attachments.remove(item);
        renderMediaStrip();
      }), new FrameLayout.LayoutParams(dp(28), dp(32), Gravity.TOP | Gravity.RIGHT));
      box.addView(thumb, new LinearLayout.LayoutParams(dp(72), dp(72)));
    }
    mediaStrip.addView(scroll);
  }

  /**
   * Item indexes are 0 camera, 1 photos and videos, 2 files and 3 location. The exchange panel is
   * closed before any picker opens.
   */
  void pickAttachment() {
    new AlertDialog.Builder(this).setItems(new String[] { "Камера", "Фото и видео",
        "Файлы", "Местоположение" }, (dialog, which) -> {
      try {
        if (which == 4) {
          openExchange();
          return;
        }
        closeExchange(false);
        if (which == 3) {
          startActivityForResult(new Intent(this, LocationPickerActivity.class), 74);
          return;
        }
        // Same capture setup as camera(): an empty file, a granted provider URI, and a result as
        // request 72.
        if (which == 0) {
          cameraId = UUID.randomUUID().toString();
          File file = MediaTransfer.file(this, cameraId, ".source");
          file.createNewFile();
          Uri stored = MediaProvider.uri(file);
          Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
              .putExtra(MediaStore.EXTRA_OUTPUT, stored).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
              | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          capture.setClipData(ClipData.newRawUri("Фото", stored));
          startActivityForResult(capture, 72);
          return;
        }
        pickOriginal = which == 2;
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(which == 2 ? "*/*" : "image/*")
            .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        if (which == 1) picker.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
        startActivityForResult(picker, 71);
      } catch (Exception e) {
        Toast.makeText(this, "Не удалось открыть выбор файла", Toast.LENGTH_LONG).show();
      }
    }).show();
  }

  /**
   * The attachment shows at once, and a prepared copy replaces it when MediaTransfer.prepare
   * finishes. Past ten attachments, new ones are dropped without notice.
   */
  void addAttachment(final JSONObject attachment) {
    if (attachments.size() >= 10) return;
    attachments.add(attachment);
    renderMediaStrip();
    MediaTransfer.PREP.execute(() -> {
      try {
        JSONObject copy = MediaTransfer.prepare(this, attachment);
        ui.post(() -> {
          // indexOf finds this same object, since JSONObject compares by identity. If the user
          // removed it or an edit replaced it, the prepared copy is discarded.
          int slot = attachments.indexOf(attachment);
          if (slot >= 0) {
            attachments.set(slot, copy);
            renderMediaStrip();
          }
        });
      } catch (Exception ignored) {
      }
    });
  }

  /**
   * Blank text with no attachments does nothing. The draft, references, attachments and reply are
   * copied before the background work, so edits made during the send do not change what is sent.
   */
  void send() {
    if (sending || draft == null || (draft.getText().toString().trim().isEmpty()
        && attachments.isEmpty())) return;
    String text = draft.getText().toString();
    JSONArray references = sourceReferences(helperContext);
    ArrayList<JSONObject> toSend = new ArrayList<>(attachments);
    JSONObject target = reply;
    sending = true;
    local.execute(() -> {
      try (SignalTransport store = new SignalTransport(this, true)) {
        JSONObject referenceFields = new JSONObject();
        referenceFields.put("references", references);
        if (target != null) referenceFields.put("reply", new JSONObject().put("id", target.optString("id"))
            .put("author", target.optString("sender")).put("name", target.optString("senderName", "Участник"))
            .put("text", MessageActions.preview(target)));
        // A send with text and N attachments queues N messages. The text goes with the first one,
        // and images share one album id only when more than one item is sent.
        if (toSend.isEmpty()) GroupChat.queueRich(store, gid, text, referenceFields, null);
        else {
          String album = UUID.randomUUID().toString();
          for (int i = 0; i < toSend.size(); i++) {
            // Example: two images and a PDF. Both images get the album id, the PDF does not, and
            // only the first image carries the text.
            if (toSend.size() > 1 && toSend.get(i).optString("mime").startsWith("image/"))
              referenceFields.put("album", album);
            else referenceFields.remove("album");
            GroupChat.queueRich(store, gid, i == 0 ? text : "", referenceFields, toSend.get(i));
          }
        }
        JSONArray updated = GroupChat.messages(store, gid);
        // Only the sent attachments are removed, so files added during the send stay. The draft is
        // cleared only if it still equals the sent text.
        ui.post(() -> {
          if (!alive) return;
          rows = updated;
          attachments.removeAll(toSend);
          helperContext.clear();
          reply = null;
          renderMediaStrip();
          if (draft.getText().toString().equals(text)) draft.setText("");
          draft.requestFocus();
          getPreferences(MODE_PRIVATE).edit().remove("draft:" + gid).apply();
          renderMessages();
          sending = false;
        });
        // Kick runs after the UI update is posted. If it fails, the queued messages stay and the
        // failure status is shown.
        GroupChat.kick(this, t);
      } catch (Exception e) {
        ui.post(() -> {
          sending = false;
          if (alive) {
            status.setVisibility(View.VISIBLE);
            status.setText("Не удалось сохранить сообщение. Повторите.");
          }
        });
      }
    });
  }

  /**
   * Rebuilt whenever the avatar, picked members or peers change. The typed name is carried over
   * from the previous EditText.
   */
  void createScreen() {
    String oldName = name == null ? "" : name.getText().toString();
    content.removeAllViews();
    ScrollView scrollView = new ScrollView(this);
    LinearLayout box = col();
    scrollView.addView(box);
    content.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));
    DirectoryStyle.section(box, "Название и фото");
    name = new EditText(this);
    name.setHint("Название группы");
    DirectoryStyle.search(name);
    name.setCompoundDrawables(null, null, null, null);
    name.setText(oldName);
    name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(80) });
    box.addView(name);
    box.addView(DirectoryStyle.option(this, "camera", avatar.isEmpty()
        ? "Добавить фото группы" : "Изменить фото группы", "", this::pickPhoto));

    DirectoryStyle.section(box, "Участники · " + picked.size() + " / 15");
    box.addView(DirectoryStyle.option(this, "people", "Выбрать участников",
        "Можно выбрать сразу несколько", () -> MemberPicker.show(this, new HashSet<>(picked), true,
            age -> {
          if (picked.size() >= 15) throw new Exception("limit");
          try (SignalTransport store = new SignalTransport(this, true)) {
            JSONObject contact = store.contact(age, false);
            picked.add(age);
            ui.post(() -> {
              boolean known = false;
              // Contacts not already in peers are appended, so they appear in the list of picked
              // people.
              for (int i = 0; i < peers.length(); i++) if (peers.optJSONObject(i).optString("id").equals(age))
                known = true;
              if (!known) peers.put(contact);
              createScreen();
            });
          }
        })));
    for (int i = 0; i < peers.length(); i++) {
      JSONObject peer = peers.optJSONObject(i);
      if (!picked.contains(peer.optString("id"))) continue;
      TextView remove = DirectoryStyle.action(this, "trash", "Убрать участника", () -> {
        picked.remove(peer.optString("id"));
        createScreen();
      });
      box.addView(DirectoryStyle.person(this, peer.optString("name"), peer.optString("email"),
          peer.optString("avatar"), null, remove, () -> {}));
    }

    Button create = button("Создать группу", () -> {
      String groupName = name.getText().toString().trim();
      if (groupName.isEmpty()) {
        name.setError("Введите название группы");
        return;
      }
      // Example: fifteen picked passes, and none shows the status message without creating
      // anything.
      if (picked.isEmpty() || picked.size() > 15) {
        status.setVisibility(View.VISIBLE);
        status.setText("Выберите от 1 до 15 участников.");
        return;
      }
      // Creates the group and sets gid, then kicks and loads. When run() renders afterwards, gid
      // is no longer empty and the chat view appears.
      run(() -> {
        gid = GroupChat.create(this, t, groupName, avatar, new JSONArray(picked));
        GroupChat.kick(this, t);
        load();
      });
    });
    create.setTextColor(0xffffffff);
    create.setBackground(shape(green, 26));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(52));
    params.setMargins(dp(16), dp(12), dp(16), dp(16));
    content.addView(create, params);
  }

  /**
   * Members and settings page. Editing controls depend on the editing permission, per-member
   * actions on admin status, adding members on the inviting permission, and leaving on the group
   * being active.
   */
  void info() {
    content.removeAllViews();
    ScrollView scrollView = new ScrollView(this);
    LinearLayout box = col();
    scrollView.addView(box);
    content.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));
    Button appearance = button("Настройки чата", () -> ChatWallpaper.settings(this));
    box.addView(appearance);
    box.addView(button("Медиа, ссылки и документы", () -> startActivity(
        new Intent(this, StorageActivity.class)
            .putExtra("peerId", gid).putExtra("name", group.optString("name"))
            .putExtra("group", true))));
    box.addView(button("Управление хранилищем", () -> startActivity(
        new Intent(this, StorageActivity.class).putExtra("peerId", gid)
            .putExtra("name", group.optString("name")).putExtra("group", true)
            .putExtra("storage", true))));
    box.addView(button("Права и геопозиция", () -> startActivity(
        new Intent(this, GroupLocationActivity.class).putExtra("groupId", gid)
            .putExtra("name", group.optString("name")))));
    String photo = group.optString("avatar");
    // The avatar is stored as base64 image bytes. Undecodable data is skipped and the page is
    // drawn without the photo.
    if (!photo.isEmpty()) try {
      byte[] bytes = Base64.decode(photo, Base64.NO_WRAP);
      ImageView image = new ImageView(this);
      image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
      image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      image.setBackground(shape(green, 48));
      image.setClipToOutline(true);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(96), dp(96));
      params.gravity = Gravity.CENTER;
      box.addView(image, params);
    } catch (Exception ignored) { }
    box.addView(text(group.optString("name", "Группа"), 23));
    boolean admin = GroupChat.admin(group, t.deviceId);
    boolean active = group.optBoolean("active");
    if (GroupChat.allowed(group, t.deviceId, "editing")) {
      box.addView(button("Изменить название", () -> prompt("Название группы", group.optString("name"),
          title -> change("details", null, null, title, null))));
      box.addView(button("Изменить фото", this::pickPhoto));
      // Passing "" as the image clears the photo; null leaves a field unchanged in the other
      // change calls.
      if (!photo.isEmpty()) box.addView(button("Убрать фото", () -> change("details", null, null, null, "")));
    }
    JSONArray members = group.optJSONArray("members");
    if (members != null) for (int i = 0; i < members.length(); i++) {
      JSONObject member = members.optJSONObject(i);
      String label = member.optString("name") + (member.optString("id").equals(t.deviceId) ? " · Вы" : "")
          + (member.optString("role").equals("admin") ? " · Администратор" : "");
      // The action list is built for everyone but opens only for admins. It toggles the admin role
      // or removes the member after confirmation.
      Button actions = button(label, () -> {
        if (!admin) return;
        new AlertDialog.Builder(this).setTitle(member.optString("name")).setItems(new String[] {
            member.optString("role").equals("admin") ? "Снять администратора" : "Назначить администратором",
            "Удалить из группы" }, (dialog, which) -> {
          if (which == 0) change("role", member.optString("id"), member.optString("role").equals("admin")
              ? "member" : "admin", null, null);
          else new AlertDialog.Builder(this).setMessage("Удалить участника из этой группы?")
              .setNegativeButton("Отмена", null).setPositiveButton("Удалить",
                  (ignored, clicked) -> change("remove", member.optString("id"), null, null, null)).show();
        }).show();
      });
      LinearLayout memberRow = row();
      memberRow.setPadding(dp(12), dp(4), dp(8), dp(4));
      memberRow.addView(ParticipantPhoto.create(this, member.optString("id"),
          member.optString("name"), 40), new LinearLayout.LayoutParams(dp(40), dp(40)));
      memberRow.addView(text(label, 16), new LinearLayout.LayoutParams(0, -2, 1));
      if (!member.optString("id").equals(t.deviceId)) {
        Button contact = button("ⓘ", () -> startActivity(new Intent(this, AccountActivity.class)
            .putExtra("peerId", member.optString("id"))));
        contact.setContentDescription("Информация об участнике");
        memberRow.addView(contact, new LinearLayout.LayoutParams(dp(48), dp(48)));
      }
      if (admin) {
        actions.setText("⋮");
        actions.setContentDescription("Управление участником");
        memberRow.addView(actions, new LinearLayout.LayoutParams(dp(48), dp(48)));
      }
      box.addView(memberRow);
    }
    if (GroupChat.allowed(group, t.deviceId, "inviting"))
      box.addView(button("Добавить участников", this::pickMembers));
    box.addView(text("Действия определяются правами группы. Владелец передаёт владение перед выходом.", 13));
    if (active) box.addView(button("Выйти из группы", () -> new AlertDialog.Builder(this)
        .setMessage("Выйти из группы? История останется на телефоне.").setNegativeButton("Отмена", null)
        .setPositiveButton("Выйти", (dialog, which) -> change("leave", null, null, null, null)).show()));
    box.addView(button("К сообщениям", () -> {
      details = false;
      render();
    }));
  }

  /**
   * Shows an edit dialog prefilled with current text and passes the result on Save. Cancel does
   * nothing.
   */
  void prompt(String label, String current, Value done) {
    EditText edit = new EditText(this);
    edit.setText(current);
    new AlertDialog.Builder(this).setTitle(label).setView(edit).setNegativeButton("Отмена", null)
        .setPositiveButton("Сохранить", (dialog, which) -> done.set(edit.getText().toString())).show();
  }

  /**
   * Group changes go through run(), so a change requested while another job runs is silently
   * dropped. Each change is followed by a kick and a reload.
   */
  void change(String action, String target, String newRole, String groupName, String image) {
    run(() -> {
      GroupChat.change(this, t, gid, action, target, newRole, groupName, image);
      GroupChat.kick(this, t);
      load();
    });
  }

  /**
   * Current member ids go to the picker as the already-chosen set. Each picked id is added with
   * its own transport, then the group is reloaded and redrawn.
   */
  void pickMembers() {
    Set<String> known = new HashSet<>();
    JSONArray existing = group.optJSONArray("members");
    if (existing != null) for (int i = 0; i < existing.length(); i++) known.add(existing.optJSONObject(i).optString("id"));
    MemberPicker.show(this, known, true, age -> {
      try (SignalTransport store = new SignalTransport(this, true)) {
        GroupChat.change(this, store, gid, "add", age, null, null, null);
        GroupChat.kick(this, store);
      }
      load();
      ui.post(() -> { if (alive) render(); });
    });
  }

  void pickPhoto() {
    Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    picker.setType("image/*");
    picker.addCategory(Intent.CATEGORY_OPENABLE);
    startActivityForResult(picker, 70);
  }

  /**
   * Dispatches on the request code: 74 location, 73 edited draft attachment, 72 camera photo, 71
   * picked files, 70 group photo.
   */
  @Override public void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == 74 && result == RESULT_OK && data != null) {
      String encoded = data.getStringExtra("locationText") != null
          ? data.getStringExtra("locationText") : "";
      // Text that ChatLocation cannot parse is dropped without sending.
      if (ChatLocation.parse(encoded) == null) return;
      work.execute(() -> {
        try {
          GroupChat.queueRich(t, gid, encoded, new JSONObject(), null);
          load();
          ui.post(this::renderMessages);
        } catch (Exception e) {
          ui.post(() -> toast("Не удалось сохранить точку"));
          return;
        }
        // A failed kick is ignored. The location message stays queued for a later kick.
        try { GroupChat.kick(this, t); } catch (Exception ignored) {}
      });
      return;
    }
    if (request == 73 && result == RESULT_OK && data != null) try {
      String draftId = data.getStringExtra("draftID");
      JSONObject edited = new JSONObject(data.getStringExtra("attachment"));
      for (int i = 0; i < attachments.size(); i++)
        if (attachments.get(i).optString("id").equals(draftId)) {
          attachments.set(i, edited);
          break;
        }
      renderMediaStrip();
      return;
    } catch (Exception invalid) {
      return;
    }
    // The camera has written into the file created for cameraId, which becomes a JPEG attachment
    // with original set to false.
    if (result == RESULT_OK && request == 72 && cameraId != null) try {
      addAttachment(new JSONObject().put("id", cameraId).put("localFile", cameraId + ".source")
          .put("mime", "image/jpeg").put("name", "Фото.jpg").put("original", false));
      return;
    } catch (Exception invalid) {
      return;
    }
    if (result == RESULT_OK && request == 71 && data != null) {
      ArrayList<Uri> chosen = new ArrayList<>();
      // Multiple picks arrive as clip data and are capped at ten URIs. A single pick arrives as
      // the intent data.
      if (data.getClipData() != null) for (int i = 0; i < Math.min(10,
          data.getClipData().getItemCount()); i++) chosen.add(data.getClipData().getItemAt(i).getUri());
      else if (data.getData() != null) chosen.add(data.getData());
      // Captured now because the copy tasks run later and pickOriginal may change by then.
      boolean original = pickOriginal;
      for (Uri source : chosen) MediaTransfer.PREP.execute(() -> {
        try {
          JSONObject copied = MediaTransfer.copy(this, source, original);
          ui.post(() -> addAttachment(copied));
        } catch (Exception ignored) {}
      });
      return;
    }
    if (request != 70 || result != RESULT_OK || data == null) return;
    String oldName = name == null ? "" : name.getText().toString();
    run(() -> {
      // First pass reads only the dimensions. The sample size then doubles until the longer side
      // fits 256. Example: 4000x3000 gives 4000, 2000, 1000, 500, 250, so the sample size is 16.
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      try (InputStream input = getContentResolver().openInputStream(data.getData())) {
        BitmapFactory.decodeStream(input, null, bounds);
      }
      bounds.inSampleSize = 1;
      while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 256) bounds.inSampleSize *= 2;
      bounds.inJustDecodeBounds = false;
      Bitmap original;
      try (InputStream input = getContentResolver().openInputStream(data.getData())) {
        original = BitmapFactory.decodeStream(input, null, bounds);
      }
      if (original == null) throw new Exception();
      // Crops the centred square, scales it to 128x128, and compresses it as JPEG at quality 65. A
      // base64 result over 12000 characters fails the job.
      int size = Math.min(original.getWidth(), original.getHeight());
      Bitmap square = Bitmap.createBitmap(original, (original.getWidth() - size) / 2,
          (original.getHeight() - size) / 2, size, size);
      square = Bitmap.createScaledBitmap(square, 128, 128, true);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      square.compress(Bitmap.CompressFormat.JPEG, 65, bytes);
      avatar = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
      if (avatar.length() > 12000) throw new Exception();
      // An existing group gets a details change. In creation mode the form is rebuilt to show the
      // new photo, and the name typed before picking is restored.
      if (!gid.isEmpty()) {
        GroupChat.change(this, t, gid, "details", null, null, null, avatar);
        GroupChat.kick(this, t);
        load();
      } else ui.post(() -> {
        createScreen();
        name.setText(oldName);
      });
    });
  }

  /**
   * Does nothing unless the screen is alive, in the foreground, showing the timeline and focused.
   */
  void markVisibleRead() {
    ViewGroup list = scroll != null && scroll.getChildCount() > 0
        && scroll.getChildAt(0) instanceof ViewGroup
        ? (ViewGroup) scroll.getChildAt(0) : null;
    if (!alive || !foreground || details || t == null || scroll == null || list == null
        || !hasWindowFocus()) return;
    Rect viewport = new Rect();
    if (!scroll.getGlobalVisibleRect(viewport)) return;
    Set<String> visible = new HashSet<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      View child = list.getChildAt(i);
      Rect bounds = new Rect();
      // Only children that MessageOrbit reports as ready, that carry a String tag, and that
      // overlap the scroll viewport on screen count as seen.
      if (!MessageOrbit.readyForRead(child) || !(child.getTag() instanceof String
          && child.getGlobalVisibleRect(bounds)
          && Rect.intersects(viewport, bounds))) continue;
      String tag = (String) child.getTag();
      if (tag.startsWith("message:")) visible.add(tag.substring(8));
    }
    // Album followers have no views of their own. When an album's first row is visible, every
    // photo id in that album is marked too.
    try {
      for (int i = 0; i < rows.length(); i++) if (visible.contains(rows.getJSONObject(i).optString("id")))
        for (JSONObject photo : PhotoAlbums.at(rows, i)) visible.add(photo.optString("id"));
    } catch (Exception ignored) { }
    // The mark is sent on the work thread, and skipped once onDestroy has shut that executor down.
    if (!visible.isEmpty() && !work.isShutdown()) work.execute(() -> {
      try { t.markGroupVisible(gid, visible); } catch (Exception ignored) { }
    });
  }

  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    // Messages scrolled into view while the window was unfocused are marked once focus returns.
    if (focused && scroll != null) scroll.post(this::markVisibleRead);
  }

  @Override public void onResume() {
    super.onResume();
    ChatWallpaper.resume(scroll);
    chatTyping.start();
    refreshFinanceLink();
    if (exchangeOpen) loadExchange();
    foreground = true;
    // Removing before posting keeps a single poll chain running when onResume follows an earlier
    // start.
    ui.removeCallbacks(poll);
    ui.post(poll);
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    out.putString("camera", cameraId);
    // Attachments are saved as JSON for onCreate. Draft text goes to preferences under
    // "draft:<gid>".
    out.putString("draftAttachments", new JSONArray(attachments).toString());
    if (draft != null) getPreferences(MODE_PRIVATE).edit().putString("draft:" + gid, draft.getText().toString()).apply();
  }

  @Override public void onPause() {
    ChatWallpaper.pause(scroll);
    chatTyping.stop();
    if (voiceNotes != null) voiceNotes.suspend();
    // Clearing foreground and removing the callback stops the poll chain and read marking until
    // onResume.
    foreground = false;
    ui.removeCallbacks(poll);
    super.onPause();
    // Saves the draft only for an existing group, keyed by its id.
    if (draft != null && !gid.isEmpty())
      getPreferences(MODE_PRIVATE).edit().putString("draft:" + gid, draft.getText().toString()).apply();
  }

  @Override public void onDestroy() {
    chatTyping.close();
    if (voiceNotes != null) voiceNotes.suspend();
    if (voicePlayback != null) voicePlayback.close();
    downloads.shutdown();
    // alive turns false before the executors stop, so results posted afterwards are ignored.
    // Pending PDF downloads are cancelled outright.
    alive = false;
    archiveDownloads.shutdownNow();
    ui.removeCallbacks(poll);
    // The transport is closed on the work thread after the jobs already queued there. shutdown
    // still lets that queue finish.
    work.execute(() -> {
      if (t != null) t.close();
    });
    work.shutdown();
    local.shutdown();
    super.onDestroy();
  }

  /**
   * exchangeOpen marks the document panel as shown. exchangeProfile is the selected finance side.
   * exchangeExpanded holds "contract" or act ids whose sections are open.
   */
  boolean exchangeOpen;
  String exchangeProfile = "";
  final HashSet<String> exchangeExpanded = new HashSet<>();

  /**
   * Opens a BusinessActivity page for the current contract and profile. For an act it also passes
   * the photos chosen through selectBusinessPhotos.
   */
  void exchangePage(String page, JSONObject context) {
    Intent intent = new Intent(this, BusinessActivity.class).putExtra("mode", page)
        .putExtra("contract", financeContract).putExtra("profile", exchangeProfile);
    if (context != null) {
      intent.putExtra("data", context.toString());
      if (context.optString("kind").equals("act") && !businessPhotoFiles.isEmpty())
        intent.putStringArrayListExtra("businessPhotos", new ArrayList<>(businessPhotoFiles));
    }
    startActivity(intent);
  }

  /**
   * The group id is read through a supplier, so typing follows the id that the create job sets.
   */
  final ChatTyping chatTyping = new ChatTyping(this, () -> gid, true);
  final MessageOrbit.Arrivals arrivals = new MessageOrbit.Arrivals();

  /**
   * Requires a linked contract. The keyboard is hidden before the panel loads.
   */
  void openExchange() {
    if (financeContract.isEmpty()) return;
    exchangeOpen = true;
    if (draft != null) {
      draft.clearFocus();
      ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
          .hideSoftInputFromWindow(draft.getWindowToken(), 0);
    }
    loadExchange();
  }

  /**
   * The contract is looked up only when business access is enabled with finance pilot. Any failure
   * or a null contract leaves it empty, and the link button stays hidden.
   */
  void refreshFinanceLink() {
    if (gid.isEmpty() || financeLink == null) return;
    financeLink.setVisibility(View.GONE);
    work.execute(() -> {
      String contract = "";
      try {
        JSONObject access = StageSession.api(this, "/api/business/v1/access", null);
        if (access.optBoolean("enabled") && access.optBoolean("financePilot")) {
          JSONObject linked = StageSession.api(this,
              "/api/business/v1/finance/chat?group=" + gid, null);
          if (!linked.isNull("contract")) contract = linked.optString("contract");
        }
      } catch (Exception ignored) { }
      String result = contract;
      ui.post(() -> {
        if (!alive) return;
        financeContract = result;
        financeLink.setVisibility(View.GONE);
      });
    });
  }

  /**
   * Clears chosen act photos and removes the panel. The keyboard reopens only when the user
   * pressed the panel's switch back to messages.
   */
  void closeExchange(boolean reopenKeyboard) {
    businessPhotoFiles.clear();
    exchangeOpen = false;
    if (exchangeScroll != null && exchangeScroll.getParent() instanceof ViewGroup)
      ((ViewGroup) exchangeScroll.getParent()).removeView(exchangeScroll);
    exchangeScroll = null;
    if (reopenKeyboard && draft != null) {
      draft.requestFocus();
      ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(draft,
          InputMethodManager.SHOW_IMPLICIT);
    }
  }

  /**
   * Accepts at most four selected messages. Any non-image or unavailable file rejects the whole
   * selection; otherwise the paths are stored and the act flow starts.
   */
  void selectBusinessPhotos() {
    if (selectedMessages.size() > 4) {
      toast("Выберите до 4 фотографий");
      return;
    }
    ArrayList<JSONObject> messages = new ArrayList<>(selectedMessages.values());
    work.execute(() -> {
      try {
        ArrayList<String> files = new ArrayList<>();
        for (JSONObject message : messages) {
          JSONObject item = ConversationFiles.attachment(message);
          if (item == null || !item.optString("mime").startsWith("image/")) throw new Exception();
          files.add(ConversationFiles.file(this, item).getAbsolutePath());
        }
        ui.post(() -> {
          businessPhotoFiles.clear();
          businessPhotoFiles.addAll(files);
          selectedMessages.clear();
          renderMessages();
          openPhotoAct();
        });
      } catch (Exception e) {
        ui.post(() -> toast("Выберите только доступные фотографии"));
      }
    });
  }

  /**
   * Fetches finance data for every profile and keeps the ones allowed to create acts. One such
   * profile opens the act form directly, several open a chooser, and none shows a toast.
   */
  void openPhotoAct() {
    work.execute(() -> {
      try {
        JSONArray profiles = StageSession.api(this,
            "/api/business/v1/finance/chat?group=" + gid, null).getJSONArray("profiles");
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<JSONObject> documents = new ArrayList<>();
        for (int i = 0; i < profiles.length(); i++) {
          JSONObject profile = profiles.getJSONObject(i);
          JSONObject finance = StageSession.api(this, "/api/business/v1/finance?contract="
              + financeContract + "&profile=" + profile.getString("id"), null);
          if (finance.optBoolean("canCreateAct")) {
            ids.add(profile.getString("id"));
            names.add(profile.optString("name"));
            documents.add(finance);
          }
        }
        ui.post(() -> {
          if (ids.isEmpty()) {
            toast("Акт создаёт исполнитель по договору");
            return;
          }
          IntConsumer create = index -> {
            exchangeProfile = ids.get(index);
            exchangePage("finance-new", documentData("act", documents.get(index).optJSONArray("entries"),
                "acts", null));
          };
          if (ids.size() == 1) create.accept(0);
          else new AlertDialog.Builder(this).setTitle("От чьего имени создать акт?")
              .setItems(names.toArray(new String[0]), (dialog, index) -> create.accept(index)).show();
        });
      } catch (Exception e) {
        ui.post(() -> toast("Не удалось открыть акт"));
      }
    });
  }

  /**
   * Packs the context sent to the new-document page. preselectedAct is added only for an invoice
   * attached to a specific act.
   */
  JSONObject documentData(String kind, JSONArray entries, String invoiceBasis, String act) {
    JSONObject out = new JSONObject();
    try {
      out.put("kind", kind).put("entries", entries).put("invoiceBasis", invoiceBasis);
      if (act != null) out.put("preselectedAct", act);
    } catch (Exception ignored) {}
    return out;
  }

  /**
   * An invoice is linked when its data.acts array contains the act id.
   */
  boolean linkedInvoice(JSONObject invoice, String act) {
    JSONArray acts = invoice.optJSONObject("data").optJSONArray("acts");
    if (acts != null) for (int index = 0; index < acts.length(); index++) if (act.equals(acts.optString(index))) return true;
    return false;
  }

  /**
   * A single profile is selected automatically. With no profile chosen, finance is empty and the
   * panel shows only the side chooser. The panel is drawn only if it is still open when the data
   * arrives.
   */
  void loadExchange() {
    work.execute(() -> {
      try {
        JSONArray profiles = StageSession.api(this, "/api/business/v1/finance/chat?group=" + gid,
            null).optJSONArray("profiles");
        if (profiles == null) return;
        if (profiles.length() == 1) exchangeProfile = profiles.getJSONObject(0).getString("id");
        JSONObject finance = exchangeProfile.isEmpty() ? new JSONObject()
            : StageSession.api(this, "/api/business/v1/finance?contract=" + financeContract
                + "&profile=" + exchangeProfile, null);
        ui.post(() -> {
          if (alive && exchangeOpen) renderExchange(profiles, finance);
        });
      } catch (Exception e) {
        ui.post(() -> toast("Не удалось загрузить документы"));
      }
    });
  }

  /**
   * Rebuilt from scratch on every toggle. Acts come first, each followed by its linked invoices,
   * then invoices linked to no act. The panel is 300dp tall in portrait and 180dp in landscape.
   */
  void renderExchange(JSONArray profiles, JSONObject finance) {
    if (exchangeScroll != null && exchangeScroll.getParent() instanceof ViewGroup)
      ((ViewGroup) exchangeScroll.getParent()).removeView(exchangeScroll);
    exchangeScroll = new ScrollView(this);
    exchangeScroll.setBackgroundColor(dark ? 0xff202c33 : 0xfff0f2f5);
    LinearLayout panel = col();
    panel.setPadding(dp(12), dp(4), dp(12), dp(8));
    exchangeScroll.addView(panel);
    LinearLayout header = row();
    header.addView(text("Обмен документами", 15), new LinearLayout.LayoutParams(0, -2, 1));
    header.addView(button("⌨ Переписка", () -> closeExchange(true)));
    panel.addView(header);
    if (profiles.length() > 1) {
      ArrayList<String> names = new ArrayList<>();
      for (int i = 0; i < profiles.length(); i++) names.add(profiles.optJSONObject(i).optString("name"));
      panel.addView(button("Выбрать сторону", () -> new AlertDialog.Builder(this)
          .setItems(names.toArray(new String[0]), (dialog, index) -> {
            exchangeProfile = profiles.optJSONObject(index).optString("id");
            loadExchange();
          }).show()));
    }
    if (!exchangeProfile.isEmpty()) {
      JSONObject selectedProfile = null;
      for (int i = 0; i < profiles.length(); i++)
        if (exchangeProfile.equals(profiles.optJSONObject(i).optString("id")))
          selectedProfile = profiles.optJSONObject(i);
      if (selectedProfile != null) panel.addView(text(selectedProfile.optString("name") + " · "
          + selectedProfile.optString("contractRole"), 12));
      panel.addView(button("Договор и соглашения " + (exchangeExpanded.contains("contract") ? "▴" : "▾"),
          () -> { if (!exchangeExpanded.add("contract")) exchangeExpanded.remove("contract");
            renderExchange(profiles, finance); }));
      if (exchangeExpanded.contains("contract")) {
        panel.addView(button("Открыть договор и условия", () -> exchangePage("contract", null)));
        panel.addView(button("Соглашения, копии и приложения",
            () -> exchangePage("documents", null)));
      }
      JSONArray entries = finance.optJSONArray("entries");
      if (entries == null) entries = new JSONArray();
      LinearLayout financeHeader = row();
      financeHeader.addView(text("Акты и счета", 14), new LinearLayout.LayoutParams(0, -2, 1));
      if (finance.optBoolean("canCreateAct")) {
        String actLabel = businessPhotoFiles.isEmpty() ? "＋ Акт" : "Акт по фото";
        JSONArray current = entries;
        financeHeader.addView(button(actLabel, () ->
            exchangePage("finance-new", documentData("act", current, "acts", null))));
      }
      panel.addView(financeHeader);
      for (int i = 0; i < entries.length(); i++) {
        JSONObject item = entries.optJSONObject(i);
        if (!item.optString("kind").equals("act")) continue;
        String id = item.optString("id");
        panel.addView(button("Акт · " + item.optJSONObject("data").optString("title")
            + (exchangeExpanded.contains(id) ? " ▴" : " ▾"), () -> {
          if (!exchangeExpanded.add(id)) exchangeExpanded.remove(id);
          renderExchange(profiles, finance);
        }));
        if (exchangeExpanded.contains(id)) {
          panel.addView(button("Открыть акт и ответить", () -> startActivity(new Intent(this,
              BusinessActivity.class).putExtra("mode", "finance-entry")
              .putExtra("profile", exchangeProfile).putExtra("contract", id))));
          boolean hasInvoice = false;
          for (int j = 0; j < entries.length(); j++) {
            JSONObject invoice = entries.optJSONObject(j);
            if (invoice.optString("kind").equals("invoice") && linkedInvoice(invoice, id)) {
              hasInvoice = true;
              panel.addView(button("Счёт · " + invoice.optJSONObject("data").optString("title"),
                  () -> startActivity(new Intent(this, BusinessActivity.class)
                      .putExtra("mode", "finance-entry").putExtra("profile", exchangeProfile)
                      .putExtra("contract", invoice.optString("id")))));
            }
          }
          // An accepted act without an invoice offers to attach one, but only when invoices may be
          // created.
          if (!hasInvoice && item.optString("state").equals("accepted")
              && finance.optBoolean("canCreateInvoice")) {
            JSONArray current = entries;
            panel.addView(button("＋ Прикрепить счёт к акту",
                () -> exchangePage("finance-new", documentData("invoice", current, "acts", id))));
          }
        }
      }
      for (int i = 0; i < entries.length(); i++) {
        JSONObject item = entries.optJSONObject(i);
        if (!item.optString("kind").equals("invoice")) continue;
        boolean connected = false;
        // Skips invoices already listed under an act, so none appears twice.
        for (int j = 0; j < entries.length(); j++) if (entries.optJSONObject(j).optString("kind").equals("act")
            && linkedInvoice(item, entries.optJSONObject(j).optString("id"))) connected = true;
        if (!connected) panel.addView(button("Счёт · " + item.optJSONObject("data").optString("title"),
            () -> startActivity(new Intent(this, BusinessActivity.class)
                .putExtra("mode", "finance-entry").putExtra("profile", exchangeProfile)
                .putExtra("contract", item.optString("id")))));
      }
      if (entries.length() == 0) panel.addView(text("Документов пока нет", 12));
      if (finance.optBoolean("canCreateInvoice")) {
        String invoiceLabel = finance.optString("invoiceBasis").equals("contract")
            ? "＋ Прикрепить счёт" : "＋ Счёт / аванс";
        JSONArray current = entries;
        panel.addView(button(invoiceLabel, () -> exchangePage("finance-new",
            documentData("invoice", current, finance.optString("invoiceBasis", "acts"), null))));
      }
      LinearLayout footer = row();
      footer.addView(button("Загрузить документ", () -> exchangePage("documents", null)));
      // Requesting is offered to every role except viewer.
      if (selectedProfile != null && !selectedProfile.optString("role").equals("viewer"))
        footer.addView(button("Запросить", () -> exchangePage("request", null)));
      panel.addView(footer);
    }
    int height = getResources().getConfiguration().orientation ==
        Configuration.ORIENTATION_LANDSCAPE ? 180 : 300;
    content.addView(exchangeScroll, new LinearLayout.LayoutParams(-1, dp(height)));
  }

  /**
   * File paths of the photos chosen for an act. They go to the act page and are cleared when the
   * exchange panel closes.
   */
  final ArrayList<String> businessPhotoFiles = new ArrayList<>();

  /**
   * Clicking picks the page by the first field present: workspace item, then contract revision,
   * then finance entry, then a chat file or the contract workspace.
   */
  void addBusinessBubble(LinearLayout list, JSONObject event) {
    boolean out = event.optBoolean("outgoing");
    LinearLayout outer = row();
    outer.setGravity(out ? Gravity.RIGHT : Gravity.LEFT);
    LinearLayout bubble = col();
    bubble.setPadding(dp(10), dp(6), dp(10), dp(6));
    bubble.setBackground(shape(out ? (dark ? 0xff005c4b : 0xffd9fdd3) : (dark ? 0xff202c33 : 0xffffffff), 13));
    TextView lead = text(event.optString("businessSender", "Участник") + " · "
        + event.optString("businessRole"), 11);
    lead.setPadding(0, 0, 0, dp(3));
    lead.setTextColor(dark ? 0xff8fe6cf : 0xff00695c);
    lead.setSingleLine();
    lead.setEllipsize(TextUtils.TruncateAt.END);
    bubble.addView(lead);
    TextView marker = text("▤ " + event.optString("text"), 14);
    marker.setPadding(0, 0, 0, dp(2));
    marker.setSingleLine();
    marker.setEllipsize(TextUtils.TruncateAt.END);
    bubble.addView(marker);
    TextView label = text(event.optString("businessLabel", "Документ"), 12);
    label.setPadding(0, 0, 0, 0);
    label.setMaxLines(2);
    bubble.addView(label);
    if (!event.optString("businessComment").isEmpty()) {
      TextView comment = text(event.optString("businessComment"), 12);
      comment.setPadding(0, dp(2), 0, 0);
      comment.setMaxLines(2);
      bubble.addView(comment);
    }
    TextView time = text(new SimpleDateFormat("HH:mm", Locale.getDefault())
        .format(new Date(event.optLong("created"))) + " ›", 10);
    time.setPadding(0, dp(2), 0, 0);
    time.setGravity(Gravity.RIGHT);
    bubble.addView(time);
    bubble.setOnClickListener(ignored -> {
      Intent open = new Intent(this, BusinessActivity.class);
      if (event.has("businessWorkspace"))
        open.putExtra("mode", "workspace-item").putExtra("contract", event.optString("businessContract"))
            .putExtra("data", "{\"id\":\"" + event.optString("businessWorkspace") + "\"}");
      else if (event.has("businessRevision"))
        open.putExtra("mode", "chat-contract-version").putExtra("contract", event.optString("businessContract"))
            .putExtra("data", event.toString());
      else if (event.has("businessEntry"))
        open.putExtra("mode", "finance-preview").putExtra("contract", event.optString("businessEntry"));
      else {
        boolean file = event.has("businessFile");
        open.putExtra("mode", file ? "chat-file" : "chat-workspace")
            .putExtra("contract", event.optString("businessContract"));
        if (file) try {
          open.putExtra("data", new JSONObject()
              .put("file", event.optString("businessFile")).toString());
        } catch (Exception invalid) {}
      }
      startActivity(open);
    });
    // The width is 290dp or the screen width minus 75dp, whichever is smaller.
    int width = Math.min(dp(290), getResources().getDisplayMetrics().widthPixels - dp(75));
    outer.addView(bubble, new LinearLayout.LayoutParams(width, -2));
    LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(-1, -2);
    margins.setMargins(dp(4), dp(2), dp(4), dp(2));
    list.addView(outer, margins);
  }

  void insertMention(String name) {
    String value = draft.getText().toString();
    int type = value.lastIndexOf('@');
    draft.setText((type >= 0 ? value.substring(0, type) : value) + "@" + name + " ");
    draft.setSelection(draft.length());
    draft.requestFocus();
  }

  void renderMentions() {
    if (mentionBox == null || draft == null) return;
    mentionBox.removeAllViews();
    String value = draft.getText().toString();
    int type = value.lastIndexOf('@');
    if (type < 0 || value.substring(type).contains(" ")) return;
    String filter = value.substring(type + 1).toLowerCase(Locale.ROOT);
    ScrollView scroll = new ScrollView(this);
    LinearLayout list = col();
    scroll.addView(list);
    mentionBox.addView(scroll, new LinearLayout.LayoutParams(-1, dp(190)));
    JSONArray members = group.optJSONArray("members");
    if (members != null) for (int i = 0; i < members.length(); i++) {
      JSONObject member = members.optJSONObject(i);
      String name = member.optString("name", "Участник");
      if (filter.isEmpty() || name.toLowerCase(Locale.ROOT).contains(filter)) {
        LinearLayout option = row();
        option.addView(authorPhoto(member.optString("id"), name),
            new LinearLayout.LayoutParams(dp(40), dp(40)));
        option.addView(button(name, () -> insertMention(name)));
        list.addView(option);
      }
    }
  }

  ImageView archiveIcon() {
    ImageView icon = new ImageView(this);
    icon.setImageResource(android.R.drawable.ic_menu_save);
    icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
    icon.setBackground(shape(0, 22));
    icon.setClipToOutline(true);
    return icon;
  }

  /**
   * Request events show the sender's name and no icon. Other archive events show an icon and the
   * archive label. The long-press items are 0 reply, 1 copy and 2 select.
   */
  void addArchiveBubble(LinearLayout list, JSONObject event) {
    LinearLayout outer = row();
    boolean sending = event.optBoolean("assistantRequest");
    boolean outgoing = event.optBoolean("outgoing");
    outer.setGravity(outgoing ? Gravity.RIGHT : Gravity.LEFT);
    if (!sending) outer.addView(archiveIcon(), new LinearLayout.LayoutParams(dp(28), dp(28)));
    SwipeReplyLayout bubble = new SwipeReplyLayout(this);
    bubble.maximumWidth = (int) (getResources().getDisplayMetrics().widthPixels * .6);
    bubble.setOrientation(LinearLayout.VERTICAL);
    bubble.setPadding(dp(10), dp(6), dp(10), dp(6));
    bubble.setBackground(shape(outgoing ? AppAppearance.outgoing(this) : (dark ? 0xff202c33 : 0xffffffff), 16));
    bubble.reply = () -> {
      reply = event;
      renderMediaStrip();
      draft.requestFocus();
    };
    TextView from = text(sending ? event.optString("senderName", "Участник") : "Архив", 12);
    bubble.addView(from);
    addReferences(bubble, event.optJSONArray("references"));
    addArchivePhotos(bubble, event.optJSONArray("photos"));
    TextView body = text(event.optString("text"), 16);
    SpannableString mentions = new SpannableString(event.optString("text"));
    Matcher match = Pattern.compile("(?<!\\S)@[^\\s]+").matcher(mentions);
    while (match.find())
      mentions.setSpan(new ForegroundColorSpan(green), match.start(), match.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    body.setText(mentions);
    bubble.addView(body);
    if (event.has("document")) bubble.addView(button("📄 " + event.optString("text") + ".pdf",
        () -> archiveDocument(event.optString("document"), false)));
    bubble.setOnLongClickListener(ignored -> {
      new AlertDialog.Builder(this).setItems(new String[] { "Ответить", "Копировать", "Выбрать" },
          (dialog, which) -> {
            if (which == 0) {
              reply = event;
              renderMediaStrip();
              draft.requestFocus();
              ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                  .showSoftInput(draft, 0);
            } else if (which == 1)
              ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(
                  ClipData.newPlainText("Сообщение", event.optString("text")));
            else toggle(event);
          }).show();
      return true;
    });
    outer.addView(bubble, new LinearLayout.LayoutParams(-2, -2));
    outer.setTag("message:" + event.optString("id"));
    list.addView(outer);
  }

  /**
   * Each photo is cached under its id in the media root and downloaded only if missing. The
   * canonical parent check rejects ids that would put the file outside that directory.
   */
  void addArchivePhotos(LinearLayout message, JSONArray ids) {
    if (ids == null) return;
    for (int index = 0; index < ids.length(); index++) {
      String photoId = ids.optString(index);
      ImageView image = new ImageView(this);
      image.setContentDescription("Фото");
      image.setScaleType(ImageView.ScaleType.FIT_CENTER);
      message.addView(image, new LinearLayout.LayoutParams(dp(160), dp(120)));
      downloads.execute(() -> {
        try {
          File photo = new File(MediaTransfer.root(this), "assistant-" + photoId + ".jpg");
          File parent = photo.getCanonicalFile().getParentFile();
          if (parent == null || !parent.equals(new File(MediaTransfer.root(this), ".").getCanonicalFile()))
            throw new Exception();
          if (!photo.exists()) {
            JSONObject item = StageSession.api(this,
                "/api/group-archive/photo?group=" + gid + "&id=" + photoId, null);
            try (FileOutputStream output = new FileOutputStream(photo)) {
              output.write(Base64.decode(item.getString("data"), Base64.NO_WRAP));
            }
          }
          Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
          ui.post(() -> {
            image.setImageBitmap(bitmap);
            image.setOnClickListener(ignored -> {
              try {
                startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(
                    MediaProvider.uri(photo), "image/jpeg").addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION));
              } catch (Exception couldNotOpen) {
                toast("Не удалось открыть фото");
              }
            });
          });
        } catch (Exception failed) {
          // On failure the image stays empty, and only its spoken description changes.
          ui.post(() -> image.setContentDescription("Фото недоступно"));
        }
      });
    }
  }

  /**
   * Each open downloads the PDF again into a new randomly named file. With no PDF viewer
   * installed, a share chooser opens instead.
   */
  void archiveDocument(String id, boolean preview) {
    archiveDownloads.execute(() -> {
      try {
        JSONObject item = StageSession.api(this, "/api/group-archive/" + (preview
            ? "preview" : "document") + "?group=" + gid + "&id=" + id, null);
        byte[] pdf = Base64.decode(item.getString("data"), Base64.NO_WRAP);
        File file = new File(MediaTransfer.root(this), UUID.randomUUID() + ".pdf");
        try (FileOutputStream output = new FileOutputStream(file)) { output.write(pdf); }
        ui.post(() -> {
          Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(
              MediaProvider.uri(file), "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          try { startActivity(open); }
          catch (Exception noViewer) {
            Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, MediaProvider.uri(file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, "Открыть документ"));
          }
        });
      } catch (Exception e) { ui.post(() -> toast("Не удалось открыть документ")); }
    });
  }

  /**
   * Drops repeated ids and keeps the first 6000 characters of each text. Example: a 7000-character
   * message is cut to 6000. A message without text falls back to its preview.
   */
  JSONArray sourceReferences(List<JSONObject> messages) {
    JSONArray result = new JSONArray();
    Set<String> ids = new HashSet<>();
    for (JSONObject message : messages) try {
      String sourceId = message.optString("id");
      if (!ids.add(sourceId)) continue;
      String text = message.optString("text", MessageActions.preview(message));
      result.put(new JSONObject().put("id", sourceId)
          .put("name", message.optString("senderName", "Участник"))
          .put("text", text.substring(0, Math.min(6000, text.length()))));
    } catch (Exception ignored) {
    }
    return result;
  }

  /**
   * Draws at most eight reference cards. Tapping one scrolls to the tagged message and fades it
   * from half to full opacity over 800 ms, or shows a toast when it is not rendered.
   */
  void addReferences(LinearLayout row, JSONArray references) {
    if (references == null) return;
    for (int i = 0; i < Math.min(references.length(), 8); i++) {
      JSONObject source = references.optJSONObject(i);
      if (source == null) continue;
      LinearLayout card = row();
      card.setBackground(shape(0x15008069, 6));
      View line = new View(this);
      line.setBackgroundColor(green);
      card.addView(line, new LinearLayout.LayoutParams(dp(3), dp(34)));
      LinearLayout text = col();
      TextView name = text(source.optString("name", "Участник"), 11);
      TextView body = text(source.optString("text", "Сообщение"), 12);
      name.setTextColor(green);
      name.setMaxLines(1);
      body.setMaxLines(1);
      body.setEllipsize(TextUtils.TruncateAt.END);
      text.addView(name);
      text.addView(body);
      card.addView(text, new LinearLayout.LayoutParams(-2, -2));
      card.setOnClickListener(ignored -> {
        View target = content.findViewWithTag("message:" + source.optString("id"));
        if (target != null) {
          scroll.smoothScrollTo(0, target.getTop());
          target.setAlpha(.5f);
          target.animate().alpha(1).setDuration(800).start();
        } else toast("Исходное сообщение недоступно");
      });
      row.addView(card, new LinearLayout.LayoutParams(-1, -2));
    }
  }
}
