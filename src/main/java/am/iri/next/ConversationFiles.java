/*
 * Acts on chat messages and their attachments: it finds and highlights a quoted source message,
 * formats file sizes, resolves attachment files, shares them to other apps, sends text or media to
 * a contact, group or notes, and forwards messages through a recipient picker. Attachment
 * descriptors are JSON objects: attachment() picks the descriptor out of a message row, file()
 * turns it into a local File, and copy() duplicates it so each send or cabinet import gets its own
 * file. forward() loads peers off the UI thread and opens a Picker. The Picker either calls send()
 * for each peer and row, or, inside the incoming-share screen, queues every operation at once
 * under a saved draft id. Background work runs on plain threads or on the single SENDS executor
 * and returns to the UI through runOnUiThread.
 */
package am.iri.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless static helpers plus the nested Picker dialog; the only shared state is the SENDS
 * executor.
 */
final class ConversationFiles {
    /** Texts are sent one after another, so the server relays them, and the receiver files them, in the order they were queued. */
    static final java.util.concurrent.ExecutorService SENDS = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Scans rows in order and stops at the first row whose id matches, so a deleted first match
     * gives false even if a later duplicate is live; an id that is absent also gives false.
     */
    static boolean sourceAvailable(JSONArray rows, String id) {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject item = rows.optJSONObject(i);
            if (item != null && item.optString("id").equals(id)) return !item.optBoolean("deleted");
        }
        return false;
    }
    /**
     * A null source, meaning the quoted message is not on screen, only shows a toast. The source's
     * drawing rect is converted into the coordinates of the ScrollView's single child, which must
     * be a ViewGroup. The scroll then places the message a third of the way down the viewport,
     * clamped at 0. For example, top 1200 in a 900-pixel list scrolls to 900.
     */
    static void highlightSource(Activity activity, ScrollView list, View source) {
        if (source == null) { Toast.makeText(activity, "Исходное сообщение недоступно", Toast.LENGTH_LONG).show(); return; }
        Rect frame = new Rect(); source.getDrawingRect(frame);
        ((ViewGroup) list.getChildAt(0)).offsetDescendantRectToMyCoords(source, frame);
        list.smoothScrollTo(0, Math.max(0, frame.top - list.getHeight() / 3));
        // A translucent grey foreground marks the message, and a delayed post clears it after 2000
        // ms without touching the view's own background.
        source.setForeground(new ColorDrawable(0x48808080));
        source.postDelayed(() -> source.setForeground(null), 2000);
    }

    /**
     * Uses plainSize when present; otherwise it uses size minus 28, floored at 0. For example,
     * size 2,097,180 with no plainSize gives 2,097,152, which is over 1,048,576 and shows "2.0 МБ"
     * with the locale's decimal mark. Exactly 1,048,576 is not over the limit and shows "1024 КБ".
     * A size of 500 gives 472, and 472/1024 is 0, which is raised to "1 КБ". Zero gives an empty
     * string, and a positive pages count adds " · N стр.".
     */
    static String details(JSONObject file) {
        long size = file.optLong("plainSize", Math.max(0, file.optLong("size") - 28L));
        String value = size > 1048576 ? String.format(Locale.getDefault(), "%.1f МБ", size / 1048576.0) : size > 0 ? Math.max(1, size / 1024) + " КБ" : "";
        return value + (file.optInt("pages") > 0 ? " · " + file.optInt("pages") + " стр." : "");
    }

    /**
     * Checks a sent attachment first, then an unsent attachmentDraft. Last it treats the row
     * itself as the descriptor if it carries localFile, so already-converted copies pass through.
     * It returns null for plain text rows.
     */
    static JSONObject attachment(JSONObject row) {
        JSONObject file = row.optJSONObject("attachment");
        if (file == null) file = row.optJSONObject("attachmentDraft");
        if (file == null && row.has("localFile")) file = row;
        return file;
    }

    /**
     * Local descriptors are resolved through canonical paths, so ".." segments and symlinks are
     * expanded before the parent check. Any other descriptor is handed to MediaTransfer.fetch.
     */
    static File file(Context context, JSONObject file) throws Exception {
        if (file.has("localFile")) {
            File root = MediaTransfer.root(context).getCanonicalFile();
            File local = new File(root, file.getString("localFile")).getCanonicalFile();
            // Only files directly inside the media root are accepted
            if (!root.equals(local.getParentFile())) throw new IOException();
            return local;
        }
        return MediaTransfer.fetch(context, file);
    }

    /**
     * The display name and MIME type ride along as query parameters on the provider URI, so the
     * receiving app can see them for the shared file.
     */
    static Uri shareUri(File source, String name, String mime) {
        return MediaProvider.uri(source).buildUpon()
                .appendQueryParameter("name", name)
                .appendQueryParameter("mime", mime).build();
    }

    /**
     * Runs on a new thread because resolving each file may block. Deleted rows are skipped. If any
     * single file fails to resolve, the whole share stops and shows the failure toast; nothing is
     * partially shared.
     */
    static void share(Activity activity, List<JSONObject> rows) {
        Toast.makeText(activity, "Подготавливаем файлы…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                ArrayList<Uri> uris = new ArrayList<>();
                StringJoiner text = new StringJoiner("\n");
                String type = null;
                for (JSONObject row : rows) {
                    if (row.optBoolean("deleted")) continue;
                    JSONObject file = attachment(row);
                    if (file != null) {
                        uris.add(shareUri(file(activity, file), file.optString("name", "Файл"), file.optString("mime", "application/octet-stream")));
                        String mime = file.optString("mime", "application/octet-stream");
                        type = type == null ? mime : type.equals(mime) ? type : "*/*";
                    }
                    if (!row.optString("text").isEmpty()) text.add(row.optString("text"));
                }
                // ACTION_SEND_MULTIPLE is used only for two or more URIs. A single URI goes as a
                // plain EXTRA_STREAM, and several go as a parcelable list.
                Intent intent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND)
                        .setType(type == null ? "text/plain" : type)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (text.length() > 0) intent.putExtra(Intent.EXTRA_TEXT, text.toString());
                if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                else if (uris.size() > 1) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                // The URIs are also put into ClipData, because FLAG_GRANT_READ_URI_PERMISSION
                // grants access to the intent's ClipData URIs, including when it is wrapped by the
                // chooser.
                if (!uris.isEmpty()) {
                    ClipData clip = ClipData.newRawUri("Вложения", uris.get(0));
                    for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
                    intent.setClipData(clip);
                }
                activity.runOnUiThread(() -> activity.startActivity(Intent.createChooser(intent, "Поделиться")));
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> Toast.makeText(activity, "Не удалось подготовить файл. Повторите попытку.", Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Copies the bytes into a new media file named by a random UUID with a ".source" suffix. The
     * returned descriptor points at that copy through localFile, so file() resolves it locally
     * later. Files.copy throws if the target already exists. Only the listed metadata keys are
     * carried over; anything else in the source descriptor is dropped.
     */
    static JSONObject copy(Context context, JSONObject file) throws Exception {
        File source = file(context, file);
        String id = UUID.randomUUID().toString();
        File target = MediaTransfer.file(context, id, ".source");
        Files.copy(source.toPath(), target.toPath());
        JSONObject copy = new JSONObject().put("id", id).put("localFile", target.getName())
                .put("name", file.optString("name", "Файл")).put("mime", file.optString("mime", "application/octet-stream"))
                .put("original", true).put("prepared", true);
        for (String key : new String[] { "thumbnail", "voice", "durationMs", "waveform", "pages" }) if (file.has(key)) copy.put(key, file.get(key));
        return copy;
    }

    /**
     * Routes by peer type. Notes peers go to saveNoteMessage with the noteSource from metadata. A
     * group flag, given as a boolean or as the string "true", goes to the group queue. A draft
     * attachment goes to the media queue, after its metadata is merged. Plain text is queued with
     * a fresh message id on the calling thread, so a queueing error reaches the caller. The
     * network send then runs on SENDS, where any failure is swallowed.
     */
    static void send(Context context, SignalTransport transport, JSONObject peer, String text, JSONObject metadata, JSONObject draft) throws Exception {
        String remote = peer.getString("id");
        if (peer.optBoolean("notes")) { transport.saveNoteMessage(text, draft, metadata.optJSONObject("noteSource")); return; }
        if (peer.optBoolean("group") || peer.optString("group").equals("true")) { GroupChat.queueRich(transport, remote, text, metadata, draft); GroupChat.kick(context, transport); return; }
        if (draft != null) { MessageActions.metadata(metadata, draft); MediaTransfer.enqueue(context, transport, draft, remote, text); MediaTransfer.kick(context, transport); }
        else { String messageID = UUID.randomUUID().toString(); transport.queueDecorated(remote, messageID, text, metadata); SENDS.execute(() -> { try { transport.send(remote, messageID, text); } catch (Exception ignored) { } }); }
    }

    /**
     * Peers are fetched off the UI thread. In the incoming-share screen, notes peers are left out
     * of the list, and the shortcut id from the launching intent is preselected only if that peer
     * is still available. The Picker is built and shown back on the UI thread.
     */
    static void forward(Activity activity, SignalTransport transport, List<JSONObject> rows, Runnable completed) {
        new Thread(() -> {
            try {
                JSONArray peers = transport.forwardPeers(), available = new JSONArray();
                for (int i = 0; i < peers.length(); i++) {
                    JSONObject peer = peers.getJSONObject(i);
                    if (!(activity instanceof IncomingShareActivity) || !peer.optBoolean("notes")) available.put(peer);
                }
                activity.runOnUiThread(() -> {
                    Picker picker = new Picker(activity, transport, rows, available, completed);
                    if (activity instanceof IncomingShareActivity) {
                        String selected = activity.getIntent().getStringExtra(Intent.EXTRA_SHORTCUT_ID);
                        for (int i = 0; i < available.length(); i++) if (available.optJSONObject(i).optString("id").equals(selected)) picker.chosen.add(selected);
                    }
                    picker.show();
                });
            } catch (Exception ignored) { activity.runOnUiThread(() -> Toast.makeText(activity, "Не удалось открыть переписки", Toast.LENGTH_SHORT).show()); }
        }).start();
    }

    /**
     * Sends every row that has an attachment to the business cabinet. Each attachment is copied
     * first so the cabinet owns its own files. The origin records the current personal or group
     * chat and the message id; from any other screen it only carries a generic title. The rows are
     * stored under "cabinet-import333:" plus a new UUID, and only that id travels in the intent.
     * If no row has an attachment, an IOException sends control to the failure toast.
     */
    static void cabinet333(Activity activity, SignalTransport transport, List<JSONObject> rows) {
        new Thread(() -> {
            try {
                JSONArray converted = new JSONArray();
                for (JSONObject row : rows) {
                    JSONObject source = attachment(row);
                    if (source == null) continue;
                    JSONObject item = new JSONObject().put("attachmentDraft", copy(activity, source));
                    JSONObject origin = new JSONObject().put("title", "Другое приложение");
                    if (activity instanceof NetworkChatActivity) {
                        NetworkChatActivity chat = (NetworkChatActivity) activity;
                        origin.put("title", chat.status.getText().toString()).put("peer", chat.remote).put("type", "personal");
                        origin.put("message", row.optString("id"));
                    } else if (activity instanceof GroupActivity) {
                        GroupActivity chat = (GroupActivity) activity;
                        origin.put("title", chat.group.optString("name", "Группа")).put("peer", chat.gid).put("type", "group");
                        origin.put("message", row.optString("id"));
                    }
                    item.put("cabinetSource", origin);
                    converted.put(item);
                }
                if (converted.length() == 0) throw new IOException();
                String id = UUID.randomUUID().toString();
                transport.write("cabinet-import333:" + id, new JSONObject().put("rows", converted));
                // The cabinet screen is started only if the activity is still alive, because the
                // copy and write may finish after the user has left.
                activity.runOnUiThread(() -> { if (!activity.isDestroyed() && !activity.isFinishing()) activity.startActivity(new Intent(activity, CabinetDocumentsActivity333.class).putExtra("cabinetDraft", id)); });
            } catch (Exception ignored) { activity.runOnUiThread(() -> Toast.makeText(activity, "Не удалось подготовить документы для кабинета", Toast.LENGTH_LONG).show()); }
        }).start();
    }


/**
 * A recipient picker dialog. Recipients are toggled in a searchable list and the chosen rows are
 * sent to all of them, with an optional comment attached to the first row.
 */
static final class Picker {
final Activity activity; final SignalTransport transport; final List<JSONObject> rows; final JSONArray peers; final Runnable saved;
/**
 * The view fields stay null until show() builds them. busy blocks edits and repeat sends while a
 * send runs. finished stops save() and keeps the dismiss listener from finishing the activity.
 */
EditText search, comment; LinearLayout list; AlertDialog dialog; Button send; boolean finished, busy;
/**
 * albums maps "peerId:oldAlbumId" to a new album id, so rows of one album sent to one peer still
 * share an album, even across retries. frequent holds at most four peers.
 */
final Map<String, String> albums = new HashMap<>(); final ArrayList<JSONObject> frequent = new ArrayList<>();
/**
 * chosen holds the selected peer ids. done holds "peerId:rowIndex" keys for rows already handed to
 * send(), for example "p1:0".
 */
final Set<String> chosen = new HashSet<>(), done = new HashSet<>();
/**
 * The rows list is copied, and sorting happens on a separate list, so the peers order used by the
 * recent section and by sending stays unchanged. The top four peers with a positive frequency
 * become the frequent section.
 */
Picker(Activity a, SignalTransport t, List<JSONObject> r, JSONArray peerList, Runnable callback) {
activity = a; transport = t; rows = new ArrayList<>(r); peers = peerList; saved = callback;
ArrayList<JSONObject> items = new ArrayList<>();
for (int i = 0; i < peers.length(); i++) items.add(peers.optJSONObject(i));
items.sort((x, y) -> Integer.compare(y.optInt("frequency"), x.optInt("frequency")));
for (JSONObject item : items) if (frequent.size() < 4 && item.optInt("frequency") > 0) frequent.add(item);
}
int dp(int value) { return (int) (value * activity.getResources().getDisplayMetrics().density); }
/**
 * Builds the whole dialog layout by hand. The Drafts button appears only in the incoming-share
 * screen, and the cabinet button appears only when some row has an attachment. The list sits in a
 * ScrollView with weight 1, so it takes the leftover height between the search field and the
 * composer.
 */
void show() {
LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(dp(16), dp(8), dp(16), dp(8));
if (activity instanceof IncomingShareActivity) { Button drafts = new Button(activity); drafts.setText("Черновики"); drafts.setOnClickListener(v -> drafts152()); layout.addView(drafts); }
if (rows.stream().anyMatch(row -> attachment(row) != null)) { Button cabinet = new Button(activity); cabinet.setText("В деловой кабинет"); cabinet.setAllCaps(false); cabinet.setOnClickListener(v -> { if (!busy) cabinet333(activity, transport, rows); }); layout.addView(cabinet); }
search = new EditText(activity); search.setHint("Контакты и группы"); layout.addView(search);
ScrollView scroll = new ScrollView(activity); list = new LinearLayout(activity); list.setOrientation(LinearLayout.VERTICAL); scroll.addView(list);
layout.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
TextView summary = new TextView(activity); summary.setText(rows.size() == 1 ? MessageActions.preview(rows.get(0)) : "Выбрано: " + rows.size()); summary.setMaxLines(2); summary.setPadding(0, dp(8), 0, dp(8)); layout.addView(summary);
LinearLayout composer = new LinearLayout(activity); composer.setGravity(Gravity.CENTER_VERTICAL);
JSONObject first = rows.isEmpty() ? null : attachment(rows.get(0));
if (first != null && !first.optString("thumbnail").isEmpty()) { ImageView thumbnail = new ImageView(activity); thumbnail.setImageBitmap(MediaTransfer.preview(first.optString("thumbnail"))); thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP); composer.addView(thumbnail, new LinearLayout.LayoutParams(dp(64), dp(64))); }
comment = new EditText(activity); comment.setHint("Добавьте сообщение…"); comment.setMaxLines(3); composer.addView(comment, new LinearLayout.LayoutParams(0, -2, 1)); layout.addView(composer);
// The positive button is created with a null listener. Its real click handler is set in the show
// listener, because dialog buttons exist only once the dialog is shown, and a handler attached
// that way does not dismiss the dialog on click.
dialog = new AlertDialog.Builder(activity).setTitle("Отправить").setView(layout).setNegativeButton("Закрыть", null).setPositiveButton("Отправить", null).create();
// render() runs here, after send is assigned, because checkbox handlers built by render() update
// the send button.
dialog.setOnShowListener(x -> { send = dialog.getButton(AlertDialog.BUTTON_POSITIVE); send.setEnabled(!chosen.isEmpty()); send.setOnClickListener(v -> send()); render(); });
search.addTextChangedListener(new TextWatcher() {
public void beforeTextChanged(CharSequence s, int st, int c, int a) {} public void afterTextChanged(Editable s) {}
public void onTextChanged(CharSequence s, int st, int b, int c) { render(); }
});
// restore runs before the comment watcher is attached, so filling in the restored comment does
// not immediately rewrite the draft.
if (activity instanceof IncomingShareActivity) { restore(); comment.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int st, int c, int a) {} public void afterTextChanged(Editable s) {} public void onTextChanged(CharSequence s, int st, int b, int c) { save(); } }); dialog.setOnDismissListener(x -> { save(); if (!finished) activity.finish(); }); }
// After show(), the window is resized to full width and 90% of the screen height. Adjust-resize
// keeps the composer above the keyboard.
dialog.show(); if (dialog.getWindow() != null) { dialog.getWindow().setLayout(-1, (int) (activity.getResources().getDisplayMetrics().heightPixels * .9)); dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); }
}
/**
 * Rebuilds the whole list on every search edit or checkbox change, so checkbox states always come
 * from chosen. An empty query matches every name. The frequent section shows only for an empty
 * query, and those peers are then left out of the recent section so they do not appear twice. A
 * non-empty query hides the section and lists every match once.
 */
void render() {
if (list == null) return; list.removeAllViews(); String query = search.getText().toString().toLowerCase(Locale.ROOT);
if (query.isEmpty() && !frequent.isEmpty()) { TextView head = new TextView(activity); head.setText("Часто общаетесь"); list.addView(head); for (JSONObject item : frequent) recipient(item); }
TextView head = new TextView(activity); head.setText("Недавние чаты"); list.addView(head);
for (int i = 0; i < peers.length(); i++) { JSONObject peer = peers.optJSONObject(i); if (peer.optString("name").toLowerCase(Locale.ROOT).contains(query) && (!query.isEmpty() || !frequent.contains(peer))) recipient(peer); }
}
/**
 * Builds one recipient row: a rounded card that is dark in night mode, an avatar, the name and
 * kind, and a checkbox.
 */
void recipient(JSONObject peer) {
String id = peer.optString("id"), name = peer.optString("name", "Переписка");
LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(12), dp(8), dp(12), dp(8));
GradientDrawable card = new GradientDrawable();
card.setColor((activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ? 0xFF202C33 : 0xFFFFFFFF);
card.setCornerRadius(dp(18)); row.setBackground(card);
View avatar;
try {
// An avatar that fails to decode, or decodes to no bitmap, drops into the catch and gets a
// generated participant photo instead.
Bitmap bitmap = BitmapFactory.decodeByteArray(Base64.decode(peer.optString("avatar"), Base64.NO_WRAP), 0, Base64.decode(peer.optString("avatar"), Base64.NO_WRAP).length);
if (bitmap == null) throw new IllegalArgumentException();
ImageView image = new ImageView(activity); image.setImageBitmap(bitmap); image.setScaleType(ImageView.ScaleType.CENTER_CROP); GradientDrawable avatarBackground = new GradientDrawable(); avatarBackground.setColor(0xFFD9EEE5); avatarBackground.setCornerRadius(dp(24)); image.setBackground(avatarBackground); image.setClipToOutline(true); avatar = image;
} catch (Exception ignored) { avatar = ParticipantPhoto.create(activity, id, name, 44); }
row.addView(avatar, new LinearLayout.LayoutParams(dp(44), dp(44)));
LinearLayout labels = new LinearLayout(activity); labels.setOrientation(LinearLayout.VERTICAL); labels.setPadding(dp(12), 0, dp(8), 0);
TextView title = new TextView(activity); title.setText(name); title.setTextSize(17); title.setTypeface(null, Typeface.BOLD); title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END); labels.addView(title);
TextView detail = new TextView(activity); detail.setText(peer.optBoolean("group") ? "Группа" : "Личный чат"); detail.setTextSize(13); detail.setTextColor(0xFF86968F); labels.addView(detail);
row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
CheckBox check = new CheckBox(activity); check.setButtonTintList(ColorStateList.valueOf(0xFF008069)); check.setChecked(chosen.contains(id)); check.setContentDescription("Выбрать: " + name);
// Each toggle updates chosen, saves the draft, and shows the count on the send button, for example
// "Отправить (2)". It then re-renders, which rebuilds this row from chosen.
check.setOnCheckedChangeListener((button, checked) -> { if (busy) return; if (checked) chosen.add(id); else chosen.remove(id); save(); send.setEnabled(!chosen.isEmpty()); send.setText(chosen.isEmpty() ? "Отправить" : "Отправить (" + chosen.size() + ")"); render(); });
row.addView(check, new LinearLayout.LayoutParams(dp(48), dp(48))); row.setOnClickListener(v -> check.toggle());
LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.bottomMargin = dp(2); list.addView(row, params);
}
/**
 * Only the incoming-share screen keeps drafts, and nothing is written once sending has begun or
 * finished. Each save overwrites the whole draft under the current draftID, with the rows, the
 * selected ids and the comment.
 */
void save() { if (!(activity instanceof IncomingShareActivity) || finished || busy || comment == null) return; try { String draftID = ((IncomingShareActivity) activity).draftID; transport.write("share-draft152:" + draftID, new JSONObject().put("id", draftID).put("rows", new JSONArray(rows)).put("selected", new JSONArray(chosen)).put("comment", comment.getText().toString())); } catch (Exception ignored) { Toast.makeText(activity, "Не удалось сохранить черновик", Toast.LENGTH_SHORT).show(); } }
/**
 * Missing or unreadable drafts are ignored, leaving an empty comment and no selection. Selected
 * ids are added to chosen, even ones no longer among the peers.
 */
void restore() { try { JSONObject draft = transport.read("share-draft152:" + ((IncomingShareActivity) activity).draftID); if (draft == null) return; comment.setText(draft.optString("comment")); JSONArray selected = draft.optJSONArray("selected"); if (selected != null) for (int i = 0; i < selected.length(); i++) chosen.add(selected.getString(i)); } catch (Exception ignored) { } }
/**
 * Saves the current state first so it appears in the list. It then reads every key with the
 * "share-draft152:" prefix; if any draft cannot be read, the whole list fails and shows the toast.
 * Picking a draft reopens a new Picker on that draft's rows with the same peers and callback.
 */
void drafts152() {
if (busy) return; save();
try {
ArrayList<JSONObject> found = new ArrayList<>(); ArrayList<String> labels = new ArrayList<>();
for (String key : transport.keys()) if (key.startsWith("share-draft152:")) { JSONObject draft = transport.read(key); found.add(draft); labels.add("Элементов: " + draft.getJSONArray("rows").length() + " · " + draft.optString("comment")); }
// finished is set before dismissing so the dismiss listener neither saves over the chosen draft
// nor finishes the activity; the new Picker then continues under the restored draftID.
new AlertDialog.Builder(activity).setTitle("Сохранённые черновики").setItems(labels.toArray(new String[0]), (x, which) -> { try { JSONObject draft = found.get(which); finished = true; dialog.dismiss(); ((IncomingShareActivity) activity).draftID = draft.getString("id"); ArrayList<JSONObject> restored = new ArrayList<>(); JSONArray rows = draft.getJSONArray("rows"); for (int i = 0; i < rows.length(); i++) restored.add(rows.getJSONObject(i)); new Picker(activity, transport, restored, peers, saved).show(); } catch (Exception ignored) { } }).setNegativeButton("Назад", null).show();
} catch (Exception ignored) { Toast.makeText(activity, "Не удалось открыть черновики", Toast.LENGTH_SHORT).show(); }
}
void send152() {
// The draft is saved before busy is set, since saving is skipped once sending begins; chosen
// and the comment are then snapshotted for the worker thread.
if (busy) return; save(); busy = true; send.setEnabled(false); comment.setEnabled(false); search.setEnabled(false); list.setEnabled(false); dialog.setCancelable(false); dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
// Snapshots the comment and selection so later UI changes cannot alter the queued operations.
String note = comment.getText().toString(); Set<String> target = new HashSet<>(chosen);
new Thread(() -> { try {
JSONArray operations = new JSONArray();
// Builds one operation for each chosen peer and each row, in peers order, so two peers and three
// rows give six operations. The comment joins only row 0, on a new line if that row already has
// text.
for (int i = 0; i < peers.length(); i++) { JSONObject peer = peers.getJSONObject(i); if (!target.contains(peer.getString("id"))) continue; for (int index = 0; index < rows.size(); index++) {
JSONObject row = rows.get(index); String text = row.optString("text"); if (index == 0 && !note.isEmpty()) text += (text.isEmpty() ? "" : "\n") + note;
JSONObject operation = new JSONObject().put("id", UUID.randomUUID().toString()).put("remote", peer.getString("id")).put("group", peer.optBoolean("group")).put("text", text);
// The attachment is deep-copied through its JSON text, so the queued operation does not share
// objects with rows.
JSONObject source = attachment(row), copy = source == null ? null : new JSONObject(source.toString()); if (copy != null) operation.put("attachment", copy); operations.put(operation);
} }
// All operations are queued in one call under the draft id. The media and group queues are kicked,
// and pending retries run on their own thread so the success path does not wait for them.
transport.queueShare(((IncomingShareActivity) activity).draftID, operations); MediaTransfer.kick(activity, transport); GroupChat.kick(activity, transport); new Thread(() -> { try { transport.retryAllPending(); } catch (Exception ignored) { } }).start();
// finished is set before dismissing, so the dismiss listener neither saves again nor finishes the
// activity; the callback decides what happens next.
activity.runOnUiThread(() -> { finished = true; dialog.dismiss(); saved.run(); Toast.makeText(activity, "Добавлено в очередь отправки", Toast.LENGTH_SHORT).show(); });
} catch (Exception ignored) { activity.runOnUiThread(() -> { busy = false; dialog.setCancelable(true); dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true); comment.setEnabled(true); search.setEnabled(true); send.setEnabled(true); Toast.makeText(activity, "Не удалось сохранить отправку. Черновик сохранён.", Toast.LENGTH_LONG).show(); }); } }).start();
}
/**
 * Send path for every screen except incoming share, which uses send152. Each row is handed to
 * ConversationFiles.send one at a time, and after a failure the dialog stays open for a retry.
 */
void send() {
if (activity instanceof IncomingShareActivity) { send152(); return; }
send.setEnabled(false); search.setEnabled(false); comment.setEnabled(false); dialog.setCancelable(false); dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false); String note = comment.getText().toString(); Set<String> target = new HashSet<>(chosen);
new Thread(() -> { try { for (int i = 0; i < peers.length(); i++) {
JSONObject peer = peers.getJSONObject(i); if (!target.contains(peer.getString("id"))) continue;
for (int index = 0; index < rows.size(); index++) {
// Rows already sent to a peer are skipped when the user retries after a failure
JSONObject row = rows.get(index); String key = peer.getString("id") + ":" + index; if (done.contains(key) || row.optBoolean("deleted")) continue;
// Each peer gets its own copy of the attachment file, so one file is never queued for two
// recipients.
JSONObject file = attachment(row), draft = file == null ? null : copy(activity, file);
// The comment is added only to row 0. Once row 0 is in done, a retry skips it and the comment is
// not sent again.
String text = row.optString("text"); if (index == 0 && !note.isEmpty()) text += (text.isEmpty() ? "" : "\n") + note;
// Rows flagged freshCapture go out as new messages; all other rows are marked as forwarded.
JSONObject transportMetadata = new JSONObject().put("forwarded", !row.optBoolean("freshCapture"));
// For a notes recipient, the note source comes from the open personal or group chat when there is
// one. Otherwise the row's own noteSource, if any, is kept.
if (peer.optBoolean("notes")) { JSONObject source = row.optJSONObject("noteSource"); if (activity instanceof NetworkChatActivity) { NetworkChatActivity chat = (NetworkChatActivity) activity; source = new JSONObject().put("chat", chat.remote).put("name", chat.status.getText().toString()).put("kind", "personal"); source.put("message", row.optString("id")); } else if (activity instanceof GroupActivity) { GroupActivity chat = (GroupActivity) activity; source = new JSONObject().put("chat", chat.gid).put("name", chat.group.optString("name", "Группа")).put("kind", "group"); source.put("message", row.optString("id")); } if (source != null) transportMetadata.put("noteSource", source); }
if (row.has("album")) { String oldID = peer.getString("id") + ":" + row.getString("album"); transportMetadata.put("album", albums.computeIfAbsent(oldID, value -> UUID.randomUUID().toString())); }
// The key is marked done only after send returns, so a row whose send threw is tried again on the
// next attempt.
ConversationFiles.send(activity, transport, peer, text, transportMetadata, draft); done.add(key);
}
}
// The dialog closes and the callback runs only after every chosen peer and row has been handed
// off.
activity.runOnUiThread(() -> { dialog.dismiss(); saved.run(); Toast.makeText(activity, "Добавлено в очередь отправки", Toast.LENGTH_SHORT).show(); }); }
catch (Exception ignored) { activity.runOnUiThread(() -> { dialog.setCancelable(true); dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true); send.setEnabled(true); Toast.makeText(activity, "Не всё сохранено. Повторите: добавленные сообщения не повторятся.", Toast.LENGTH_LONG).show(); }); } }).start();
}
}

}
