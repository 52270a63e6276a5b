/*
 * Shows a server-fed announcement channel, built entirely in code, with an optional composer for
 * posting text and files. While the screen is resumed it reloads the newest page every 20 seconds,
 * merges it with older pages fetched through a cursor, and renders the merged history oldest to
 * newest with day dividers. Network calls, file reading and downloads all run on one single-thread
 * executor, and their results are applied on the UI thread only if the activity still exists and
 * the signed-in account has not changed. A per-account read watermark in shared preferences
 * records the newest seen post, and the static helpers use it to build the chat-list summary.
 */
package am.iri.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfficialChannelActivity extends Activity {
  /**
   * Package-visible rather than private, so other classes in the package can reuse this badge
   * colour.
   */
  static final int VERIFIED = 0xFF2588DF;
  /**
   * This alternation is placed inside a regex in onActivityResult, so a lowercased file name must
   * end in a dot followed by one of these extensions.
   */
  private static final String FILE_EXTENSIONS =
      "jpg|jpeg|png|heic|heif|webp|gif|mp4|mov|m4v|mp3|m4a|wav|pdf|doc|docx|xls|xlsx|ppt|pptx|txt|csv|rtf|zip";
  /**
   * 10 × 1024 × 1024 = 10,485,760 bytes. This is the combined budget for all attachments of one
   * publication and also the largest size an attachment download may declare.
   */
  private static final int MAX_FILES_BYTES = 10 * 1024 * 1024;
  /**
   * Keeps the shared API client's configuration but allows 90 s per call and 60 s per write, for
   * multipart uploads and file downloads.
   */
  private static final OkHttpClient MEDIA_CLIENT =
      StageSession.API_CLIENT.newBuilder()
          .callTimeout(90, TimeUnit.SECONDS)
          .writeTimeout(60, TimeUnit.SECONDS)
          .build();
  /**
   * A single thread means loads, file preparation, publishing and downloads run one at a time, in
   * the order they were submitted.
   */
  private final ExecutorService requests = Executors.newSingleThreadExecutor();
  private final Handler refresh = new Handler(Looper.getMainLooper());
  /**
   * The poll reloads the first page and reposts itself every 20 s. onResume starts it and onPause
   * removes it, so polling only happens while the screen is resumed.
   */
  private final Runnable poll = new Runnable() {
    @Override public void run() {
      load(null);
      refresh.postDelayed(this, 20_000);
    }
  };
  /**
   * loading allows one fetch at a time; resumed, showingVideo and showingInfo gate read marking;
   * canPublish comes from each load response; publishing and preparing block overlapping work.
   */
  private boolean dark, loading, resumed, showingVideo, showingInfo, canPublish, publishing;
  private int ink, surface, accent;
  private ScrollView scroll;
  private LinearLayout posts, composer;
  private TextView status, more, attach, publishStatus, attachmentList;
  private EditText draft;
  private final ArrayList<Attachment> attachments = new ArrayList<>();
  /**
   * Sent as the publication "id". It is replaced on every change to the text or attachments, so
   * resending an unchanged draft after a failure repeats the same id.
   */
  private UUID publication = UUID.randomUUID();

  /** Account that the rendered posts were loaded for. */
  private String owner;

  /**
   * firstPageKey is the JSON text of the last first page seen; next is the cursor for older posts,
   * or null when there are none; firstPageCount is how many history entries came from that first
   * page.
   */
  private String firstPageKey, next;
  private int firstPageCount;
  /**
   * Creation time of the newest post. This is the value markReadIfVisible stores as the read
   * watermark.
   */
  private long latestCreated;
  /**
   * Kept newest first: index 0 is the newest post, and renderHistory walks it backwards.
   */
  private final ArrayList<JSONObject> history = new ArrayList<>();

  /** Creates the composer, shown only when the server allows publishing. */
  private void buildComposer(LinearLayout root) {
    composer = new LinearLayout(this);
    composer.setOrientation(LinearLayout.VERTICAL);
    composer.setVisibility(View.GONE);
    publishStatus = label("", 13, ink);
    publishStatus.setVisibility(View.GONE);
    composer.addView(publishStatus);
    // The removal list is built at click time, so each dialog index matches the current
    // attachments list; removing one also issues a new publication id.
    attachmentList = button("", () -> new AlertDialog.Builder(this)
        .setTitle("Вложения")
        .setItems(attachments.stream()
            .map(attachment -> "Убрать " + attachment.name())
            .toArray(String[]::new), (dialog, index) -> {
          attachments.remove(index);
          publication = UUID.randomUUID();
          updateComposer();
        })
        .setNegativeButton("Готово", null)
        .show());
    composer.addView(attachmentList);
    var row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    // Opens the system document picker with multiple selection allowed; request code 443 is
    // checked again in onActivityResult.
    attach = button("＋", () -> {
      var intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .setType("*/*")
          .addCategory(Intent.CATEGORY_OPENABLE)
          .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
      try {
        startActivityForResult(intent, 443);
      } catch (ActivityNotFoundException e) {
        showPublishStatus("Выбор файлов недоступен.");
      }
    });
    attach.setContentDescription("Добавить вложения");
    row.addView(attach);
    draft = new EditText(this);
    draft.setHint("Объявление для всех");
    draft.setTextColor(ink);
    draft.setMaxLines(4);
    // Caps the draft at 4000 characters.
    draft.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4000)});
    draft.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every text change, including setText("") after a publish or an account switch, issues a
        // new publication id and refreshes which controls are enabled.
        publication = UUID.randomUUID();
        updateComposer();
      }
      @Override public void afterTextChanged(Editable editable) {}
    });
    row.addView(draft, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // updateComposer below touches draft, attach, publish and attachmentList, so every one of them
    // must exist before it runs.
    publish = button("Отправить", this::publish);
    row.addView(publish);
    composer.addView(row);
    root.addView(composer);
    updateComposer();
  }

  private boolean preparing;
  private TextView publish;

  /** Enables only the affordances that can be acted on in the current state. */
  private void updateComposer() {
    composer.setVisibility(canPublish ? View.VISIBLE : View.GONE);
    // While files are being read or a publication is being sent, all composer input is locked.
    boolean idle = !publishing && !preparing;
    draft.setEnabled(idle);
    // Attaching stops at four files, the same limit that onActivityResult enforces.
    attach.setEnabled(idle && attachments.size() < 4);
    // Sending needs non-blank text or at least one file. For example, "   " with no attachments
    // leaves the button disabled.
    publish.setEnabled(idle && (!draft.getText().toString().trim().isEmpty()
        || !attachments.isEmpty()));
    attachmentList.setEnabled(idle);
    attachmentList.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);
    attachmentList.setText("Вложения · " + attachments.size());
  }

  private void showPublishStatus(String text) {
    publishStatus.setText(text);
    // An empty message hides the status line instead of leaving a blank row.
    publishStatus.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Ignores other request codes, a cancelled picker, and results that arrive after the server
    // withdrew publishing rights.
    if (request != 443 || result != RESULT_OK || data == null || !canPublish) return;
    var picked = new ArrayList<Uri>();
    // A multiple selection arrives as ClipData; a single pick may arrive only through getData.
    if (data.getClipData() != null) {
      for (int i = 0; i < data.getClipData().getItemCount(); i++)
        picked.add(data.getClipData().getItemAt(i).getUri());
    } else if (data.getData() != null) picked.add(data.getData());
    if (picked.isEmpty()) return;
    // The whole selection is rejected if it would exceed four files. For example, 3 attached plus
    // 2 picked is 5, so nothing is added.
    if (picked.size() + attachments.size() > 4) {
      showPublishStatus("Можно добавить до четырёх файлов.");
      return;
    }
    preparing = true;
    updateComposer();
    showPublishStatus("");
    // Computed on the UI thread from the files already attached. For example, 4 MiB already
    // attached leaves about 6 MiB shared by all newly picked files.
    int budget = MAX_FILES_BYTES - attachments.stream().mapToInt(item -> item.data.length).sum();
    requests.execute(() -> {
      int remaining = budget;
      var prepared = new ArrayList<Attachment>();
      try {
        for (var source : picked) {
          String name = null;
          // The display name comes from the content provider; if it is missing, the whole batch
          // fails.
          try (var cursor = getContentResolver()
              .query(source, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
          }
          if (name == null) throw new IOException("name");
          // Slashes, backslashes, quotes and control characters become underscores before the
          // length and extension checks are applied.
          name = name.trim().replace('/', '_').replace('\\', '_').replace('"', '_')
              .replaceAll("[\\p{Cntrl}]", "_");
          // The extension check is case-insensitive, so "Report.PDF" passes while "data.tar.gz"
          // fails; names longer than 160 characters are refused.
          if (name.length() > 160
              || !name.toLowerCase(Locale.ROOT).matches(".+\\.(" + FILE_EXTENSIONS + ")"))
            throw new IOException("format");
          var bytes = new ByteArrayOutputStream();
          try (var input = getContentResolver().openInputStream(source)) {
            if (input == null) throw new IOException("file");
            var buffer = new byte[32768];
            // Bytes are counted as they arrive, so an oversized file stops the read without
            // knowing its size in advance. remaining is shared across every file in the batch.
            for (int read; (read = input.read(buffer)) != -1;) {
              if (read > remaining) throw new IOException("size");
              remaining -= read;
              bytes.write(buffer, 0, read);
            }
          }
          // A file with zero bytes fails the whole batch.
          if (bytes.size() == 0) throw new IOException("empty");
          prepared.add(new Attachment(name, bytes.toByteArray()));
        }
        // All or nothing: attachments are added only after every picked file was read; any
        // exception discards the entire batch.
        runOnUiThread(() -> {
          if (isDestroyed()) return;
          attachments.addAll(prepared);
          publication = UUID.randomUUID();
        });
      } catch (Exception e) {
        runOnUiThread(() -> {
          if (!isDestroyed()) showPublishStatus(
              "Выберите поддерживаемые файлы общим размером до 10 МБ.");
        });
      } finally {
        // runOnUiThread posts run in order, so this cleanup runs after the success or failure
        // post, and updateComposer then sees the newly added files.
        runOnUiThread(() -> {
          if (!isDestroyed()) {
            preparing = false;
            updateComposer();
          }
        });
      }
    });
  }

  /** Snapshots the draft and sends it only while the same session is still active. */
  private void publish() {
    // Guards against double taps and against sending while files are still being read.
    if (!canPublish || publishing || preparing) return;
    var text = draft.getText().toString().trim();
    // The id, account, text and file list are captured on the UI thread, so edits made during the
    // upload do not change what is sent.
    var id = publication.toString();
    var snapshot = owner;
    var files = new ArrayList<>(attachments);
    if (text.isEmpty() && files.isEmpty()) return;
    publishing = true;
    updateComposer();
    showPublishStatus("");
    requests.execute(() -> {
      try {
        var token = StageSession.load(this);
        // Aborts if the account differs from the one the page was loaded for, or if the token
        // changed between two reads.
        if (!Objects.equals(snapshot, StageSession.savedAccount(this))
            || !token.equals(StageSession.load(this))) throw new IOException("session");
        // Text-only posts go through StageSession.api as JSON. With files, a multipart form
        // carries id, text and one "files" part per attachment, each sent as octet-stream.
        if (files.isEmpty())
          StageSession.api(this, "/api/official-channel/publish",
              new JSONObject().put("id", id).put("text", text), token);
        else {
          var body = new MultipartBody.Builder().setType(MultipartBody.FORM)
              .addFormDataPart("id", id).addFormDataPart("text", text);
          for (var file : files)
            body.addFormDataPart("files", file.name,
                RequestBody.create(file.data, MediaType.get("application/octet-stream")));
          var request = channelRequest("/api/official-channel/publish", token)
              .post(body.build()).build();
          try (var response = MEDIA_CLIENT.newCall(request).execute()) {
            // A non-success status is raised as AuthFailure carrying the HTTP code, so the 403
            // handling below can detect it.
            if (!response.isSuccessful()) throw new StageSession.AuthFailure(response.code(), "publish");
            // A success status is not enough on its own: the JSON body must also contain ok set to
            // true.
            if (response.body() == null || !new JSONObject(response.body().string())
                .optBoolean("ok")) throw new IOException("response");
          }
        }
        // On success the draft is cleared, and the first page is reloaded with initialScroll set,
        // so the view jumps to the new post at the bottom.
        runOnUiThread(() -> {
          if (isDestroyed() || isFinishing()) return;
          attachments.clear();
          draft.setText("");
          publication = UUID.randomUUID();
          initialScroll = true;
          load(null);
        });
      } catch (Exception e) {
        runOnUiThread(() -> {
          if (isDestroyed()) return;
          // A 403 response turns off canPublish, and the finally block then hides the composer.
          // Any other failure leaves the draft and attachments in place.
          if (e instanceof StageSession.AuthFailure
              && ((StageSession.AuthFailure) e).status == 403) canPublish = false;
          showPublishStatus(
              "Не удалось опубликовать. Черновик сохранён на этом экране.");
        });
      } finally {
        runOnUiThread(() -> {
          if (!isDestroyed()) {
            publishing = false;
            updateComposer();
          }
        });
      }
    });
  }

  /** An already-read attachment selected for this publication. */
  private record Attachment(String name, byte[] data) {}

  /**
   * Builds a request against origin402 with a matching Origin header and the bearer token.
   */
  private Request.Builder channelRequest(String path, String token) {
    return new Request.Builder().url(StageSession.origin402() + path)
        .header("Origin", StageSession.origin402())
        .header("Authorization", "Bearer " + token);
  }

  /** Downloads only after the session of the shown page is checked again. */
  private void openAttachment(UUID postId, JSONObject metadata) {
    // position must fall within 0–3, matching the four-file limit, and the declared size within 1
    // byte to 10 MiB; anything else is ignored silently.
    int position = metadata.optInt("position", -1);
    int size = metadata.optInt("size");
    if (position < 0 || position > 3 || size <= 0 || size > MAX_FILES_BYTES) return;
    String name = metadata.optString("name", "Вложение");
    var snapshot = owner;
    requests.execute(() -> {
      try {
        var token = StageSession.load(this);
        if (!Objects.equals(snapshot, StageSession.savedAccount(this))
            || !token.equals(StageSession.load(this))) throw new IOException("session");
        var request = channelRequest("/api/official-channel/attachment/" + postId + "/" + position,
            token).build();
        // Each download gets a fresh random file name with a ".source" suffix.
        var target = MediaTransfer.file(this, UUID.randomUUID().toString(), ".source");
        try (var response = MEDIA_CLIENT.newCall(request).execute()) {
          if (!response.isSuccessful() || response.body() == null) throw new IOException("download");
          try (var input = response.body().byteStream();
               var output = new FileOutputStream(target)) {
            var buffer = new byte[32768];
            int copied = 0;
            // The copy stops as soon as the stream exceeds the declared size; a stream shorter
            // than declared is caught after the loop.
            for (int read; (read = input.read(buffer)) != -1;) {
              copied += read;
              if (copied > size) throw new IOException("size");
              output.write(buffer, 0, read);
            }
            // The token is checked once more after the transfer, so a session change during the
            // download discards the file.
            if (copied != size || !token.equals(StageSession.load(this)))
              throw new IOException("file");
          }
        } catch (Exception e) {
          // The partial file is deleted, and the rethrown error reaches the outer catch, which
          // shows a toast.
          target.delete();
          throw e;
        }
        // Takes the text after the last dot, lowercased, so "Plan.PDF" gives "pdf"; a name without
        // a dot uses the whole name.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        runOnUiThread(() -> {
          // On the UI thread the file is deleted instead of opened if the screen is closing or the
          // token changed in the meantime.
          if (isDestroyed() || isFinishing()) {
            target.delete();
            return;
          }
          try {
            if (!token.equals(StageSession.load(this))) {
              target.delete();
              return;
            }
            String type = mime == null ? "application/octet-stream" : mime;
            // The file is handed to a viewer through ConversationFiles.shareUri with a
            // read-permission grant.
            startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(ConversationFiles.shareUri(target, name, type), type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
          } catch (Exception e) {
            Toast.makeText(this, "Не удалось открыть вложение.", Toast.LENGTH_SHORT).show();
          }
        });
      } catch (Exception e) {
        runOnUiThread(() -> {
          if (!isDestroyed())
            Toast.makeText(this, "Не удалось загрузить вложение.", Toast.LENGTH_SHORT).show();
        });
      }
    });
  }

  /** Builds the channel widgets before any asynchronous fetch starts. */
  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Picks the ink and surface colours from the system night-mode flag.
    dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
    ink = dark ? 0xFFF3F5F6 : 0xFF17221F;
    surface = dark ? 0xFF20282C : 0xFFFFFFFF;
    accent = AppAppearance.accent(this);
    var root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(surface);
    // The root pads itself with SafeInsets so the content stays clear of system bars.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      var safe = SafeInsets.read(insets, true);
      view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
      return insets;
    });

    var top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setBackgroundColor(surface);
    var back = iconButton("back", "Назад", this::finish);
    back.setContentDescription("Назад");
    top.addView(back, new LinearLayout.LayoutParams(dp(52), dp(54)));
    var title = new LinearLayout(this);
    title.setGravity(Gravity.CENTER_VERTICAL);
    var avatar = label("И", 18, accent);
    avatar.setGravity(Gravity.CENTER);
    avatar.setBackground(shape(dark ? 0xFF203E36 : 0xFFD9EEE5, 20));
    var avatarSize = new LinearLayout.LayoutParams(dp(40), dp(40));
    avatarSize.rightMargin = dp(10);
    title.addView(avatar, avatarSize);
    var name = label("ИРИ", 18, ink);
    name.setTypeface(null, Typeface.BOLD);
    title.addView(name);
    var badge = label("  ✓", 17, VERIFIED);
    badge.setContentDescription("Официальный канал");
    title.addView(badge);
    // Both the title row and the ⓘ button open the info dialog.
    title.setOnClickListener(view -> showInfo());
    title.setContentDescription("ИРИ. Официальный канал. Информация");
    top.addView(title, new LinearLayout.LayoutParams(0, dp(54), 1));
    top.addView(button("ⓘ", this::showInfo));
    top.getChildAt(top.getChildCount() - 1).setContentDescription("О канале");
    root.addView(top);

    scroll = new ScrollView(this);
    ChatWallpaper.install(this, scroll);
    scroll.setFillViewport(true);
    // Reaching the bottom by scrolling can mark posts read.
    scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> markReadIfVisible());
    var content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(16), dp(16), dp(16), dp(24));
    scroll.addView(content);
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    // Loads older posts using the stored cursor; the button is hidden while next is null.
    more = button("Более ранние сообщения", () -> { if (next != null) load(next); });
    more.setVisibility(View.GONE);
    content.addView(more);
    // The status line doubles as a retry button, but load enables it only after a failure.
    status = button("", () -> load(null));
    content.addView(status);
    posts = new LinearLayout(this);
    posts.setOrientation(LinearLayout.VERTICAL);
    content.addView(posts);
    // The composer is added to the root below the scroll view, so it stays in place while posts
    // scroll.
    buildComposer(root);
    setContentView(root);
    root.requestApplyInsets();
  }

  /**
   * Set for the first render and after a publish, so the next changed page scrolls to the bottom
   * even when the user is not near it.
   */
  private boolean initialScroll = true;

  /** Resumes the wallpaper and the refresh loop. */
  @Override protected void onResume() {
    super.onResume();
    ChatWallpaper.resume(scroll);
    resumed = true;
    // Posting immediately starts a load, and the poll reschedules itself after that.
    refresh.post(poll);
  }

  /** Stops both rendering work and network polling when leaving the screen. */
  @Override protected void onPause() {
    ChatWallpaper.pause(scroll);
    resumed = false;
    // Removing the callback stops polling until the next resume.
    refresh.removeCallbacks(poll);
    super.onPause();
  }

  /** Marks posts read once the window regains focus. */
  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) markReadIfVisible();
  }

  @Override protected void onDestroy() {
    // Interrupts running work and drops queued work; pending UI callbacks check isDestroyed before
    // touching views.
    requests.shutdownNow();
    super.onDestroy();
  }

  private void showInfo() {
    // While the info dialog covers the posts, nothing is marked read; dismissing it rechecks.
    showingInfo = true;
    var dialog = new AlertDialog.Builder(this)
        .setTitle("Официальный канал ИРИ")
        .setMessage("Здесь ИРИ публикует новости, обновления и короткие инструкции. "
            + "Публиковать сообщения может только команда ИРИ.")
        .setNeutralButton("Настройки чата", (d, __) -> ChatWallpaper.settings(this))
        .setPositiveButton("Готово", null).create();
    dialog.setOnDismissListener(__ -> {
      showingInfo = false;
      markReadIfVisible();
    });
    dialog.show();
  }


  /** True when the view is scrolled to within 50dp of the end. */
  private boolean nearBottom() {
    // Remaining distance is content height minus viewport height minus scroll offset. For example,
    // 2000 − 800 − 1180 = 20 px, which is under 50 dp.
    return scroll.getChildAt(0).getHeight() - scroll.getHeight()
        - scroll.getScrollY() < dp(50);
  }

  /** Marks content read only when it is visibly at the end. */
  private void markReadIfVisible() {
    // The watermark is stored under the account key and only ever moves forward, and only while
    // the end of the list is actually visible.
    if (resumed && hasWindowFocus() && !showingInfo && !showingVideo && nearBottom()
        && owner != null && latestCreated != 0
        && getSharedPreferences("official-channel", MODE_PRIVATE).getLong(owner, 0) < latestCreated)
      getSharedPreferences("official-channel", MODE_PRIVATE).edit().putLong(owner, latestCreated).apply();
  }

  /** Starts one cursor request; supplying a cursor adds older posts without replacing the loaded ones. */
  private void load(String before) {
    // A second request while one is in flight, such as a poll during a "more" load, is dropped
    // rather than queued.
    if (loading) return;
    loading = true;
    more.setEnabled(false);
    // The loading text appears only when no posts are shown yet.
    if (posts.getChildCount() == 0) {
      status.setVisibility(View.VISIBLE);
      status.setEnabled(false);
      status.setText("Загружаем сообщения…");
    }
    requests.execute(() -> {
      try {
        // Despite its name, token holds the saved account. It is compared after the fetch so that
        // a response for a different account is discarded.
        String token = StageSession.savedAccount(this);
        JSONObject data = StageSession.api(this,
            "/api/official-channel" + (before == null ? "" : "?before=" + before), null);
        JSONArray page = data.getJSONArray("posts");
        String nextBefore = data.optString("nextBefore", "");
        if (!Objects.equals(token, StageSession.savedAccount(this))) throw new IllegalStateException();
        runOnUiThread(() -> {
          if (isDestroyed() || isFinishing()) return;
          // An identical first page, compared as JSON text, skips the history merge and the
          // re-render.
          boolean unchanged = page.toString().equals(firstPageKey);
          // Whether to stick to the bottom, along with the current height and offset, is captured
          // before any views change.
          boolean stick = initialScroll || nearBottom();
          int height = scroll.getChildAt(0).getHeight();
          int offset = scroll.getScrollY();
          if (before == null && !unchanged) {
            var older = new ArrayList<JSONObject>();
            var oldest = page.optJSONObject(page.length() - 1);
            // Older posts are kept only if history extends beyond the previous first page, and
            // only those created before the new page's oldest post. For example, 20 first-page
            // posts plus 15 older ones keeps the older 15 that predate the new page.
            if (history.size() > firstPageCount && oldest != null)
              for (var post : history)
                if (post.optLong("created") < oldest.optLong("created")) older.add(post);
            history.clear();
            appendPage(page);
            firstPageCount = history.size();
            history.addAll(older);
            // The cursor is replaced only when no older posts were kept; otherwise the existing
            // cursor still continues past them.
            if (older.isEmpty()) next = cleanCursor(nextBefore);
            firstPageKey = page.toString();
            var newest = page.optJSONObject(0);
            latestCreated = newest == null ? 0 : newest.optLong("created");
          } else if (before != null) {
            // For an older page, appendPage skips duplicate ids and the cursor advances.
            appendPage(page);
            next = cleanCursor(nextBefore);
          }
          // Switching accounts discards the draft and attachments of the previous account.
          if (!Objects.equals(owner, token)) {
            attachments.clear();
            draft.setText("");
            publication = UUID.randomUUID();
          }
          owner = token;
          canPublish = data.optBoolean("canPublish");
          updateComposer();
          if (!unchanged || before != null) renderHistory();
          more.setVisibility(next == null ? View.GONE : View.VISIBLE);
          more.setEnabled(true);
          loading = false;
          status.setText("Сообщений пока нет");
          status.setVisibility(history.isEmpty() ? View.VISIBLE : View.GONE);
          if (!unchanged || before != null) {
            initialScroll = false;
            // Runs after layout. For an older page, the growth in height is added to the old
            // offset to keep the same posts in view; for example, offset 100 with height 2000→3200
            // scrolls to 1300.
            scroll.post(() -> {
              if (before != null)
                scroll.scrollTo(0, offset + scroll.getChildAt(0).getHeight() - height);
              else if (stick) scroll.fullScroll(ScrollView.FOCUS_DOWN);
              markReadIfVisible();
            });
          }
        });
      } catch (Exception e) {
        runOnUiThread(() -> {
          if (isDestroyed() || isFinishing()) return;
          loading = false;
          more.setEnabled(true);
          status.setVisibility(View.VISIBLE);
          status.setEnabled(true);
          status.setText("Не удалось загрузить. Повторить");
        });
      }
    });
  }

  /** Accepts only a positive server ordinal as an opaque pagination key. */
  private String cleanCursor(String raw) {
    // Accepts 1–16 digits with no leading zero. "", "0" and "012" all become null, which hides the
    // "more" button.
    return raw.matches("[1-9][0-9]{0,15}") ? raw : null;
  }

  /** Adds posts from a page, skipping ids that are already in the history. */
  private void appendPage(JSONArray page) {
    // Deduplicates by id; optString returns "" for a missing id, so only the first post without an
    // id is kept.
    var seen = new HashSet<String>();
    for (var post : history) seen.add(post.optString("id"));
    for (int i = 0; i < page.length(); i++) {
      var post = page.optJSONObject(i);
      if (post != null && seen.add(post.optString("id"))) history.add(post);
    }
  }

  /** Displays the retained window oldest→newest, with a divider per day. */
  private void renderHistory() {
    // Rebuilds all cards from scratch, adding a divider whenever a post's formatted date differs
    // from the previous one.
    posts.removeAllViews();
    var day = DateFormat.getDateInstance(DateFormat.MEDIUM);
    String lastDay = "";
    for (int i = history.size() - 1; i >= 0; i--) {
      var post = history.get(i);
      String label = day.format(new Date(post.optLong("created")));
      if (!label.equals(lastDay)) {
        var divider = label(label, 12, ink);
        divider.setBackground(shape(surface, 12));
        divider.setPadding(dp(10), dp(4), dp(10), dp(4));
        var params = new LinearLayout.LayoutParams(-2, -2);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = dp(8);
        posts.addView(divider, params);
        lastDay = label;
      }
      addPost(post);
    }
  }

  /** Returns only this signed-in account's stored read watermark. */
  static long readThrough(Context context) {
    // Returns 0 when no account is saved or when reading fails.
    try {
      String token = StageSession.savedAccount(context);
      return token == null ? 0
          : context.getSharedPreferences("official-channel", MODE_PRIVATE).getLong(token, 0);
    } catch (Exception e) {
      return 0;
    }
  }

  /** Fetches the newest channel page and counts its unread posts. */
  static Summary fetchSummary(Context context) {
    try {
      String token = StageSession.savedAccount(context);
      if (token == null) return null;
      JSONObject data = StageSession.api(context, "/api/official-channel", null);
      if (!token.equals(StageSession.savedAccount(context))) return null;
      JSONArray page = data.getJSONArray("posts");
      JSONObject newest = page.optJSONObject(0);
      if (newest == null) return Summary.EMPTY;
      long read = readThrough(context);
      int unread = 0;
      for (int i = 0; i < page.length(); i++) {
        JSONObject post = page.optJSONObject(i);
        if (post != null && post.optLong("created") > read) unread++;
      }
      return new Summary(newest.optString("title", Summary.EMPTY.title),
          newest.optLong("created"), unread,
          unread == page.length() && !data.isNull("nextBefore"));
    } catch (Exception e) {
      return null;
    }
  }

  /** Immutable chat-list state; limited pages never claim an unknown unread total. */
  static final class Summary {
    static final Summary EMPTY =
        new Summary("Обновления и инструкции", 0, 0, false);

    final String title;
    final long created;
    final int unread;
    final boolean moreUnread;

    Summary(String title, long created, int unread, boolean moreUnread) {
      this.title = title;
      this.created = created;
      this.unread = unread;
      this.moreUnread = moreUnread;
    }

    /** Exposes a count or an explicit lower bound, never an invented exact total. */
    String unreadLabel() {
      return unread + (moreUnread ? "+" : "");
    }

    /** Produces the chat-list entry for the channel. */
    JSONObject listEntry() {
      var value = new JSONObject();
      try {
        value.put("id", "official-channel").put("time", created);
      } catch (JSONException ignored) {
      }
      return value;
    }

    @Override public boolean equals(Object value) {
      if (!(value instanceof Summary)) return false;
      Summary other = (Summary) value;
      return created == other.created && unread == other.unread
          && moreUnread == other.moreUnread && title.equals(other.title);
    }

    @Override public int hashCode() {
      return Objects.hash(title, created, unread, moreUnread);
    }

    @Override public String toString() {
      return title + ":" + created + ":" + unreadLabel();
    }
  }

  /** Renders one post card; posts without a valid id are skipped. */
  private void addPost(JSONObject item) {
    // An unparsable id returns before any view is added, so a bad post leaves no empty card
    // behind.
    UUID publishedId;
    try {
      publishedId = UUID.fromString(item.optString("id"));
    } catch (IllegalArgumentException e) {
      return;
    }
    var card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    var box = new GradientDrawable();
    box.setColor(surface);
    box.setCornerRadius(dp(18));
    card.setBackground(box);
    card.setPadding(dp(16), dp(14), dp(16), dp(14));
    // Cards are aligned to the start edge with a 42 dp right margin.
    var params = new LinearLayout.LayoutParams(-2, -2);
    params.gravity = Gravity.START;
    params.rightMargin = dp(42);
    params.bottomMargin = dp(10);
    posts.addView(card, params);
    boolean update = item.optString("kind").equals("update");

    var title = label(item.optString("title"), 16, ink);
    title.setTypeface(null, Typeface.BOLD);
    title.setPadding(0, 0, 0, dp(5));
    card.addView(title);
    var text = label(item.optString("text"), 15, ink);
    text.setTextIsSelectable(true);
    card.addView(text);
    // This local variable hides the attachments field. Each attachment object gets a button that
    // calls openAttachment with the post id and its metadata.
    var attachments = item.optJSONArray("attachments");
    if (attachments != null) for (int file = 0; file < attachments.length(); file++) {
      var metadata = attachments.optJSONObject(file);
      if (metadata != null)
        card.addView(button(metadata.optString("name", "Вложение"), () -> openAttachment(
            publishedId, metadata)));
    }
    if (item.optBoolean("video"))
      card.addView(button("▶  Смотреть ролик",
          () -> play(publishedId)));
    // Posts of kind "update" get a button that opens a fixed web page, with a toast when no
    // browser can handle it.
    if (update) card.addView(button("Обновить ИРИ", () -> {
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/#download")));
      } catch (ActivityNotFoundException e) {
        Toast.makeText(this, "Откройте app.example в браузере.", Toast.LENGTH_SHORT).show();
      }
    }));
    TextView time = label(DateFormat.getTimeInstance(DateFormat.SHORT)
        .format(new Date(item.optLong("created"))), 12, ink);
    time.setAlpha(0.68f);
    time.setGravity(Gravity.END);
    time.setPadding(0, dp(8), 0, 0);
    card.addView(time);
  }

  /** Streams one selected server object into the platform player only on explicit request. */
  private void play(UUID videoId) {
    // Streams the post's video from origin402 into a VideoView inside a dialog. showingVideo
    // blocks read marking until the dialog is dismissed, and a playback error closes the dialog
    // and consumes the error.
    var player = new Dialog(this);
    var stage = new FrameLayout(this);
    stage.setBackgroundColor(0xFF000000);
    var video = new VideoView(this);
    stage.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
    var controls = new MediaController(this);
    controls.setAnchorView(video);
    video.setMediaController(controls);
    video.setOnErrorListener((ignored, first, second) -> {
      player.dismiss();
      Toast.makeText(this, "Не удалось открыть ролик. Повторите попытку.",
          Toast.LENGTH_SHORT).show();
      return true;
    });
    player.setContentView(stage);
    showingVideo = true;
    player.setOnDismissListener(dialog -> {
      showingVideo = false;
      video.stopPlayback();
      markReadIfVisible();
    });
    player.show();
    // The height is the smaller of 440 dp and three quarters of the screen. For example, at
    // density 3 on a 1600 px screen, min(1320, 1200) = 1200 px.
    player.getWindow().setLayout(-1,
        Math.min(dp(440), getResources().getDisplayMetrics().heightPixels * 3 / 4));
    video.setVideoURI(Uri.parse(StageSession.origin402() + "/api/official-channel/video/" + videoId));
    video.start();
  }

  private GradientDrawable shape(int color, int radius) {
    var drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    return drawable;
  }

  private TextView iconButton(String name, String description, Runnable action) {
    var view = button("", action);
    var icon = new LineIcon(name, accent);
    icon.setBounds(0, 0, dp(24), dp(24));
    view.setCompoundDrawables(icon, null, null, null);
    view.setContentDescription(description);
    return view;
  }

  private int dp(int value) {
    // Rounds to the nearest pixel; for example, 50 dp at density 2.625 is 131.25, which becomes
    // 131 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private TextView label(String value, int size, int color) {
    var item = new TextView(this);
    item.setText(value);
    item.setTextSize(size);
    item.setTextColor(color);
    return item;
  }

  private TextView button(String value, Runnable action) {
    // Buttons are accent-coloured TextViews with a 48 dp minimum height, which gives them a
    // comfortable touch target.
    var item = label(value, 15, accent);
    item.setGravity(Gravity.CENTER);
    item.setMinHeight(dp(48));
    item.setPadding(dp(12), 0, dp(12), 0);
    item.setOnClickListener(view -> action.run());
    return item;
  }
}
