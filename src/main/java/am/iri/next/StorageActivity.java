/*
 * Shows how much space downloaded conversation attachments take and deletes those copies, in one
 * of three modes picked by intent extras. With no peerId it lists every chat by cached size and
 * offers a per-kind cache cleaner. With peerId and storage it lists one chat's files largest
 * first, with multi-select deletion. Otherwise it shows one chat's media, links, documents and
 * voice messages in tabs. Reading and deleting run on the single-thread executor io, which opens a
 * SignalTransport, builds Entry lists through index() and cached(), and posts results back with
 * runOnUiThread. Every delete re-resolves the path with cached() and removes the file only when it
 * still matches the recorded one; after success load() runs again to refresh sizes.
 */
package am.iri.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

/** Conversation storage and cache manager with exact cleanup. */
public final class StorageActivity extends Activity {
    /**
     * One item in a chat's file list. For an attachment, value holds the attachment JSON, file its
     * resolved cache path and bytes its length on disk (0 when no file exists). For a web link,
     * link is set and value is an empty object. key identifies the item for deduplication and
     * selection.
     */
    static final class Entry {
        JSONObject value;
        String key;
        String link;
        File file;
        long bytes;

        boolean media() {
            String mime = value.optString("mime");
            return mime.startsWith("image/") || mime.startsWith("video/");
        }

        /**
         * True for items flagged voice or with an audio MIME type, so a voice note counts here
         * even without an audio MIME.
         */
        boolean audio() { return value.optBoolean("voice") || value.optString("mime").startsWith("audio/"); }
        /**
         * Only downloaded copies may be deleted: links, attachments that carry localFile, and
         * entries whose file is missing or empty all return false.
         */
        boolean removable() { return link == null && !value.has("localFile") && file != null && bytes > 0; }
    }

    String peer, name;
    boolean group, storage;
    LinearLayout root, body;
    TextView status;
    EditText search;
    String query = "";
    /**
     * Selected tab in chat-files mode: 0 media, 1 links, 2 documents, 3 voice, following the label
     * order in onCreate.
     */
    int tab;
    /**
     * Removable entries across all chats, one per canonical file path, filled by load() in
     * overview mode.
     */
    List<Entry> allCache = new ArrayList<>();
    /**
     * Per-kind clear switches indexed by cacheKind(): photos, videos, audio, other. Kept as a
     * field so choices survive each renderOverview() rebuild.
     */
    boolean[] cacheKinds = {true, true, true, true};

    /**
     * A single thread runs loads and deletions in submission order, so a reload queued after a
     * delete sees the deleted files gone.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    List<JSONObject> chats = new ArrayList<>();
    /**
     * Chat id to total bytes of its cached attachments, including ones with localFile that the
     * cleaner leaves alone.
     */
    Map<String, Long> sizes = new HashMap<>();
    /**
     * Sum of file lengths directly in MediaTransfer.root; subdirectories are not counted.
     */
    long fileBytes;
    long freeBytes;
    boolean selecting;
    /**
     * Keys of entries marked for deletion in storage mode; cleared whenever selection mode is
     * toggled.
     */
    Set<String> selected = new HashSet<>();
    List<Entry> entries = new ArrayList<>();

    int toDp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    String size(long bytes) { return Formatter.formatFileSize(this, bytes); }

    TextView text(String value, int sp) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextSize(sp); view.setTextColor(DirectoryStyle.ink(this));
        view.setPadding(toDp(14), toDp(12), toDp(14), toDp(12));
        return view;
    }

    /**
     * Builds a rounded card with a title and an optional second line. An empty secondary adds no
     * second view, and a null action leaves the card not clickable. cacheSummary reuses it as a
     * styled container by emptying its children.
     */
    LinearLayout row(String primary, String secondary, Runnable action) {
        LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable(); background.setColor(CabinetStyle.surface(this)); background.setCornerRadius(toDp(26)); item.setBackground(background);
        item.addView(text(primary, 16));
        if (!secondary.isEmpty()) { TextView second = text(secondary, 12); second.setTextColor(DirectoryStyle.muted(this)); item.addView(second); }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.bottomMargin = toDp(8); item.setLayoutParams(params);
        if (action != null) item.setOnClickListener(target -> action.run());
        return item;
    }

    /**
     * Reads peerId, name, group and storage from the intent. It builds the header, the
     * mode-specific control (search box, four tabs, or a select toggle), a weighted scroll body
     * and a status line, then starts load(). The search box is added below the status line.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        peer = getIntent().getStringExtra("peerId"); name = getIntent().getStringExtra("name");
        group = getIntent().getBooleanExtra("group", false); storage = getIntent().getBooleanExtra("storage", false);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(CabinetStyle.background(this)); setContentView(root);
        root.setOnApplyWindowInsetsListener((view, insets) -> { Rect p = SafeInsets.read(insets, false); view.setPadding(p.left, p.top, p.right, p.bottom); return insets; });
        root.addView(CabinetStyle.header(this, peer == null ? "Кэш и хранилище" : storage ? "Хранилище чата" : name != null ? name : "Файлы чата", () -> finish()));

        if (peer == null) {
            search = new EditText(this); search.setHint("Поиск чатов"); DirectoryStyle.search(search);
            search.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s,int a,int c,int d) {}
                // The query is lowercased with the root locale, matching the lowercase comparison
                // in renderOverview. Each keystroke re-renders from the loaded lists without
                // reloading.
                @Override public void onTextChanged(CharSequence s,int a,int c,int d) { query = s.toString().toLowerCase(Locale.ROOT); renderOverview(); }
                @Override public void afterTextChanged(Editable s) {}
            });
        } else if (!storage) {
            LinearLayout tabs = new LinearLayout(this);
            String[] labels = {"Медиа", "Ссылки", "Документы", "Голосовые"};
            for (int i = 0; i < labels.length; i++) {
                TextView tab = text(labels[i], 14); tab.setGravity(Gravity.CENTER); final int position = i;
                tab.setOnClickListener(target -> { this.tab = position; render(); });
                tabs.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
            }
            root.addView(tabs);
        } else {
            TextView selector = text("Выбрать", 15);
            // Toggling selection mode always drops earlier selections and flips the label between
            // choose and done.
            selector.setOnClickListener(target -> { selecting = !selecting; selected.clear(); selector.setText(selecting ? "Готово" : "Выбрать"); render(); });
            root.addView(selector);
        }
        ScrollView scroll = new ScrollView(this); body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(toDp(12), toDp(8), toDp(12), toDp(16)); scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        status = text("Подсчёт…", 12); root.addView(status);
        if (search != null) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, toDp(52)); p.setMargins(toDp(20), toDp(8), toDp(20), toDp(12)); root.addView(search, p); }
        load();
    }

    void load() {
        io.execute(() -> {
            try (SignalTransport local = new SignalTransport(this, true)) {
                if (peer == null) {
                    // Overview pass: per chat it totals entry bytes and gathers removable entries
                    // keyed by canonical path. A file shared by two chats therefore counts in both
                    // chat sizes but only once in the cleanable total.
                    JSONArray peers = local.peers(); List<JSONObject> list = new ArrayList<>(); Map<String, Long> next = new HashMap<>(); long used = 0; Map<String, Entry> files = new LinkedHashMap<>();
                    for (int index = 0; index < peers.length(); index++) {
                        JSONObject value = peers.getJSONObject(index); long bytes = 0;
                        for (Entry entry : index(this, local, value.getString("id"), value.optBoolean("group"))) { bytes += entry.bytes; if (entry.removable()) files.put(entry.file.getCanonicalPath(), entry); }
                        list.add(value); next.put(value.getString("id"), bytes);
                    }
                    // Largest chats first; both keys come from next, which has an entry for every
                    // listed chat.
                    list.sort((a, b) -> Long.compare(next.get(b.optString("id")), next.get(a.optString("id"))));
                    File root = MediaTransfer.root(this); File[] children = root.listFiles(); if (children != null) for (File file : children) if (file.isFile()) used += file.length();
                    long free = root.getUsableSpace();
                    final long usedBytes = used;
                    // Lists are swapped in on the UI thread only after the whole pass succeeds;
                    // any exception keeps the previous data and only shows the error text.
                    runOnUiThread(() -> { chats = list; sizes = next; fileBytes = usedBytes; freeBytes = free; allCache = new ArrayList<>(files.values()); renderOverview(); status.setText(""); });
                } else {
                    List<Entry> list = index(this, local, peer, group);
                    runOnUiThread(() -> { entries = list; render(); status.setText(""); });
                }
            } catch (Exception exception) { runOnUiThread(() -> status.setText("Не удалось загрузить часть файлов")); }
        });
    }

    /**
     * Rebuilds the overview body: the cache summary first, then one card per chat whose lowercased
     * name contains query. An empty query matches every chat. Tapping a card opens this activity
     * again in storage mode for that chat.
     */
    void renderOverview() {
        body.removeAllViews(); cacheSummary();
        for (JSONObject value : chats) {
            String chatName = value.optString("name", "Чат"); if (!chatName.toLowerCase(Locale.ROOT).contains(query)) continue;
            body.addView(row(chatName, size(sizes.getOrDefault(value.optString("id"), 0L)), () -> startActivity(new Intent(this, StorageActivity.class)
                    .putExtra("peerId", value.optString("id")).putExtra("name", chatName).putExtra("group", value.optBoolean("group")).putExtra("storage", true))));
        }
    }

    /**
     * Maps a MIME prefix to its cacheKinds slot; anything not image, video or audio, including an
     * empty MIME, lands in 3.
     */
    static int cacheKind(Entry entry) {
        String mime = entry.value.optString("mime");
        if (mime.startsWith("image/")) return 0;
        if (mime.startsWith("video/")) return 1;
        if (mime.startsWith("audio/")) return 2;
        return 3;
    }

    /**
     * Totals allCache by kind and draws the phone metrics, one switch per kind and a clear button.
     * Example: 3 MB of photos and 10 MB of video with the video switch off gives a button reading
     * 3 MB. With nothing selected the button is disabled and dimmed.
     */
    void cacheSummary() {
        long[] kindBytes = new long[4]; long total = 0;
        for (Entry entry : allCache) { kindBytes[cacheKind(entry)] += entry.bytes; total += entry.bytes; }
        body.addView(text("На этом телефоне", 14));
        // row() supplies the background and margins; its empty text views are removed so only
        // metric lines remain.
        LinearLayout metrics = row("", "", null); metrics.removeAllViews();
        metric(metrics, "Файлы ИРИ", size(fileBytes)); metric(metrics, "Можно очистить", size(total)); metric(metrics, "Свободно на телефоне", size(freeBytes));
        body.addView(metrics);
        body.addView(text("Кэш — скачанные копии. Сообщения, ключи, исходные файлы и отправляемые вложения сохраняются.", 13));
        body.addView(text("Выберите кэш для очистки", 14));
        LinearLayout kindRows = row("", "", null); kindRows.removeAllViews();
        String[] kindNames = {"Фото", "Видео", "Аудио", "Документы"};
        TextView clear = text("", 17); clear.setTextColor(AppAppearance.accent(this));
        Runnable updateClear = () -> {
            long selectedBytes = 0; for (int index = 0; index < 4; index++) if (cacheKinds[index]) selectedBytes += kindBytes[index];
            clear.setText("Очистить кэш · " + size(selectedBytes)); clear.setEnabled(selectedBytes > 0); clear.setAlpha(selectedBytes > 0 ? 1f : .4f);
        };
        for (int index = 0; index < kindNames.length; index++) {
            Switch category = new Switch(this); category.setText(kindNames[index] + " · " + size(kindBytes[index]));
            category.setTextColor(DirectoryStyle.ink(this)); category.setTextSize(16); category.setPadding(toDp(16), toDp(12), toDp(16), toDp(12));
            category.setChecked(cacheKinds[index]); final int selected = index;
            // Flipping a switch updates cacheKinds and relabels the button in place without
            // redrawing the list.
            category.setOnCheckedChangeListener((button, checked) -> { cacheKinds[selected] = checked; updateClear.run(); });
            kindRows.addView(category, new LinearLayout.LayoutParams(-1, -2));
        }
        kindRows.addView(clear); updateClear.run();
        clear.setOnClickListener(button -> new AlertDialog.Builder(this).setTitle("Очистить выбранный кэш?")
                .setMessage("Удалятся только скачанные копии на этом телефоне. Для повторного просмотра потребуется скачать файл заново.")
                .setNegativeButton("Отмена", null).setPositiveButton("Очистить", (dialog, which) -> clearOverview()).show());
        body.addView(kindRows);
        body.addView(text("Чаты", 14));
    }

    void metric(LinearLayout parent, String label, String value) {
        LinearLayout line = new LinearLayout(this); line.setGravity(Gravity.CENTER_VERTICAL);
        TextView left = text(label, 16); TextView right = text(value, 14); right.setTextColor(DirectoryStyle.muted(this)); right.setGravity(Gravity.END);
        line.addView(left, new LinearLayout.LayoutParams(0, -2, 1)); line.addView(right); parent.addView(line);
    }

    /**
     * Snapshots matching entries on the UI thread, then deletes on io. A file is removed only if
     * cached() still resolves to the same path and the file exists. The first failed delete stops
     * the loop and shows an error, while success reloads everything.
     */
    void clearOverview() {
        List<Entry> victims = new ArrayList<>();
        for (Entry entry : allCache) if (cacheKinds[cacheKind(entry)]) victims.add(entry);
        status.setText("Очищаем…");
        io.execute(() -> { try { for (Entry entry : victims) if (entry.removable()) { File current = cached(this, entry.value); if (current != null && current.equals(entry.file) && current.exists() && !current.delete()) throw new IOException(); }
            runOnUiThread(this::load); } catch (Exception exception) { runOnUiThread(() -> status.setText("Не все копии удалось удалить")); } });
    }

    /**
     * Filters entries for the current mode and draws them. Storage mode drops links. Tab 1 keeps
     * links, tab 0 images and videos, tab 3 voice or audio, and tab 2 whatever none of the others
     * claims.
     */
    void render() {
        body.removeAllViews();
        if (storage) body.addView(text("Очистка удаляет только скачанные копии. Оригиналы и отправляемые файлы сохраняются.", 12));
        ArrayList<Entry> shown = new ArrayList<>();
        for (Entry entry : entries) {
            if (storage && entry.link != null) continue;
            if (!storage) {
                if (tab == 1 && entry.link == null) continue;
                if (tab == 0 && !entry.media()) continue;
                if (tab == 3 && !entry.audio()) continue;
                if (tab != 1 && tab != 0 && tab != 3 && (entry.media() || entry.audio() || entry.link != null)) continue;
            }
            shown.add(entry);
        }
        // Largest cached objects first.
        if (storage) shown.sort((a, b) -> Long.compare(b.bytes, a.bytes));

        if (!storage && tab == 0) {
            // Three square tiles per row: width minus the side padding, divided by 3. At 1080 px
            // wide and density 3, (1080 − 84) / 3 gives 332 px tiles.
            int size = (getResources().getDisplayMetrics().widthPixels - toDp(28)) / 3; LinearLayout current = null; int count = 0;
            for (Entry entry : shown) {
                // A new row starts at counts 0, 3, 6…, so current is set before the first tile is
                // added.
                if (count++ % 3 == 0) { current = new LinearLayout(this); body.addView(current); }
                FrameLayout tile = new FrameLayout(this); ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackgroundColor(CabinetStyle.surface(this));
                // A missing or undecodable thumbnail leaves the plain surface color.
                try { image.setImageBitmap(MediaTransfer.preview(entry.value.optString("thumbnail"))); } catch (Exception ignored) {}
                tile.addView(image, new FrameLayout.LayoutParams(-1, -1));
                if (entry.value.optString("mime").startsWith("video/")) { TextView play = text("▶", 16); play.setTextColor(Color.WHITE); FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT); tile.addView(play, playParams); }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size); params.setMargins(toDp(1), toDp(1), toDp(1), toDp(1)); current.addView(tile, params);
                tile.setContentDescription(entry.value.optString("name", "Медиа")); tile.setOnClickListener(view -> open(entry, MediaOrigin.bounds(view))); }
            if (shown.isEmpty()) body.addView(text("Медиа пока нет", 14));
            return;
        }
        for (Entry entry : shown) {
            String title = entry.link != null ? shortLink(entry.link) : entry.audio() ? "▶ Голосовое сообщение" : entry.value.optString("name", "Файл");
            // Storage mode shows bytes on disk. Otherwise it shows plainSize when present, else
            // the larger of disk bytes and size minus 28. Example: size 1028, nothing cached and
            // no plainSize gives 1000.
            String detail = entry.link != null ? "Ссылка" : size(storage ? entry.bytes : entry.value.optLong("plainSize", Math.max(entry.bytes, entry.value.optLong("size") - 28)));
            // In selection mode a tap toggles the key, but only for removable entries; add()
            // returning false means it was already selected, so it is removed. Outside selection
            // mode the tap opens the entry.
            if (selecting) title = (selected.contains(entry.key) ? "● " : "○ ") + title; LinearLayout item = row(title, detail, () -> { if (selecting) { if (entry.removable()) { if (!selected.add(entry.key)) selected.remove(entry.key); render(); } } else open(entry); });
            if (entry.link == null && !entry.value.optString("thumbnail").isEmpty()) {
                // The decoded thumbnail is inserted at index 0 so it sits above the title; decode
                // failures are ignored.
                try { byte[] bytes = Base64.decode(entry.value.optString("thumbnail"), Base64.NO_WRAP); ImageView image = new ImageView(this); image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length)); image.setScaleType(ImageView.ScaleType.CENTER_CROP); item.addView(image, 0, new LinearLayout.LayoutParams(-1, toDp(64))); } catch (Exception ignored) {}
            } body.addView(item);
        }
        if (shown.isEmpty()) body.addView(text("Пока нет объектов", 14));
        // The free-space button appears only while something is selected, and it asks for
        // confirmation before clear().
        if (selecting && !selected.isEmpty()) body.addView(row("Освободить место · " + selected.size(), "", () -> new AlertDialog.Builder(this).setTitle("Удалить скачанные копии?").setMessage("Сообщения и ключи останутся. Повторное скачивание зависит от доступности файла на сервере.").setNegativeButton("Отмена", null).setPositiveButton("Удалить копии", (dialog, which) -> clear()).show()));
    }

    /**
     * Walks a chat's messages, skipping deleted ones, and makes one entry per attachment plus one
     * per http or https link in the text. Attachments are deduplicated by id followed by sha256,
     * links by their exact text, both in one seen set.
     */
    static List<Entry> index(Context context, SignalTransport local, String peerId, boolean grouped) throws Exception {
        JSONArray values = grouped ? GroupChat.messages(local, peerId) : local.snapshot(peerId);
        List<Entry> list = new ArrayList<>(); Set<String> seen = new HashSet<>();
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.getJSONObject(index); if (value.optBoolean("deleted")) continue;
            JSONObject attachment = ConversationFiles.attachment(value);
            if (attachment != null) {
                String key = attachment.optString("id") + attachment.optString("sha256"); if (seen.add(key)) { Entry entry = new Entry(); entry.value = attachment; entry.key = key; entry.file = cached(context, attachment); entry.bytes = entry.file != null && entry.file.isFile() ? entry.file.length() : 0; list.add(entry); }
            }
            Matcher matcher = Patterns.WEB_URL.matcher(value.optString("text"));
            while (matcher.find()) { String link = matcher.group(); if ((link.startsWith("https://") || link.startsWith("http://")) && seen.add(link)) { Entry entry = new Entry(); entry.value = new JSONObject(); entry.key = link; entry.link = link; list.add(entry); } }
        }
        return list;
    }

    /**
     * Resolves where an attachment's local copy lives. A localFile path must resolve to a file
     * directly inside the archive directory, or an IOException is thrown. An attachment with key
     * and sha256 gets a name built from a name-based UUID of id, key and sha256, plus ".view" and
     * a MIME-based suffix, so the same attachment always maps to the same file. Anything else
     * returns null.
     */
    static File cached(Context context, JSONObject attachment) throws Exception {
        File archive = MediaTransfer.root(context).getCanonicalFile();
        if (attachment.has("localFile")) { File file = new File(archive, attachment.getString("localFile")).getCanonicalFile(); if (!archive.equals(file.getParentFile())) throw new IOException(); return file; }
        if (attachment.has("key") && attachment.has("sha256")) { String mime = attachment.optString("mime"); String suffix = mime.equals("application/pdf") ? ".pdf" : mime.startsWith("image/") ? ".jpg" : mime.startsWith("video/") ? ".mp4" : MediaTransfer.extension(attachment.optString("name")); return MediaTransfer.file(context, UUID.nameUUIDFromBytes((attachment.getString("id") + attachment.getString("key") + attachment.getString("sha256")).getBytes(StandardCharsets.UTF_8)).toString(), ".view" + suffix); }
        return null;
    }

    static String shortLink(String value) { try { Uri uri = Uri.parse(value); String host = uri.getHost(); if (host != null) { List<String> path = uri.getPathSegments(); return host + (path.isEmpty() ? "" : "/" + path.get(0)) + (path.size() > 1 || uri.getQuery() != null ? "/…" : ""); } } catch (Exception ignored) {} return value; }

    void open(Entry entry) { open(entry, null); }
    /**
     * Links open through ACTION_VIEW on the UI thread. Files are resolved by
     * ConversationFiles.file on io. The viewer gets only the file name, with the chat passed as
     * peerId or groupId depending on group.
     */
    void open(Entry entry, Rect sourceBounds) {
        if (entry.link != null) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(entry.link))); } catch (Exception exception) { status.setText("Не удалось открыть ссылку"); } return; }
        status.setText("Открываем…");
        io.execute(() -> { try { File file = ConversationFiles.file(this, entry.value);
            runOnUiThread(() -> {
                status.setText("");
                MediaOrigin.open(this, new Intent(this, MediaViewerActivity.class).putExtra("file", file.getName())
                        .putExtra("mime", entry.value.optString("mime")).putExtra("name", entry.value.optString("name"))
                        .putExtra("peerId", group ? null : peer).putExtra("groupId", group ? peer : null), sourceBounds);
            }); } catch (Exception exception) { runOnUiThread(() -> status.setText("Не удалось открыть файл. Проверьте интернет.")); } });
    }

    /**
     * Copies selected before moving to io, so later taps don't change the batch. Each selected
     * removable entry is deleted only if its path still resolves the same. Selection is cleared
     * only after all deletes succeed; on failure it stays for a retry.
     */
    void clear() { Set<String> victims = new HashSet<>(selected); io.execute(() -> { try { for (Entry entry : entries) if (victims.contains(entry.key) && entry.removable()) { File current = cached(this, entry.value); if (current != null && current.equals(entry.file) && current.exists() && !current.delete()) throw new IOException(); } runOnUiThread(() -> { selected.clear(); load(); }); } catch (Exception exception) { runOnUiThread(() -> status.setText("Не все копии удалось удалить")); } }); }
    /**
     * shutdown() lets already queued work finish but accepts no new tasks.
     */
    @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }
}
