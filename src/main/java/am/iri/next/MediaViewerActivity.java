/*
 * Shows one attachment from the app's media directory: video and audio get players, images and PDF
 * pages get a zoomable canvas where the user draws pen or marker strokes and places stamp images,
 * and other types are handed to an external app. Strokes live per page in page-relative 0..1
 * coordinates, with per-page undo and redo stacks of full snapshots, and copyWithInk flattens them
 * into a new PNG or raster PDF. The export paths send that copy to a chat queue, the system share
 * sheet, a forward flow or back to a draft. The cabinet paths send stamp positions, an edited copy
 * or a signed copy to a server. Page rendering and cabinet uploads run in order on one worker
 * thread, PdfRenderer access is serialized by pdfLock, and the saving and loading flags block
 * buttons and touches while work is pending.
 */
package am.iri.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Set up entirely in onCreate from intent extras. The mime type picks which views exist, so most
 * fields stay null outside their own branch.
 */
public final class MediaViewerActivity extends Activity {
 // Request id for the stamp call; renewed whenever the payload changes.
 String stampRequest = UUID.randomUUID().toString(), stampPayload = "";
 // Flattened copy and the edit serial it was made from.
 File cabinetCopy;
 /**
  * copySerial starts at -1 so the first stableCabinetCopy call always flattens, even while
  * editSerial is still 0.
  */
 int editSerial, copySerial = -1;
 /**
  * An entry is either a freehand line (points) or a placed stamp (image at x,y with width as a
  * fraction of page width). Every coordinate is relative to the page, so the same entry can be
  * drawn at preview, raster or PDF-point scale.
  */
 static final class Stroke {
  ArrayList<PointF> points = new ArrayList<>();
  Bitmap image;
  float x, y, width;
  boolean marker;
  Stroke(boolean marker) { this.marker = marker; }
  /**
   * Points are deep-copied so undo snapshots are not changed by later drags. The image bitmap is
   * shared, not duplicated; those bitmaps are recycled through markBitmaps.
   */
  Stroke copy() {
   Stroke stroke = new Stroke(marker);
   stroke.image = image;
   stroke.x = x;
   stroke.y = y;
   stroke.width = width;
   for (PointF point : points) stroke.points.add(new PointF(point.x, point.y));
   return stroke;
  }
 }
 String mime, name, peer, group;
 File original;
 ParcelFileDescriptor descriptor;
 LinearLayout root, tools;
 FrameLayout stage;
 PdfRenderer pdf;
 Bitmap bitmap;
 VideoView video;
 MediaPlayer audio;
 BroadcastReceiver noisy;
 AudioFocusRequest audioFocus;
 ProgressBar spinner;
 Button audioPlay, pencil;
 SeekBar audioSeek;
 TextView audioTime;
 /**
  * readOnly removes the pencil and save buttons. stampOnly hides the pen and marker tools, blocks
  * new freehand strokes and routes saveCabinet to the stamp request.
  */
 boolean readOnly, stampOnly;
 JSONObject cabinet;
 boolean audioReady;
 /**
  * Incremented by each load and by onDestroy. A render whose captured generation no longer matches
  * is recycled instead of shown.
  */
 int loadVersion;
 TextView pageLabel;
 EditText comment;
 InkView ink;
 File current;
 SignalTransport forwardTransport;
 /**
  * page is the current PDF page index. For images it stays 0, which is also the key copyWithInk
  * paints from.
  */
 int page, foreground, background;
 boolean drawing, saving, draftMode, loading;
 // Signature bitmaps, recycled in releasePreview.
 final ArrayList<Bitmap> markBitmaps = new ArrayList<>();
 /**
  * Keyed by page index. A page may map to an empty list once strokes are undone or a touch created
  * the entry.
  */
 final HashMap<Integer, ArrayList<Stroke>> strokes = new HashMap<>();
 final Handler audioUI = new Handler(Looper.getMainLooper());
 /**
  * Holds the last opened PDF page width in points, and 595 otherwise. It converts a stamp's
  * millimetre width into a page fraction: 40 mm is 40*72/25.4 ≈ 113.4 pt, and 113.4/595 ≈ 0.19.
  */
 float pageWidthPoints = 595;
 /**
  * Guards pdf and descriptor, which are used by the render thread, the export thread and
  * saveCabinet on the UI thread.
  */
 final Object pdfLock = new Object();
 /**
  * A single thread, so a page render, a cabinet save and the final releasePreview run strictly in
  * submission order.
  */
 final ExecutorService rendering = Executors.newSingleThreadExecutor();
 /**
  * Per page, a stack of whole stroke lists. history pops from one map and pushes the current state
  * onto the other.
  */
 final HashMap<Integer, ArrayList<ArrayList<Stroke>>> undo = new HashMap<>();
 final HashMap<Integer, ArrayList<ArrayList<Stroke>>> redo = new HashMap<>();

 /**
  * Converts density-independent units to pixels, rounded. At density 2.75, dp(48) gives 132.
  */
 int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
 /**
  * Each button made here ignores clicks while saving or loading, and its text colour follows night
  * mode.
  */
 Button button(String label, Runnable action) { Button button = new Button(this);
  button.setText(label);
  button.setAllCaps(false);
  button.setTextSize(13);
  button.setPadding(dp(8), 0, dp(8), 0);
  button.setMinimumWidth(0);
  button.setMinWidth(0);
  button.setTextColor((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
   == Configuration.UI_MODE_NIGHT_YES ? 0xff50c9a8 : 0xff008069);
  button.setBackgroundColor(Color.TRANSPARENT);
  button.setOnClickListener(view -> { if (!saving && !loading) action.run(); });
  return button; }

 /**
  * The requested file name is resolved inside the sandbox, and the canonical result must sit
  * directly in it. Names like "../x" or "sub/x" resolve elsewhere and throw, which ends in the
  * toast and finish at the bottom.
  */
 @Override public void onCreate(Bundle state) { super.onCreate(state);
  try { File sandbox = MediaTransfer.root(this).getCanonicalFile();
  original = new File(sandbox, getIntent().getStringExtra("file")).getCanonicalFile();
  if (!sandbox.equals(original.getParentFile())) throw new java.io.IOException();
  current = original;
  // The cabinet extra is optional. When present, its flags set read-only or stamp-only mode, and
  // its fields are read later by the save paths.
  String cabinetJson = getIntent().getStringExtra("cabinet374");
  if (cabinetJson != null) { cabinet = new JSONObject(cabinetJson);
   stampOnly = cabinet.optBoolean("stampOnly");
   readOnly = cabinet.optBoolean("readOnly"); }
  draftMode = getIntent().getBooleanExtra("draftMode", false); mime = getIntent().getStringExtra("mime"); name = getIntent().getStringExtra("name");
  if (name == null) name = "Вложение";
  peer = getIntent().getStringExtra("peerId"); group = getIntent().getStringExtra("groupId");
  root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
  boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
   == Configuration.UI_MODE_NIGHT_YES; foreground = dark ? 0xffe9edef : 0xff111b21; background = dark ? 0xff111b21 : Color.WHITE; root.setBackgroundColor(background); setContentView(root);
  root.setOnApplyWindowInsetsListener((view,in)-> { Rect i = SafeInsets.read(in, true); view.setPadding(i.left, i.top, i.right, i.bottom); return in; }); root.requestApplyInsets();
  LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
  // The listener set by button() is replaced on the next line, so closing still works while saving
  // or loading.
  Button close = button("×", this::finish);
  close.setOnClickListener(view -> finish());
  close.setContentDescription("Закрыть");
  close.setTextSize(24);
  header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
  TextView title = new TextView(this); title.setText(name); title.setTextColor(foreground); title.setSingleLine(); title.setEllipsize(TextUtils.TruncateAt.END);
  header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
  // Forwarding is offered only outside draft mode. The other button shares, or in draft mode
  // returns the result to the caller.
  if (!draftMode) { Button resend = button("↪", () -> export(false, true));
   resend.setContentDescription("Переслать"); resend.setTextSize(24);
   header.addView(resend, new LinearLayout.LayoutParams(dp(48), dp(48))); }
  header.addView(button(draftMode ? "Готово" : "Поделиться", () -> export(draftMode))); root.addView(header);
  stage = new FrameLayout(this); stage.setBackgroundColor(background); root.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));
  spinner = new ProgressBar(this); FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER); stage.addView(spinner, loadingParams);
  spinner.setVisibility(View.GONE);
  // The video is added after the spinner, so the spinner is brought to the front further down
  // before it is shown.
  if (mime.startsWith("video/")) {
   video = new FillVideo(this); stage.setClipChildren(true); stage.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
   Button fillVideo = button("Вписать", () -> { FillVideo fillable = (FillVideo) video; fillable.fill = !fillable.fill; fillable.requestLayout(); });
   // This listener replaces the one from button() so the label can flip. fill starts true, so the
   // first tap switches to fit mode.
   fillVideo.setOnClickListener(view -> { FillVideo fillable = (FillVideo) video; fillable.fill =
    !fillable.fill; fillable.requestLayout(); fillVideo.setText(fillable.fill ? "Вписать" : "Заполнить"); });
   header.addView(fillVideo);
   // A downward swipe of more than 100 dp that drifts sideways less than 90 dp closes the viewer.
   // Any other touch returns false so the media controller still gets it.
   video.setOnTouchListener((view, event) -> { if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { gestureX =
    event.getX(); gestureY = event.getY(); } if (event.getActionMasked() == MotionEvent.ACTION_UP &&
    event.getY() - gestureY > dp(100) && Math.abs(event.getX() - gestureX) < dp(90)) { finish(); return true; }
    return false; });
   video.setVideoPath(original.getPath());
   MediaController controller = new MediaController(this); controller.setAnchorView(video); video.setMediaController(controller);
   // Sizes the view from the real video dimensions, and again on size changes, then runs the entry
   // animation and starts playback.
   video.setOnPreparedListener(player -> { ((FillVideo) video).size(player.getVideoWidth(), player.getVideoHeight());
     player.setOnVideoSizeChangedListener((changed, width, height) -> ((FillVideo) video).size(width, height));
     spinner.setVisibility(View.GONE); enter(); video.start(); }); spinner.bringToFront(); spinner.setVisibility(View.VISIBLE); video.setOnErrorListener((viewer, what, extra) -> { spinner.setVisibility(View.GONE); Toast.makeText(this, "Не удалось воспроизвести видео", Toast.LENGTH_LONG).show(); return true; });
  } else if (mime.startsWith("audio/")) { LinearLayout player = new LinearLayout(this); player.setOrientation(LinearLayout.VERTICAL);
   // Play is ignored until the player is prepared, and it starts only if audio focus is granted.
   player.setGravity(Gravity.CENTER); audioPlay = button("▶", () -> { if (!audioReady) return;
    if (audio.isPlaying()) { audio.pause(); audioPlay.setText("▶"); }
    else { if (((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(audioFocus)
      != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return; audio.start(); audioPlay.setText("Ⅱ"); } });
   player.addView(audioPlay); audioSeek = new SeekBar(this); player.addView(audioSeek, new LinearLayout.LayoutParams(-1, dp(48)));
   audioTime = new TextView(this); audioTime.setTextColor(foreground); player.addView(audioTime); stage.addView(player, new FrameLayout.LayoutParams(-1, -1));
   audio = new MediaPlayer(); AudioAttributes attributes = new AudioAttributes.Builder().setUsage(
    AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
   audio.setAudioAttributes(attributes);
   // A negative focus change is a loss, so playback pauses and the button returns to the play
   // label.
   audioFocus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attributes)
    .setOnAudioFocusChangeListener(change -> { if (change < 0 && audio != null && audioReady) {
     audio.pause(); audioPlay.setText("▶"); } }, audioUI).build();
   audio.setDataSource(original.getPath());
   audio.setOnPreparedListener(prepared -> { audioReady = true; audioSeek.setMax(prepared.getDuration());
    audioTime.setText(VoicePlayback.time(prepared.getDuration())); });
   audio.setOnCompletionListener(finished -> audioPlay.setText("▶"));
   audio.setOnErrorListener((playback, what, extra) -> { audioReady = false; Toast.makeText(this, "Не удалось воспроизвести запись", Toast.LENGTH_SHORT).show(); return true; });
   // Pauses when the system reports audio becoming noisy, such as when headphones are
   // disconnected.
   noisy = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) {
    if (audio != null && audioReady) { audio.pause(); audioPlay.setText("▶"); } } };
   // From API 33 a runtime receiver must state whether it is exported. This one is not.
   if (Build.VERSION.SDK_INT >= 33) registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), RECEIVER_NOT_EXPORTED);
   else registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
   // Seeks only on user drags, so the progress updates from the ticker below do not loop back into
   // seekTo.
   audio.prepareAsync(); audioSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    @Override public void onProgressChanged(SeekBar view, int value, boolean user) { if (user && audioReady) audio.seekTo(value); }
    @Override public void onStartTrackingTouch(SeekBar view) { } @Override public void onStopTrackingTouch(SeekBar
    view) { } }); audioUI.post(new Runnable() { @Override public void run() { if (isDestroyed()) return;
    if (audioReady && audio != null) { audioSeek.setProgress(audio.getCurrentPosition()); audioTime.setText(
     VoicePlayback.time(audio.getCurrentPosition()) + " / " + VoicePlayback.time(audio.getDuration())); }
    audioUI.postDelayed(this, 300); } });
  } else if (mime.startsWith("image/") || mime.equals("application/pdf")) {
   ink = new InkView(); stage.addView(ink, new FrameLayout.LayoutParams(-1, -1));
   // Page navigation appears only for PDFs. The label is filled in once the first page renders.
   if (mime.equals("application/pdf")) { LinearLayout pages = new LinearLayout(this); pages.setGravity(Gravity.CENTER);
    pages.addView(button("‹", () -> turn(-1))); pageLabel = new TextView(this); pageLabel.setTextColor(foreground); pages.addView(pageLabel); pages.addView(button("›", () -> turn(1))); root.addView(pages); }
   // Drawing tools, shown only while drawing.
   tools = new LinearLayout(this); tools.setGravity(Gravity.CENTER);
   if (!stampOnly) tools.addView(button("Маркер", () -> { drawing = true; ink.marker = true; updateDrawing(); }));
   if (!stampOnly) tools.addView(button("Перо", () -> { drawing = true; ink.marker = false; updateDrawing(); }));
   // Undo and redo act on the current page only.
   tools.addView(button("↶", () -> history(false)));
   tools.addView(button("↷", () -> history(true)));
   // Request code 334 is the one onActivityResult accepts.
   Button stamp = button("+ Подпись / печать", () -> startActivityForResult(new Intent(this, SavedMarksActivity334.class), 334)); stamp.setContentDescription("Добавить печать или подпись");
   tools.addView(stamp); tools.setVisibility(View.GONE); root.addView(tools); load();
  } else { LinearLayout generic = new LinearLayout(this); generic.setOrientation(LinearLayout.VERTICAL); generic.setGravity(Gravity.CENTER);
   TextView label = new TextView(this); label.setText(name); label.setTextColor(foreground); generic.addView(label); generic.addView(button("Открыть документ", this::external));
   stage.addView(generic, new FrameLayout.LayoutParams(-1, -1)); }
  // The composer row holds the comment field and send button only for a chat target outside draft
  // mode, plus the pencil when markup is allowed.
  if (ink != null || draftMode || peer != null || group != null) { LinearLayout composer = new LinearLayout(this);
   composer.setGravity(Gravity.CENTER_VERTICAL); comment = new EditText(this); comment.setHint("Добавьте сообщение…");
   comment.setTextColor(foreground); comment.setMaxLines(4); if (!draftMode && (peer != null || group != null)) composer.addView(comment, new LinearLayout.LayoutParams(0, -2, 1)); if (ink != null && !readOnly) {
    pencil = button("✎", () -> { drawing = !drawing; updateDrawing(); });
    pencil.setContentDescription("Карандаш");
    composer.addView(pencil, new LinearLayout.LayoutParams(dp(48), dp(48))); }
   if (!draftMode && (peer != null || group != null)) composer.addView(button("Отправить", () -> export(true)));
   // Cabinet saving is offered only for PDFs that are not read-only. The signedCopy375 flag picks
   // the label here and the save path in saveCabinet.
   if (cabinet != null && !readOnly && mime.equals("application/pdf")) {
    boolean signedCopy = cabinet.optBoolean("signedCopy375");
    composer.addView(button(signedCopy ? "Сохранить подписанную копию" : "Сохранить",
     this::saveCabinet));
   }
   root.addView(composer); }
  } catch (Exception exception) {
   Toast.makeText(this, "Не удалось открыть файл", Toast.LENGTH_LONG).show(); finish(); } }

 // Syncs the pencil button and the tool row with drawing mode.
 void updateDrawing() { if (pencil != null) { pencil.setBackgroundColor(drawing
  ? 0x33008069: Color.TRANSPARENT); pencil.setSelected(drawing); }
  if (tools != null) tools.setVisibility(drawing ? View.VISIBLE: View.GONE);
  if (ink != null) ink.invalidate(); }

 /**
  * Opens the current file in another app through a content URI with read permission. If no app can
  * handle it, a toast is shown.
  */
 void external() { try { startActivity(new Intent(Intent.ACTION_VIEW)
   .setDataAndType(ConversationFiles.shareUri(current, name, mime), mime)
   .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); } catch (Exception ex) { Toast.makeText(this,
   "Для этого формата нужно совместимое приложение", Toast.LENGTH_LONG).show(); } }

 /**
  * Clamps to the page range. At page 0 with delta -1 the target is still 0, so nothing reloads.
  */
 void turn(int delta) { if (pdf == null || saving) return; int target = Math.max(0, Math.min(pdf.getPageCount() - 1, page + delta));
  if (target != page) { page = target; load(); } }

 /**
  * Renders off the UI thread. loading blocks buttons and touches until the result or a failure
  * comes back.
  */
 void load() {
  loading = true;
  // The generation and page number are captured now, so a later turn or onDestroy makes this
  // result stale instead of changing what is rendered.
  int generation = ++loadVersion, pageNumber = page; spinner.bringToFront();
  spinner.setVisibility(View.VISIBLE);
  // The renderer is opened lazily on the first PDF load and kept until releasePreview.
  rendering.execute(() -> { Bitmap next = null; try { synchronized (pdfLock) { if (mime.equals("application/pdf")) {
    if (pdf == null) { descriptor = ParcelFileDescriptor.open(original,
     ParcelFileDescriptor.MODE_READ_ONLY); pdf = new PdfRenderer(descriptor); }
    // A PDF page is scaled by at most 3x with its long side capped at 3072 px: A4 at 595x842 gives
    // min(3, 3072/842≈3.65) = 3, so 1785x2526. An image over 4096 px is subsampled: a 5000 px side
    // gives (5000+4095)/4096 = 2, so half size. The software allocator keeps the result an
    // ordinary bitmap.
    try (PdfRenderer.Page source = pdf.openPage(pageNumber)) { pageWidthPoints = source.getWidth(); float scale = Math.min(3f, 3072f / Math.max(source.getWidth(), source.getHeight())); next = Bitmap.createBitmap(Math.max(1, (int) (source.getWidth() * scale)), Math.max(1, (int) (source.getHeight() * scale)), Bitmap.Config.ARGB_8888); next.eraseColor(Color.WHITE); source.render(next, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); } } else { ImageDecoder.Source source = ImageDecoder.createSource(original); next = ImageDecoder.decodeBitmap(source, (decoder, info, nativeSource) -> { int size = Math.max(1, (Math.max(info.getSize().getWidth(), info.getSize().getHeight()) + 4095) / 4096); decoder.setTargetSampleSize(size); decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE); }); } }
    Bitmap decoded = next;
    // Stale or post-destroy results are recycled. Otherwise the old bitmap is recycled only after
    // the swap, and zoom and pan reset for the new page.
    runOnUiThread(() -> { if (isDestroyed() || generation != loadVersion) { decoded.recycle(); return; } Bitmap stale = bitmap;
     bitmap = decoded; ink.zoom = 1f; ink.dx = 0f; ink.dy = 0f; ink.invalidate();
     if (stale != null) stale.recycle(); if (pdf != null) pageLabel.setText((pageNumber + 1) + " / " + pdf.getPageCount()); loading = false;
     spinner.setVisibility(View.GONE);
     enter(); }); }
   catch (Exception ex) { if (next != null) next.recycle(); runOnUiThread(() -> { if (!isDestroyed()) { loading = false; spinner.setVisibility(View.GONE); Toast.makeText(this, "Не удалось открыть страницу", Toast.LENGTH_SHORT).show(); } }); } }); }

 /**
  * Deep copies the current page's strokes. A missing page yields an empty list.
  */
 ArrayList<Stroke> snapshot() { ArrayList<Stroke> copy = new ArrayList<>();
  for (Stroke stroke : strokes.getOrDefault(page, new ArrayList<>())) copy.add(stroke.copy());
  return copy; }
 /**
  * Called before every change to strokes. It bumps editSerial so the cached cabinet copy is
  * rebuilt, saves the prior state, and clears this page's redo stack.
  */
 void checkpoint() { editSerial++;
  undo.computeIfAbsent(page, key -> new ArrayList<>()).add(snapshot()); redo.remove(page); }
 /**
  * Undo pops the last undo snapshot, pushes the current state onto redo and installs the popped
  * list; redo does the mirror. With nothing on the stack it returns before touching editSerial.
  */
 void history(boolean forward) { HashMap<Integer, ArrayList<ArrayList<Stroke>>> from =
  forward ? redo : undo; HashMap<Integer, ArrayList<ArrayList<Stroke>>> to =
  forward ? undo : redo; ArrayList<ArrayList<Stroke>> stack = from.get(page); if (stack == null || stack.isEmpty()) return;
  editSerial++;
  to.computeIfAbsent(page, key -> new ArrayList<>()).add(snapshot()); strokes.put(page, stack.remove(stack.size() - 1));
  ink.invalidate(); }

 /**
  * Accepts only a successful result from the mark picker. Any read, decode or JSON failure lands
  * in the toast.
  */
 @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data);
  if (request != 334 || result != RESULT_OK || data == null) return;
  try (SignalTransport staged = new SignalTransport(this, true)) { JSONObject stamp = staged.read(data.getStringExtra("mark"));
   byte[] png = Base64.decode(stamp.getString("data"), Base64.NO_WRAP); Bitmap mark = BitmapFactory.decodeByteArray(png, 0, png.length);
   if (mark == null) throw new java.io.IOException();
   // The checkpoint comes before the add, so one undo removes the stamp.
   checkpoint(); Stroke stroke = new Stroke(false);
   // The stamp starts at 30% across and 40% down. Its width comes from widthMM, default 40, capped
   // at 0.45 of the page in stamp-only mode and 0.8 otherwise. It is tracked in markBitmaps and
   // drawing mode is switched on so it can be dragged at once.
   stroke.image = mark; stroke.x = 0.3f; stroke.y = 0.4f; stroke.width = Math.min(
    stampOnly ? 0.45f : 0.8f, (float) (stamp.optDouble("widthMM", 40)
    * 72d / 25.4d / pageWidthPoints)); strokes
    .computeIfAbsent(page, key -> new ArrayList<>()).add(stroke); markBitmaps.add(mark); drawing = true; updateDrawing(); }
  catch (Exception error) { Toast.makeText(this, "Не удалось прочитать подпись", Toast.LENGTH_LONG).show(); } }

 /**
  * True when any page has at least one stroke. Undoing everything away gives false again.
  */
 boolean modified() { for (ArrayList<Stroke> page : strokes.values()) if (!page.isEmpty()) return true;
  return false; }
 /**
  * Scales page-relative coordinates to the given width and height. A stamp's height follows its
  * image aspect: width 0.2 on a 1000-unit page is 200, and a 400x100 image makes it 50 high.
  */
 void paint(Canvas canvas, int pageIndex, int width, int height) {
  ArrayList<Stroke> drawn = strokes.get(pageIndex); if (drawn == null) return;
  for (Stroke stroke : drawn) {
   if (stroke.image != null) { float drawnWidth = stroke.width * width, drawnHeight =
    drawnWidth * stroke.image.getHeight() / stroke.image.getWidth(); canvas.drawBitmap(stroke.image, null,
     new RectF(stroke.x * width, stroke.y * height, stroke.x * width + drawnWidth, stroke.y * height + drawnHeight),
     new Paint(Paint.FILTER_BITMAP_FLAG)); continue; }
   // The marker is translucent yellow at 2.6% of page width and the pen is red at 0.4%, so a
   // 1000-unit page gives 26 and 4.
   Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setColor(stroke.marker ? 0x70FFDC00 : 0xffe83b40);
   paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(
    Paint.Join.ROUND); paint.setStrokeWidth(width * (stroke.marker ? 0.026f : 0.004f));
   // A stroke with a single point is drawn as a dot, which the round cap makes circular.
   if (stroke.points.size() == 1) { PointF point = stroke.points.get(0); canvas.drawPoint(point.x * width, point.y * height, paint); continue; }
   Path path = new Path(); for (int index = 0; index < stroke.points.size(); index++) { PointF point = stroke.points.get(index);
    float x = point.x * width, y = point.y * height; if (index == 0) path.moveTo(x, y); else path.lineTo(x, y); }
   canvas.drawPath(path, paint); }
 }

 /**
  * Returns the original file when there are no strokes. Otherwise it writes a new file each call:
  * an image becomes a PNG at the preview bitmap's resolution, and a PDF becomes a new document
  * whose pages are rasters plus ink.
  */
 File copyWithInk() throws Exception { if (!modified()) return original;
  File output = MediaTransfer.file(this, UUID.randomUUID().toString(), mime.equals("application/pdf") ? ".view.pdf" : ".view.png");
  // No renderer means an image, whose strokes are all under page 0. The preview bitmap is copied
  // so it stays unmarked.
  if (pdf == null) { Bitmap source = bitmap.copy(Bitmap.Config.ARGB_8888, true); paint(new Canvas(source), 0, source.getWidth(), source.getHeight());
   try (FileOutputStream stream = new FileOutputStream(output)) { source.compress(Bitmap.CompressFormat.PNG, 100, stream); } source.recycle(); return output; }
  PdfDocument document = new PdfDocument();
  try { for (int index = 0; index < pdf.getPageCount(); index++) { try (PdfRenderer.Page source = pdf.openPage(index)) {
   PdfDocument.Page target = document.startPage(new PdfDocument.PageInfo.Builder(source.getWidth(), source.getHeight(), index + 1).create());
   // Rasterizes at up to 2x with the long side capped at 4096 px: 595x842 gives 2x, so 1190x1684.
   float scale = Math.min(2f, 4096f / Math.max(source.getWidth(), source.getHeight())); Bitmap raster = Bitmap.createBitmap(Math.max(1, (int) (source.getWidth() * scale)), Math.max(1, (int) (source.getHeight() * scale)), Bitmap.Config.ARGB_8888);
   raster.eraseColor(Color.WHITE); source.render(raster, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
   // The raster is scaled back into the page's point size, and ink is painted in those point units
   // so the relative coordinates line up.
   target.getCanvas().drawBitmap(raster, null, new Rect(0, 0, source.getWidth(), source.getHeight()), null); paint(target.getCanvas(), index, source.getWidth(), source.getHeight());
   raster.recycle(); document.finishPage(target); } }
   try (FileOutputStream stream = new FileOutputStream(output)) { document.writeTo(stream); } }
  finally { document.close(); } return output; }

 void export(boolean share) { export(share, false);
 }

 /**
  * Reads the comment on the UI thread, then flattens under pdfLock on a new thread. A finally step
  * on the UI thread clears saving and releases the preview if the activity was destroyed
  * meanwhile, since onDestroy skips the release while saving.
  */
 void export(boolean share, boolean repeat) {
  if (saving) return; saving = true; String note = comment == null ? "" : comment.getText().toString();
  new Thread(() -> { try { File source; synchronized (pdfLock) { source = copyWithInk(); } File file = source;
   // Only marked-up images go through photo preparation. Its output may be a JPEG, which the file
   // extension then reveals for the mime and name below.
   if (!file.equals(original) && mime.startsWith("image/")) file = NativePhotoPreparation.prepare(
    file, "image/png", false, () -> !Thread.currentThread().isInterrupted()).file;
   String outputMime = file.equals(original) ? mime : mime.equals("application/pdf") ? "application/pdf" :
    (file.getName().endsWith(".jpg") ? "image/jpeg" : "image/png");
   final String outputName = file.equals(original) ? name : mime.equals("application/pdf") ? "Разметка.pdf" :
    (outputMime.equals("image/jpeg") ? "Разметка.jpg" : "Разметка.png");
   JSONObject draft = new JSONObject().put("localFile", file.getName()).put("mime", outputMime).put("name", outputName);
   // Forwarding stages the draft with the note and opens the forward flow on the UI thread, unless
   // the activity is already closing.
   if (repeat) { JSONObject staged = new JSONObject().put("attachmentDraft", draft).put("text", note);
    if (forwardTransport == null) forwardTransport = new SignalTransport(this, true);
    Runnable finish = () -> { if (!isFinishing() && !isDestroyed())
     ConversationFiles.forward(this, forwardTransport, List.of(staged), () -> { }); };
    runOnUiThread(finish); }
   else if (!draftMode) { Runnable finish; if (share) { try (SignalTransport staged = new SignalTransport(this, true)) {
    JSONObject attachment = ConversationFiles.copy(this, draft);
    attachment.put("thumbnail", MediaTransfer.thumbnail(file, outputMime)); JSONObject target = new JSONObject();
    target.put("id", group == null ? peer : group).put("group", group != null);
    if (group != null) GroupChat.queueRich(staged, group, note, new JSONObject(), attachment);
    else MediaTransfer.enqueue(this, staged, attachment, peer, note); }
    finish = () -> { Toast.makeText(this, "Добавлено в очередь отправки", Toast.LENGTH_SHORT).show();
     finish(); }; } else finish = () -> { try { ConversationFiles.share(this, java.util.List.of(new JSONObject().put("attachmentDraft", draft))); } catch (Exception ignored) { } };
    // In draft mode the prepared attachment JSON and the caller's draftID are returned as the
    // result.
    runOnUiThread(finish); } else { JSONObject completed = ConversationFiles.copy(this, draft).put("prepared", true);
    completed.put("thumbnail", MediaTransfer.thumbnail(file, outputMime));
    Runnable finish = () -> { setResult(RESULT_OK, new Intent().putExtra("draftID",
     getIntent().getStringExtra("draftID")).putExtra("attachment", completed.toString()));
     finish(); };
    runOnUiThread(finish); } }
   catch (Exception error) { runOnUiThread(() -> Toast.makeText(this, "Не удалось сохранить копию. Повторите.", Toast.LENGTH_LONG).show()); }
   finally { runOnUiThread(() -> { saving = false; if (isDestroyed()) releasePreview(); }); } }).start(); }

 // Reuses the flattened copy until a new edit changes the serial.
 File stableCabinetCopy() throws Exception {
  // Reflattens only when an edit changed editSerial or the cached file is gone. Two saves with no
  // edit in between reuse one file, so a retry uploads the same content.
  if (cabinetCopy == null || copySerial != editSerial || !cabinetCopy.isFile()) {
   cabinetCopy = copyWithInk(); copySerial = editSerial; } return cabinetCopy; }

 /**
  * The request id changes only when the file hash differs from the last one, so a retried upload
  * of the same content keeps its id. A 409 failure gets its own message telling the user to reopen
  * the current version. stampPayload holds a hash here but a JSON payload in stamp-only mode.
  */
 void saveEditedCabinet() { saving = true; spinner.bringToFront(); spinner.setVisibility(View.VISIBLE);
  rendering.execute(() -> { try { File file; synchronized (pdfLock) { file = stableCabinetCopy(); }
   CabinetDocuments upload = new CabinetDocuments(this);
   String hash = CabinetDocuments.hash(file); if (!hash.equals(stampPayload)) {
    stampPayload = hash; stampRequest = UUID.randomUUID().toString(); }
   JSONObject uploaded = CabinetDocuments.object("localFile", file.getName(), "mime",
    "application/pdf", "name", name.endsWith(".pdf") ? name : name + ".pdf");
   // Stages the upload under the cabinet profile, then commits it against the target object taken
   // from the cabinet extra.
   String staged = upload.upload(uploaded, cabinet.getString("profile"), "",
    "document", "", false, new JSONObject(), stampRequest, progress -> {}, true);
   // Copied through a string so adding "staged" leaves cabinet unchanged.
   JSONObject commit = new JSONObject(cabinet.getJSONObject("target").toString()).put("staged", staged);
   upload.api("/commit-edit", commit);
   runOnUiThread(() -> { Toast.makeText(this, "Изменения сохранены в кабинете", Toast.LENGTH_LONG).show();
    setResult(RESULT_OK); finish(); });
  } catch (Exception error) { runOnUiThread(() -> { if (!isDestroyed()) new AlertDialog.Builder(this)
   .setTitle("Не удалось сохранить").setMessage(error instanceof StageSession.AuthFailure &&
    ((StageSession.AuthFailure) error).status == 409 ?
    "Документ изменился. Откройте актуальную версию перед редактированием." :
    "Проверьте соединение и повторите. Изменения остаются на экране.")
   .setPositiveButton("Понятно", null).show(); }); }
  finally { runOnUiThread(() -> { saving = false; spinner.setVisibility(View.GONE);
   if (isDestroyed()) releasePreview(); }); } }); }

 // Uploads the signed copy and attaches it to the set's slot.
 void saveSignedCopy() { saving = true; spinner.bringToFront(); spinner.setVisibility(View.VISIBLE);
  // Same flatten, hash and request-id steps as saveEditedCabinet, but the upload is filed under
  // the cabinet set and attached to its slot as a signed copy.
  rendering.execute(() -> { try { File file; synchronized (pdfLock) { file = stableCabinetCopy(); }
   CabinetDocuments upload = new CabinetDocuments(this);
   String hash = CabinetDocuments.hash(file); if (!hash.equals(stampPayload)) {
    stampPayload = hash; stampRequest = UUID.randomUUID().toString(); }
   JSONObject uploaded = CabinetDocuments.object("localFile", file.getName(), "mime",
    "application/pdf", "name", name.endsWith(".pdf") ? name : name + ".pdf");
   String staged = upload.upload(uploaded, cabinet.getString("profile"),
    cabinet.getString("set"), "document", "", false,
    CabinetDocuments.object("title", "Подписанная копия согласия"), stampRequest,
    progress -> {});
   upload.api("/attach-copy", CabinetDocuments.object("file", staged, "kind", "signed",
    "set", cabinet.getString("set"), "slot", cabinet.getString("slot")));
   runOnUiThread(() -> { Toast.makeText(this,
    "Подписанная копия сохранена. Оригинал сохранён отдельно.", Toast.LENGTH_LONG).show();
    setResult(RESULT_OK); finish(); });
  } catch (Exception ignored) { runOnUiThread(() -> { if (!isDestroyed()) new AlertDialog.Builder(this)
   .setTitle("Не удалось сохранить копию").setMessage("Проверьте соединение и доступ к договору. " +
    "Подпись остаётся на экране; повторное сохранение продолжит загрузку.")
   .setPositiveButton("Понятно", null).show(); }); }
  finally { runOnUiThread(() -> { saving = false; spinner.setVisibility(View.GONE);
   if (isDestroyed()) releasePreview(); }); } }); }

 /**
  * Does nothing while busy, without cabinet data, or with no strokes. The signed-copy flag wins
  * first, then any mode other than stamp-only uploads a flattened edited copy.
  */
 void saveCabinet() {
  if (saving || loading || cabinet == null || !modified()) return;
  if (cabinet.optBoolean("signedCopy375")) { saveSignedCopy(); return; }
  if (!stampOnly) { saveEditedCabinet(); return; }
  // Stamp-only mode sends each placed image with its position instead of a flattened file;
  // freehand strokes are skipped. Every limit below throws an IOException, and the outer catch
  // turns it into the size and position toast.
  try { JSONArray marks = new JSONArray(); synchronized (pdfLock) {
    for (Map.Entry<Integer, ArrayList<Stroke>> entry : strokes.entrySet()) {
     try (PdfRenderer.Page source = pdf.openPage(entry.getKey())) { for (Stroke stroke : entry.getValue()) {
      if (stroke.image == null) continue;
      // Converts the stamp's height from page widths to page heights. On a 595x842 page the aspect
      // is 0.707, so width 0.3 with a 400x200 image gives 0.3*0.707*0.5 ≈ 0.106.
      float aspect = source.getWidth() / (float)source.getHeight();
      float height = stroke.width * aspect * stroke.image.getHeight() / stroke.image.getWidth();
      // Each mark may cover at most half the page in either direction and must end inside the
      // page, with 0.001 tolerance for rounding.
      if (stroke.width > 0.5f || height > 0.5f || stroke.x + stroke.width > 1.001f ||
       stroke.y + height > 1.001f) throw new java.io.IOException("position");
      // Downscales so the long side is at most 1200 px: 2400x600 becomes 1200x300. The temporary
      // copy is recycled after encoding.
      Bitmap scaled = stroke.image; float scale = Math.min(1f, 1200f / Math.max(
       scaled.getWidth(), scaled.getHeight()));
      if (scale < 1f) scaled = Bitmap.createScaledBitmap(scaled, Math.max(1, (int)
       (scaled.getWidth() * scale)), Math.max(1, (int)(scaled.getHeight() * scale)), true);
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      scaled.compress(Bitmap.CompressFormat.PNG, 100, png);
      if (scaled != stroke.image) scaled.recycle();
      if (png.size() > 160000) throw new java.io.IOException("size");
      marks.put(CabinetDocuments.object("page", entry.getKey(), "x", stroke.x, "y", stroke.y,
       "width", stroke.width, "height", height, "data", Base64.encodeToString(png.toByteArray(),
       Base64.NO_WRAP)));
     } } } }
   // One to twelve marks are required. An empty list can occur when only freehand strokes exist.
   if (marks.length() < 1 || marks.length() > 12) throw new java.io.IOException("marks");
   // The target is copied through a string so adding marks and the request id leaves cabinet
   // unchanged.
   JSONObject request = new JSONObject(cabinet.getJSONObject("target").toString())
    .put("marks", marks);
   String payload = request.toString();
   // The request id is compared against the payload without the id itself, so an unchanged retry
   // reuses the previous id.
   if (!payload.equals(stampPayload)) { stampRequest = UUID.randomUUID().toString(); stampPayload = payload; }
   request.put("request", stampRequest);
   if (request.toString().length() > 290000) throw new java.io.IOException("size");
   saving = true; spinner.bringToFront(); spinner.setVisibility(View.VISIBLE);
   // The request runs on the worker. Success closes the viewer with RESULT_OK, and failure keeps
   // the marks on screen behind a dialog.
   rendering.execute(() -> { try {
    new CabinetDocuments(this).api("/stamp", request); runOnUiThread(() -> {
     saving = false; Toast.makeText(this, "Подпись сохранена в кабинете", Toast.LENGTH_LONG).show(); setResult(RESULT_OK); finish(); });
   } catch (Exception error) { runOnUiThread(() -> { saving = false;
    spinner.setVisibility(View.GONE);
    if (!isDestroyed()) new AlertDialog.Builder(this).setTitle("Не удалось сохранить")
    .setMessage(error instanceof StageSession.AuthFailure &&
     ((StageSession.AuthFailure)error).status == 409 ?
     "Документ изменился. Откройте актуальную версию перед подписью." :
     "Проверьте соединение и повторите. Подпись остаётся на экране.")
     .setPositiveButton("Понятно", null).show(); });
   } finally { runOnUiThread(() -> { if (isDestroyed()) releasePreview(); }); } }); }
  catch (Exception ignored) { Toast.makeText(this, "Проверьте размер и положение подписей. " +
   "Допускается до 12 небольших подписей и печатей.", Toast.LENGTH_LONG).show(); }
 }

 // Screen rectangle of the thumbnail the viewer opens from and closes back to.
 Rect origin336() { return getIntent().getParcelableExtra("mediaOrigin336"); } boolean entered,
  closing; float gestureX, gestureY; void enter() { if (entered || stage == null) return;
  // Runs once, posted so the stage has a size. The stage starts scaled and shifted onto the
  // thumbnail rectangle, then animates to full size over 220 ms; a zero pivot makes scale and
  // translation both act from the top-left corner.
  entered = true; stage.post(() -> { Rect origin = origin336(); if (origin == null || stage.getWidth() == 0 ||
   stage.getHeight() == 0 || isFinishing() || closing) return; int[] location = new int[2];
  stage.getLocationOnScreen(location); stage.setPivotX(0); stage.setPivotY(0); stage.setScaleX(
   (float)origin.width() / stage.getWidth()); stage.setScaleY((float)origin.height() / stage.getHeight());
  stage.setTranslationX(origin.left - location[0]); stage.setTranslationY(origin.top - location[1]);
  stage.animate().scaleX(1).scaleY(1).translationX(0).translationY(0).setDuration(220).start(); }); }

 /**
  * The stage shrinks back to the origin; without an entry animation, an origin or a laid-out
  * stage, or while saving, it closes at once. closing ignores repeat calls.
  */
 @Override public void finish() { Rect origin = origin336(); if (closing)
  return; if (!entered || origin == null || stage == null || stage.getWidth() <= 0 || saving)
  { super.finish(); overridePendingTransition(0, 0); return; } closing = true; int[] location = new int[2];
  // Any running entry animation is cancelled so the exit starts from the stage's current state.
  stage.getLocationOnScreen(location); stage.animate().cancel(); stage.setPivotX(0); stage.setPivotY(0);
  // Shrinks and fades back onto the thumbnail over 180 ms. The real finish and the disabled window
  // transition run only when that ends.
  stage.animate().scaleX((float)origin.width() / stage.getWidth()).scaleY((float)origin.height() /
   stage.getHeight()).translationX(origin.left - location[0]).translationY(
   origin.top - location[1]).alpha(0).setDuration(180).withEndAction(() ->
   { super.finish(); overridePendingTransition(0, 0); }).start(); }

 /**
  * Pauses all playback and gives up audio focus whenever the activity leaves the foreground.
  */
 @Override protected void onPause() { if (audio != null && audioReady) { audio.pause(); audioPlay.setText("▶"); }
  if (audioFocus != null) ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocusRequest(audioFocus);
  if (video != null) video.pause();
  super.onPause(); }

 /**
  * Recycles stamp bitmaps, closes the forward transport, renderer and descriptor, and recycles the
  * preview bitmap. It runs on the worker under pdfLock from onDestroy, or on the UI thread after a
  * save that outlived the activity.
  */
 void releasePreview() { for (Bitmap mark : markBitmaps) if (!mark.isRecycled()) mark.recycle();
  markBitmaps.clear();
  if (forwardTransport != null) { forwardTransport.close(); forwardTransport = null; }
  if (pdf != null) { pdf.close(); pdf = null; }
  if (descriptor != null) { try { descriptor.close(); } catch (Exception ignored) { } descriptor = null; }
  if (bitmap != null) { bitmap.recycle(); bitmap = null; } }

 /**
  * Unregisters the receiver, stops the audio ticker and players, and bumps loadVersion so an
  * in-flight render is dropped.
  */
 @Override protected void onDestroy() { if (noisy != null) { unregisterReceiver(noisy); noisy = null; }
  audioUI.removeCallbacksAndMessages(null);
  if (audio != null) { audio.release(); audio = null; }
  loadVersion++;
  if (video != null) video.stopPlayback();
  // While saving, the release is left to the save's finally step. Otherwise it is queued behind
  // any pending render, and shutdown still lets queued tasks run.
  if (!saving) rendering.execute(() -> { synchronized (pdfLock) { releasePreview(); } });
  rendering.shutdown();
  super.onDestroy(); }

 /**
  * fill scales to cover the area and fit scales to fit inside it. For a 1080x1920 area and a
  * 1920x1080 video, cover gives 1.778 and measures 3413x1920, which the stage clips, while fit
  * gives 0.5625 and 1080x608.
  */
 static final class FillVideo extends VideoView { int sourceWidth, sourceHeight; boolean fill = true;
  FillVideo(Context context) { super(context); }
  @Override protected void onMeasure(int widthSpec, int heightSpec) { int width = View.MeasureSpec.getSize(widthSpec),
   height = View.MeasureSpec.getSize(heightSpec);
   if (sourceWidth > 0 && sourceHeight > 0 && width > 0 && height > 0) {
    float scale = fill ? Math.max((float) width / sourceWidth, (float) height / sourceHeight)
     : Math.min((float) width / sourceWidth, (float) height / sourceHeight);
    setMeasuredDimension(Math.round(sourceWidth * scale), Math.round(sourceHeight * scale)); return; }
   super.onMeasure(widthSpec, heightSpec); }
  /**
   * Stores the video dimensions and remeasures. Until they are positive, measuring falls back to
   * VideoView's own.
   */
  void size(int sourceWidth, int sourceHeight) { this.sourceWidth = sourceWidth; this.sourceHeight = sourceHeight;
   requestLayout(); } }

 /**
  * Draws the preview bitmap with zoom and pan, and turns touches into strokes or stamp drags in
  * page-relative coordinates.
  */
 final class InkView extends View { ScaleGestureDetector scale; float startY, lastX, lastY, zoom = 1, dx, dy; Stroke active;
  Stroke moving; float grabX, grabY; boolean marker;
  RectF area = new RectF();
  /**
   * Pinch zoom is clamped between 1x and 5x.
   */
  InkView() { super(MediaViewerActivity.this); scale = new ScaleGestureDetector(MediaViewerActivity.this, new ScaleGestureDetector.SimpleOnScaleGestureListener() { @Override public boolean onScale(ScaleGestureDetector detector) {
   zoom = Math.max(1, Math.min(5, zoom * detector.getScaleFactor())); invalidate(); return true; } }); }
  /**
   * Fits the bitmap inside the view, applies zoom and centres it offset by the pan. The canvas is
   * then clipped and transformed so paint works in bitmap pixels, matching copyWithInk for images.
   */
  @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); if (bitmap == null) return;
   float contain = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
   float width = bitmap.getWidth() * contain * zoom, height = bitmap.getHeight() * contain * zoom;
   area.set((getWidth() - width) / 2 + dx, (getHeight() - height) / 2 + dy, (getWidth() + width) / 2 + dx, (getHeight() + height) / 2 + dy);
   canvas.drawBitmap(bitmap, null, area, new Paint(Paint.FILTER_BITMAP_FLAG)); canvas.save(); canvas.clipRect(area);
   canvas.translate(area.left, area.top); canvas.scale(area.width() / bitmap.getWidth(), area.height() / bitmap.getHeight());
   paint(canvas, page, bitmap.getWidth(), bitmap.getHeight()); canvas.restore(); }
  /**
   * Outside drawing mode the view pinches, pans only when zoomed past 1.05, and at rest treats a
   * vertical swipe over 100 dp as a page turn (downward goes back) or, for an image, a downward
   * swipe as close.
   */
  @Override public boolean onTouchEvent(MotionEvent event) { if (saving || loading) return true; int action = event.getActionMasked(); if (!drawing) {
    scale.onTouchEvent(event);
    if (action == MotionEvent.ACTION_DOWN) { lastX = event.getX(); lastY = startY = event.getY(); }
    else if (action == MotionEvent.ACTION_MOVE && zoom > 1.05f && !scale.isInProgress()) { dx += event.getX() - lastX;
     dy += event.getY() - lastY; lastX = event.getX(); lastY = event.getY();
     invalidate(); }
    else if (action == MotionEvent.ACTION_UP && zoom <= 1.05f && Math.abs(event.getY() - startY) > dp(100)) { if (pdf != null) turn(event.getY() > startY ? -1 : 1); else if (event.getY() > startY) finish(); }
    // Maps the touch into page-relative coordinates of the drawn area. Moves may go outside 0..1
    // here, and are clamped when applied.
    return true; } if (bitmap == null || area.isEmpty()) return true; float x = (event.getX() - area.left)
    / area.width(), y = (event.getY() - area.top) / area.height(); if (action == MotionEvent.ACTION_DOWN) {
    active = null; moving = null; if (!area.contains(event.getX(), event.getY())) return true;
    ArrayList<Stroke> pageStrokes = strokes.computeIfAbsent(page, key -> new ArrayList<>());
    // Hit-tests stamps from the last-added, which is drawn on top. A hit saves a checkpoint and
    // starts a drag, keeping the grab offset so the stamp does not jump.
    for (int index = pageStrokes.size() - 1; index >= 0; index--) { Stroke candidate = pageStrokes.get(index);
     if (candidate.image == null) continue; float height = markHeight(candidate);
     if (x >= candidate.x && x <= candidate.x + candidate.width && y >= candidate.y && y <= candidate.y + height) {
      checkpoint(); moving = candidate; grabX = x - candidate.x; grabY = y - candidate.y; break; } }
    // A touch that misses every stamp starts a new stroke, except in stamp-only mode where it does
    // nothing.
    if (moving == null && !stampOnly) { checkpoint();
     active = new Stroke(marker); active.points.add(new PointF(x, y)); pageStrokes.add(active); }
   } if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
    if (moving != null) {
     // Keeps a dragged stamp fully on the page: x stays within 0..1-width and y within
     // 0..1-height.
     moving.x = Math.max(0, Math.min(1 - moving.width, x - grabX));
     moving.y = Math.max(0, Math.min(1 - markHeight(moving), y - grabY));
    }
    // Batched historical points are added first, so fast moves give a smooth line instead of
    // straight jumps.
    if (active != null) { for (int index = 0; index < event.getHistorySize(); index++)
     appendPoint((event.getHistoricalX(index) - area.left) / area.width(), (event.getHistoricalY(index)
      - area.top) / area.height()); appendPoint(x, y); }
   }
   // Lifting or cancelling ends the stroke or drag. Its state is already in strokes.
   if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) { active = null; moving = null; }
   invalidate(); return true; }
  /**
   * Converts a stamp's width into a height fraction of the preview bitmap: width × bitmap
   * width/height × image height/width.
   */
  float markHeight(Stroke stroke) { return stroke.width * bitmap.getWidth() / bitmap.getHeight()
   * stroke.image.getHeight() / stroke.image.getWidth(); }
  // Clamps the point to the page and skips it when it repeats the last one.
  void appendPoint(float x, float y) { x = Math.max(0, Math.min(1, x));
   // Identical consecutive points are skipped, so a still finger adds nothing after its first
   // point.
   y = Math.max(0, Math.min(1, y)); PointF last = active.points.get(active.points.size() - 1);
   if (last.x != x || last.y != y) active.points.add(new PointF(x, y)); } } }
