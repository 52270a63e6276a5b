/*
 * Builds the chat list and the call history screens inside the activity's body layout, and keeps
 * them up to date. chats() and calls() build the views, load data on the single-thread LOCAL_READS
 * executor and post results back to the UI thread. There render() or renderCalls() rebuilds the
 * rows, but only when a fingerprint string has changed. Edits such as pin, archive, folders and
 * deletion run on LOCAL_EDITS and reload the organizer state before re-rendering. Both screens
 * share the rows field, and the calls flag decides which renderer may touch it. An official
 * channel summary is fetched on a daemon thread, at most once per 20 seconds unless forced.
 */
package am.iri.next;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatLibrary {
    /**
     * Any entry whose id equals this string is drawn by officialChannelRow instead of the generic
     * peer row, and it skips the per-chat filters.
     */
    private static final String CHANNEL_ID = "official-channel";
    final MainActivity activity;
    /**
     * Organizer state. render reads a "chats" object holding per-chat meta (pin, archive, folder)
     * and a "folders" array of {id, name}. It is replaced as a whole by results posted from
     * background threads.
     */
    JSONObject state = new JSONObject();
    /**
     * Current chip id: "all", "unread", "groups", "self", "archive" or a folder id. Folder ids are
     * told apart by length > 10. The built-in ids are at most 7 characters, while folderEdit is
     * given UUID strings of 36 characters.
     */
    String filter = "all";
    EditText search;
    LinearLayout chips, rows, searchArea;
    InlineSearch inline;
    /**
     * searching blocks render while the inline search owns the body. calls switches the shared
     * rows field to the call list. missed narrows call batches to missed calls.
     */
    boolean searching, calls, missed;
    /**
     * Fingerprint of the last chat-list render. Setting it to "" forces the next render to
     * rebuild, even when the data is unchanged.
     */
    String lastRender = "";
    JSONArray history = new JSONArray();
    /**
     * callQuery holds the call search text. lastCalls is renderCalls' fingerprint, playing the
     * same role as lastRender.
     */
    String callQuery = "", lastCalls = "";
    /**
     * Static, so every ChatLibrary instance shares one reader thread, and reads run one at a time
     * in submission order.
     */
    static final ExecutorService LOCAL_READS =
            Executors.newSingleThreadExecutor();
    /**
     * Separate single thread for writes. The read-modify-write "toggle" in change cannot
     * interleave with another edit queued here.
     */
    static final ExecutorService LOCAL_EDITS =
            Executors.newSingleThreadExecutor();
    /**
     * Daemon thread, so a pending channel fetch does not keep the JVM alive. Requests run one at a
     * time.
     */
    private static final Executor CHANNEL_REQUESTS =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "iri-channel-preview");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Last channel summary shown. It starts as EMPTY and is replaced only by a fetched summary
     * that differs from it.
     */
    private OfficialChannelActivity.Summary channel =
            OfficialChannelActivity.Summary.EMPTY;
    /**
     * elapsedRealtime of the last fetch start. Zero means no fetch yet, or a forced refresh.
     */
    private long channelChecked;
    private boolean channelLoading;

    ChatLibrary(MainActivity activity) { this.activity = activity; }

    /**
     * Called when the screen comes back. If the channel shows unread posts but the stored read
     * mark already reaches the newest post's creation time, the badge is cleared at once. The
     * throttle is then reset so a fresh summary is requested. Does nothing on the call screen or
     * before chats() has created rows.
     */
    void channelResumed() {
        if (calls || rows == null) return;
        if (channel.created > 0 && channel.unread > 0 &&
                OfficialChannelActivity.readThrough(activity) >=
                channel.created) {
            // Copy with unread set to 0, so the badge disappears without waiting for the network
            // result.
            channel = new OfficialChannelActivity.Summary(
                    channel.title, channel.created, 0, false);
            render();
        }
        // Zero bypasses the 20-second throttle. A fetch already in flight (channelLoading) still
        // suppresses a second one.
        channelChecked = 0;
        refreshChannel();
    }

    /**
     * Callable from worker threads because the toast is posted through runOnUiThread.
     */
    void error() {
        activity.runOnUiThread(() -> Toast.makeText(activity,
                "Не удалось сохранить. Повторите попытку.",
                Toast.LENGTH_SHORT).show());
    }

    /**
     * Builds the search field, the chip strip and the scrollable row list into activity.body. It
     * then loads organizer state and peers in the background and renders. The render hook stored
     * on the activity lets other code refresh the rows.
     */
    void chats() {
        calls = false;
        final LinearLayout body = activity.body;
        // The body takes focus first. Focusing the search field calls beginSearch, so this keeps
        // the freshly built list from switching into search mode.
        body.setFocusableInTouchMode(true); body.requestFocus();
        search = new EditText(activity);
        search.setTextColor(activity.ink); search.setHint("Поиск");
        search.setSingleLine(); search.setHint("Поиск людей, чатов и медиа");
        LineIcon magnifying = new LineIcon("search", activity.muted);
        magnifying.setBounds(0, 0, activity.dp(18), activity.dp(18));
        search.setCompoundDrawables(magnifying, null, null, null);
        search.setCompoundDrawablePadding(activity.dp(10));
        search.setOnFocusChangeListener((view, focused) -> {
            if (focused) beginSearch();
        });
        search.setTextSize(16); search.setPadding(activity.dp(18), 0, activity.dp(18), 0);
        search.setBackground(activity.shape(activity.dark ? 0xFF202C33 : 0xFFF2F4F5, 24));
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(-1, activity.dp(38));
        searchLp.setMargins(activity.dp(16), activity.dp(6), activity.dp(16), activity.dp(6));
        body.addView(search, searchLp);
        HorizontalScrollView scrollChips = new HorizontalScrollView(activity);
        scrollChips.setHorizontalScrollBarEnabled(false);
        chips = activity.row();
        chips.setPadding(activity.dp(12), activity.dp(2), activity.dp(12), activity.dp(4));
        scrollChips.addView(chips); body.addView(scrollChips);
        ScrollView scroll = new ScrollView(activity);
        // Placeholder notice. The first successful render removes it with rows.removeAllViews.
        rows = activity.column(); rows.addView(activity.notice("Открываем чаты…")); scroll.addView(rows);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Each keystroke re-renders. The fingerprint includes the query text, so a changed query
        // always rebuilds the list.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            public void onTextChanged(CharSequence text, int start, int before, int count) { render(); }
            public void afterTextChanged(Editable editable) {}
        });
        activity.refreshChatRows = this::render;
        // The SignalTransport is closed by try-with-resources after both reads, before the UI
        // update runs.
        LOCAL_READS.execute(() -> {
            try (SignalTransport client = new SignalTransport(activity, true)) {
                JSONObject nextState = client.organizer();
                JSONArray nextContacts = client.peers();
                activity.runOnUiThread(() -> {
                    // If the user switched screens meanwhile, activity.body is a different layout
                    // and the loaded data is dropped rather than written into stale views.
                    if (activity.body != body) return;
                    state = nextState;
                    activity.displayPeers = nextContacts;
                    render();
                });
            } catch (Exception exception) {
                // Any failure, including one from opening the transport, appends a sign-in notice
                // below the placeholder.
                activity.runOnUiThread(() -> rows.addView(activity.notice("Войдите в аккаунт в настройках")));
            }
        });
    }

    /**
     * Switches the body into search mode. It keeps only the search field, moves it into a top bar
     * with a close button and hands the area below to InlineSearch. The guard prevents a second
     * build when focus returns to the field.
     */
    void beginSearch() {
        if (searching) return;
        searching = true; final LinearLayout body = activity.body;
        // Walks backwards so indexes stay valid. With children [search, chip scroller, list
        // scroller], index 2 and then index 1 are removed, leaving the search field at index 0.
        for (int i = body.getChildCount() - 1; i >= 1; i--) body.removeViewAt(i);
        final TextView close = activity.text("×", 22, activity.green);
        close.setPadding(activity.dp(16), activity.dp(8), 0, activity.dp(8));
        // A view can have only one parent, so the field must leave the body before it is added to
        // the top bar.
        body.removeView(search);
        LinearLayout top = activity.row(); top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams searchWeight = new LinearLayout.LayoutParams(0, activity.dp(38), 1);
        searchWeight.setMargins(activity.dp(16), activity.dp(4), 0, activity.dp(4));
        top.addView(search, searchWeight);
        close.setPadding(activity.dp(10), activity.dp(8), activity.dp(12), activity.dp(8));
        top.addView(close, new LinearLayout.LayoutParams(-2, -2));
        body.addView(top, 0);
        searchArea = activity.column();
        body.addView(searchArea, new LinearLayout.LayoutParams(-1, 0, 1));
        inline = new InlineSearch(activity); inline.attach(searchArea, search);
        // Posted so focus and the soft keyboard are requested after the new layout is attached.
        search.post(() -> {
            search.requestFocus();
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
        });
        // Closing tears down search mode and rebuilds the whole chat screen through chats().
        // lastRender is cleared so the new, empty rows container is filled even though data and
        // filter are unchanged.
        close.setOnClickListener(view -> {
            inline.close(); searching = false;
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(search.getWindowToken(), 0);
            body.removeAllViews(); lastRender = ""; chats();
        });
    }

    /**
     * Adds one filter chip, highlighted when filter equals its id. A tap sets the filter and
     * re-renders. The long-press folder menu is attached only to ids longer than 10 characters,
     * which here means folder ids.
     */
    void chip(String id, String label) {
        TextView chip = activity.text(label, 13, filter.equals(id) ? activity.green : activity.muted);
        chip.setGravity(Gravity.CENTER); chip.setPadding(activity.dp(11), 0, activity.dp(11), 0);
        chip.setBackground(activity.shape(filter.equals(id)
                ? (activity.dark ? 0xFF174D3C : 0xFFD9FDD3) : (activity.dark ? 0xFF202C33 : 0xFFF2F4F5), 22));
        LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(-2, activity.dp(30));
        chipLp.rightMargin = activity.dp(6); chips.addView(chip, chipLp);
        chip.setOnClickListener(view -> { filter = id; render(); });
        if (id.length() > 10) chip.setOnLongClickListener(view -> { folderMenu(id, label); return true; });
    }

    /**
     * Returns the per-chat meta, or a new empty object when the state has no "chats" or no entry
     * for the id. Callers can therefore call optBoolean/optString without null checks.
     */
    JSONObject meta(String id) {
        JSONObject chats = state.optJSONObject("chats");
        return chats == null || chats.optJSONObject(id) == null ? new JSONObject() : chats.optJSONObject(id);
    }

    /**
     * Throttled channel fetch. Example: checked at 100,000 ms and called at 115,000 returns early
     * (15,000 < 20,000), while a call at 121,000 starts a fetch.
     */
    private void refreshChannel() {
        long now = SystemClock.elapsedRealtime();
        if (channelLoading || (channelChecked != 0 &&
                now - channelChecked < 20_000)) return;
        channelLoading = true; channelChecked = now;
        CHANNEL_REQUESTS.execute(() -> {
            OfficialChannelActivity.Summary next =
                    OfficialChannelActivity.fetchSummary(activity);
            activity.runOnUiThread(() -> {
                // Cleared before the checks below, so a dropped or null result still lets later
                // refreshes run.
                channelLoading = false;
                // The result is ignored if the activity now uses another ChatLibrary, is
                // finishing, got nothing, or got a summary equal to the current one. Only a real
                // change triggers a render.
                if (activity.library != this || activity.isFinishing() ||
                        next == null || next.equals(channel)) return;
                channel = next; render();
            });
        });
    }

    /**
     * Kept as a single instance so removeCallbacks can cancel the previously scheduled deferred
     * render before posting a new one.
     */
    final Runnable deferredRender = this::render;

    /**
     * Rebuilds chips and chat rows. It returns early in search or call mode, or before views
     * exist. It also asks for a throttled channel refresh.
     */
    void render() {
        if (searching || calls || rows == null || activity.body == null) return;
        refreshChannel();
        // While a swipeable row is being touched, rebuilding would destroy it mid-gesture. The
        // render is postponed by 120 ms and retried, replacing any earlier pending retry.
        for (int index = 0; index < rows.getChildCount(); index++) {
            View row = rows.getChildAt(index);
            if (row instanceof SwipeReplyLayout && ((SwipeReplyLayout) row).touching) {
                rows.removeCallbacks(deferredRender);
                rows.postDelayed(deferredRender, 120);
                return;
            }
        }
        // The fingerprint covers everything the list depends on: peers, organizer state, filter,
        // query and the channel's string form. Identical input skips all view work.
        String nextRender = activity.displayPeers.toString() + state.toString() +
                filter + search.getText().toString() + channel;
        if (lastRender.equals(nextRender)) return;
        lastRender = nextRender;
        chips.removeAllViews();
        chip("all", "Все"); chip("unread", "Непрочитанные"); chip("groups", "Группы");
        // The self-employed chip appears when any peer has that business kind, or when it is
        // already the active filter, so the selected chip does not vanish.
        boolean selfEmployed = false;
        for (int index = 0; index < activity.displayPeers.length(); index++) {
            if ("self_employed".equals(activity.displayPeers.optJSONObject(index).optString("businessKind"))) selfEmployed = true;
        }
        if (selfEmployed || filter.equals("self")) chip("self", "Самозанятые");
        JSONArray folders = state.optJSONArray("folders");
        if (folders != null) for (int index = 0; index < folders.length(); index++) chip(folders.optJSONObject(index).optString("id"), folders.optJSONObject(index).optString("name"));
        chip("archive", "Архив");
        // New folders get a random UUID id. Its 36-character length is what makes chip() and the
        // row filter treat it as a folder.
        TextView add = activity.button("+", "Создать папку", () -> folderEdit(UUID.randomUUID().toString(), ""));
        chips.addView(add);
        rows.removeAllViews(); String query = search.getText().toString().toLowerCase(Locale.ROOT);
        // The notes entry appears only under "all" and when the query is empty or a substring of
        // its label. For example, a partial word of the label keeps it; an unrelated query hides
        // it.
        if (filter.equals("all") && (query.isEmpty() || "мои заметки".contains(query))) {
            TextView saved = activity.notice("▤   Мои заметки"); saved.setTextColor(activity.green);
            saved.setMinHeight(activity.dp(44)); saved.setPadding(activity.dp(20), activity.dp(10), activity.dp(20), activity.dp(10));
            saved.setOnClickListener(view -> activity.startActivity(new Intent(activity, NotesActivity.class)));
            rows.addView(saved);
        }
        int shown = 0;
        ArrayList<JSONObject> orderedPeers = new ArrayList<>();
        for (int index = 0; index < activity.displayPeers.length(); index++)
            orderedPeers.add(activity.displayPeers.optJSONObject(index));
        // The channel entry is added under "all", or under "unread" only when it has unread posts.
        // The query must be empty or a substring of the fixed channel search string.
        boolean showChannel = (filter.equals("all") || (filter.equals("unread") &&
                channel.unread > 0)) && (query.isEmpty() ||
                "ири".contains(query));
        if (showChannel) orderedPeers.add(channel.listEntry());
        // Pinned chats come first, then newer "time" first. Example: a pinned chat with time 5
        // precedes an unpinned one with time 9, and among unpinned chats time 9 precedes 5.
        // ArrayList.sort is stable, so ties keep peer order.
        orderedPeers.sort((left, right) -> {
            int pinned = Boolean.compare(meta(right.optString("id")).optBoolean("pin"), meta(left.optString("id")).optBoolean("pin"));
            return pinned != 0 ? pinned : Long.compare(right.optLong("time"), left.optLong("time"));
        });
        for (JSONObject peer : orderedPeers) {
            String id = peer.optString("id"); String name = peer.optString("name", "Переписка");
            // The channel row is counted and drawn directly. Its visibility was already decided by
            // showChannel above.
            if (CHANNEL_ID.equals(id)) {
                shown++;
                rows.addView(officialChannelRow());
                continue;
            }
            JSONObject meta = meta(id);
            // A chat is skipped when any test fails. Its lowercased name must contain the query,
            // or its phone must. Archived state must match the "archive" filter, so archived chats
            // appear only there and unarchived ones everywhere else. "unread" needs a non-zero
            // count, "groups" needs a group, "self" needs a non-group self-employed peer, and a
            // folder filter needs the meta folder to equal it.
            if (!(name.toLowerCase(Locale.ROOT).contains(query) || peer.optString("phone").contains(query))
                    || filter.equals("archive") != meta.optBoolean("archive") || (filter.equals("unread") && peer.optInt("unread") == 0) || (filter.equals("groups") && !peer.optBoolean("group")) || (filter.equals("self") && (peer.optBoolean("group") || !peer.optString("businessKind").equals("self_employed"))) || (filter.length() > 10 && !filter.equals(meta.optString("folder")))) continue;
            // The row tag is the chat id, and SwipeReplyLayout rows are the ones render checks for
            // an active touch.
            shown++; SwipeReplyLayout row = new SwipeReplyLayout(activity); row.setTag(id); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(activity.dp(16), activity.dp(7), activity.dp(16), activity.dp(7));
            ImageView avatar = new ImageView(activity); avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.setBackground(activity.shape(activity.dark ? 0xFF203E36 : 0xFFD9EEE5, 28)); avatar.setClipToOutline(true);
            // Decode failures are swallowed, leaving only the round background.
            try { byte[] image = Base64.decode(peer.optString("avatar"), Base64.NO_WRAP); avatar.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length)); } catch (Exception ignored) {}
            // With no avatar string, a letter tile is shown instead: the first character of the
            // name uppercased, or "?" for an empty name. It uses the same background shape.
            if (peer.optString("avatar").isEmpty()) { TextView initials = activity.text(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(), 23, activity.green); initials.setGravity(Gravity.CENTER); initials.setBackground(avatar.getBackground()); row.addView(initials, new LinearLayout.LayoutParams(activity.dp(46), activity.dp(46))); }
            else row.addView(avatar, new LinearLayout.LayoutParams(activity.dp(46), activity.dp(46)));
            LinearLayout text = activity.column(); text.setPadding(activity.dp(14), 0, activity.dp(8), 0); TextView title = activity.text(name, 16, activity.ink); title.setTypeface(null, Typeface.BOLD); title.setSingleLine(); title.setEllipsize(TextUtils.TruncateAt.END); text.addView(title); TextView preview = activity.text(peer.optString("preview"), 14, activity.muted); preview.setSingleLine(); preview.setEllipsize(TextUtils.TruncateAt.END); text.addView(preview);
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            // The date column has a minimum width, and the time is shown only for positive
            // timestamps, formatted by compactDate.
            LinearLayout side = activity.column(); side.setGravity(Gravity.RIGHT); side.setMinimumWidth(activity.dp(64)); long chatTime = peer.optLong("time"); if (chatTime > 0) { TextView date = activity.text(compactDate(chatTime), 11, activity.muted); date.setSingleLine(true); date.setGravity(Gravity.RIGHT); side.addView(date, new LinearLayout.LayoutParams(-1, -2)); }
            int unread = peer.optInt("unread"); if (unread > 0) { TextView count = activity.text(String.valueOf(unread), 12, 0xFFFFFFFF); count.setPadding(activity.dp(7), activity.dp(2), activity.dp(7), activity.dp(2)); count.setBackground(activity.shape(activity.green, 14)); side.addView(count, new LinearLayout.LayoutParams(-2, -2)); }
            if (meta.optBoolean("pin")) side.addView(activity.text("Закреплён", 10, activity.muted));
            LinearLayout.LayoutParams sideLp = new LinearLayout.LayoutParams(-2, -2); sideLp.gravity = Gravity.TOP; row.addView(side, sideLp);
            rows.addView(row);
            // Groups open GroupActivity with "groupId"; other chats open NetworkChatActivity with
            // "peerId". Both get the chat id.
            row.setOnClickListener(view -> activity.startActivity(new Intent(activity, peer.optBoolean("group") ? GroupActivity.class : NetworkChatActivity.class).putExtra(peer.optBoolean("group") ? "groupId" : "peerId", id)));
            row.setOnLongClickListener(view -> { chatMenu(peer); return true; });
            // Swipe gestures flip pin and archive through change with "toggle". The new value is
            // worked out on the edit thread from stored state, not from this row's snapshot.
            row.reply = () -> change("pin", id, "toggle"); row.left = () -> change("archive", id, "toggle");
        }
        // The empty message depends on the filter: an invitation to start chatting under "all", a
        // folder-empty note otherwise.
        if (shown == 0) rows.addView(activity.notice(filter.equals("all") ? "Начните переписку кнопкой сверху" : "В этой папке пока нет чатов"));
    }

    /**
     * Draws the channel entry from the current summary: fixed title with a check badge, the
     * summary title as preview, its date and a red unread count. It is a plain row, not a
     * SwipeReplyLayout, so it has no swipe actions and is ignored by render's touch check.
     */
    private View officialChannelRow() {
        LinearLayout row = activity.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(activity.dp(16), activity.dp(8), activity.dp(16),
                activity.dp(8));
        TextView icon = activity.text("И", 20, activity.green);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(activity.shape(activity.dark ?
                0xFF203E36 : 0xFFD9EEE5, 28));
        row.addView(icon, new LinearLayout.LayoutParams(activity.dp(46),
                activity.dp(46)));

        LinearLayout text = activity.column();
        LinearLayout titleRow = activity.row();
        text.setPadding(activity.dp(14), 0, 0, 0);
        TextView title = activity.text("ИРИ", 16, activity.ink);
        title.setTypeface(null, Typeface.BOLD);
        TextView badge = activity.text("  ✓", 14, 0xFF2588DF);
        badge.setContentDescription("Официальный канал");
        titleRow.addView(title);
        titleRow.addView(badge);
        TextView preview = activity.text(channel.title, 14, activity.muted);
        preview.setSingleLine();
        preview.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(titleRow);
        text.addView(preview);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));

        LinearLayout side = activity.column();
        side.setGravity(Gravity.END);
        if (channel.created > 0)
            side.addView(activity.text(compactDate(channel.created), 11,
                    activity.muted));
        // unreadLabel supplies both the visible count and the accessibility description.
        if (channel.unread > 0) {
            TextView count = activity.text(channel.unreadLabel(), 12,
                    0xFFFFFFFF);
            count.setContentDescription("Непрочитанных: " +
                    channel.unreadLabel());
            count.setPadding(activity.dp(7), activity.dp(2), activity.dp(7),
                    activity.dp(2));
            count.setBackground(activity.shape(0xFFBA2438, 14));
            side.addView(count);
        }
        row.addView(side);
        row.setOnClickListener(view -> activity.startActivity(new Intent(
                activity, OfficialChannelActivity.class)));
        return row;
    }

    /**
     * Applies one organizer edit on LOCAL_EDITS, then reloads state and re-renders on the UI
     * thread. The value "toggle" is resolved against stored meta: a missing entry counts as false,
     * so the first toggle writes "true" and the next writes "false".
     */
    void change(String op, String peer, String value) {
        LOCAL_EDITS.execute(() -> {
            try (SignalTransport client = new SignalTransport(activity, true)) {
                String nextValue = value;
                if (nextValue.equals("toggle")) {
                    // getJSONObject throws when the organizer has no "chats" object. The exception
                    // lands in the catch and shows the save-error toast.
                    JSONObject current = client.organizer().getJSONObject("chats").optJSONObject(peer);
                    nextValue = String.valueOf(!(current != null && current.optBoolean(op)));
                }
                client.organize(op, peer, nextValue);
                JSONObject nextState = client.organizer();
                activity.runOnUiThread(() -> { state = nextState; render(); });
            } catch (Exception exception) { error(); }
        });
    }

    /**
     * Asks for confirmation, then deletes the conversation on LOCAL_EDITS. It reloads peers and
     * updates the "Чаты" navigation badge with the summed unread count. Example: peers with 2, 0
     * and 5 unread give a badge of 7.
     */
    void confirmDelete(JSONObject chat) {
        new AlertDialog.Builder(activity).setTitle("Удалить чат у вас?")
                .setMessage("Переписка исчезнет из ваших чатов, счётчик непрочитанных сбросится. У собеседника сообщения останутся. Новое сообщение снова покажет чат. Данные делового кабинета сохранятся.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Удалить чат", (dialog, button) -> {
                    // The body is captured when the user confirms, and the UI update is skipped if
                    // the screen changed before the delete finished.
                    LinearLayout expectedBody = activity.body;
                    LOCAL_EDITS.execute(() -> {
                        try (SignalTransport client = new SignalTransport(activity, true)) {
                            client.deleteConversation(chat.getString("id"));
                            JSONArray nextContacts = client.peers();
                            int total = 0;
                            for (int index = 0; index < nextContacts.length(); index++)
                                total += nextContacts.optJSONObject(index).optInt("unread");
                            int nextTotal = total;
                            activity.runOnUiThread(() -> {
                                if (activity.body != expectedBody) return;
                                activity.displayPeers = nextContacts;
                                activity.updateNavBadge("Чаты", nextTotal);
                                // lastRender is cleared so the list rebuilds even if the
                                // fingerprint would otherwise match.
                                lastRender = ""; render();
                            });
                        } catch (Exception exception) { activity.runOnUiThread(this::error); }
                    });
                }).show();
    }

    /**
     * Long-press menu for a chat. Items 0 and 1 write the negation of the pin/archive meta
     * captured when the menu opened. Item 2 opens a folder picker. Item 3 deletes personal chats
     * and does nothing for groups, whose label there is a cancel.
     */
    void chatMenu(JSONObject peer) {
        String id = peer.optString("id"); JSONObject meta = meta(id);
        new AlertDialog.Builder(activity).setTitle(peer.optString("name")).setItems(new String[]{meta.optBoolean("pin") ? "Открепить" : "Закрепить", meta.optBoolean("archive") ? "Вернуть из архива" : "В архив", "Переместить в папку", peer.optBoolean("group") ? "Отмена" : "Удалить чат"}, (dialog, index) -> {
            if (index == 3) { if (!peer.optBoolean("group")) confirmDelete(peer); return; }
            if (index < 2) { change(index == 0 ? "pin" : "archive", id, String.valueOf(!meta.optBoolean(index == 0 ? "pin" : "archive"))); return; }
            // names[0] means "no folder", and entry k maps to folders[k-1]. Example: two folders
            // give three names, and picking 2 assigns folders[1]. With no folders array, the loop
            // runs zero times and only index 0 can be chosen.
            JSONArray folders = state.optJSONArray("folders"); String[] names = new String[(folders == null ? 0 : folders.length()) + 1]; names[0] = "Без папки";
            for (int folder = 0; folder < names.length - 1; folder++) names[folder + 1] = folders.optJSONObject(folder).optString("name");
            new AlertDialog.Builder(activity).setTitle("Папка").setItems(names, (dialog2, folder) -> change("folderFor", id, folder == 0 ? "" : folders.optJSONObject(folder - 1).optString("id"))).show();
        }).show();
    }

    /**
     * Creates or renames a folder under the given id. Input is capped at 40 characters by the
     * filter. Names that are blank after trimming are ignored, while accepted names are saved
     * untrimmed.
     */
    void folderEdit(String id, String current) {
        EditText name = new EditText(activity); name.setText(current); name.setHint("Название папки"); name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        new AlertDialog.Builder(activity).setTitle(current.isEmpty() ? "Новая папка" : "Название папки").setView(name)
                .setNegativeButton("Отмена", null).setPositiveButton("Сохранить", (dialog, index) -> {
                    if (!name.getText().toString().trim().isEmpty()) change("folder", id, name.getText().toString());
                }).show();
    }

    /**
     * Folder long-press menu: rename reuses folderEdit with the same id, delete asks first.
     */
    void folderMenu(String id, String name) {
        new AlertDialog.Builder(activity).setTitle(name).setItems(new String[]{"Переименовать", "Удалить папку"}, (dialog, index) -> {
            if (index == 0) folderEdit(id, name);
            else new AlertDialog.Builder(activity).setMessage("Удалить только папку? Чаты и сообщения сохранятся.").setNegativeButton("Отмена", null).setPositiveButton("Удалить", (dialog2, index2) -> { filter = "all"; change("removeFolder", id, ""); }).show();
        }).show();
    }

    /**
     * Compares the yyyyMMdd form of the timestamp and of now in the default time zone. The same
     * day gives "HH:mm", e.g. "14:05"; any other day gives a day and short month, e.g. "3 мар".
     */
    String compactDate(long millis) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        return new SimpleDateFormat(day.format(new Date(millis)).equals(day.format(new Date())) ? "HH:mm" : "d MMM", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Builds the call screen: search field, "all/missed" segment and a list that reuses the rows
     * field. Setting calls makes render return early. History loads in two steps. The
     * callHistory(false) result is rendered first, then a callHistory(true) result from
     * activity.files replaces it, and each step checks that the body is still current.
     */
    void calls() {
        calls = true;
        LinearLayout body = activity.body;
        EditText searchCalls = new EditText(activity);
        searchCalls.setHint("Поиск звонков");
        DirectoryStyle.search(searchCalls);
        searchCalls.setTextSize(15);
        searchCalls.setMinHeight(activity.dp(38));
        searchCalls.setPadding(activity.dp(12), activity.dp(6), activity.dp(12), activity.dp(6));
        LinearLayout.LayoutParams callSearchLp = new LinearLayout.LayoutParams(-1, -2);
        callSearchLp.setMargins(activity.dp(16), activity.dp(4), activity.dp(16), activity.dp(4));
        searchCalls.setLayoutParams(callSearchLp);
        body.addView(searchCalls);
        searchCalls.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int start,int count,int after){}
            public void onTextChanged(CharSequence s,int start,int before,int count){
                callQuery=s.toString(); renderCalls(); }
            public void afterTextChanged(Editable s){}});
        LinearLayout segment = activity.row();
        String[] modes = {"Все", "Пропущенные"};
        for (int i = 0; i < modes.length; i++) {
            final String mode = modes[i];
            TextView chip = activity.text(mode, 14, activity.green);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(activity.dp(11), 0, activity.dp(11), 0);
            chip.setBackground(activity.shape(activity.paper, 24));
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-2, activity.dp(30));
            chipParams.setMargins(activity.dp(12), activity.dp(2), 0, activity.dp(4));
            segment.addView(chip, chipParams);
            chip.setOnClickListener(view -> {
                // Only the tapped chip is highlighted. Before any tap neither chip is, and missed
                // starts false.
                missed = mode.equals("Пропущенные");
                for (int child = 0; child < segment.getChildCount(); child++)
                    segment.getChildAt(child).setBackground(activity.shape(segment.getChildAt(child) == chip ? (activity.dark ? 0xFF24483C : 0xFFD9EEE5) : activity.paper, 24));
                renderCalls();
            });
        }
        body.addView(segment);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(rows = activity.column()); body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LOCAL_READS.execute(() -> {
            try (SignalTransport client = new SignalTransport(activity, true)) {
                JSONArray localHistory = client.callHistory(false);
                activity.runOnUiThread(() -> {
                    if (activity.body != body) return;
                    history = localHistory; renderCalls();
                });
                // The second load is queued from inside the first task, so it starts only after
                // the first result has been posted. Its failures are ignored, leaving the first
                // result on screen.
                activity.files.execute(() -> {
                    try (SignalTransport remoteClient = new SignalTransport(activity, true)) {
                        JSONArray nextHistory = remoteClient.callHistory(true);
                        activity.runOnUiThread(() -> {
                            if (activity.body != body) return;
                            history = nextHistory; renderCalls();
                        });
                    } catch (Exception ignored) {}
                });
            } catch (Exception exception) { error(); }
        });
    }

    /**
     * Participants other than the user. Null entries and those marked self are dropped, and a
     * missing array yields an empty one.
     */
    JSONArray members(JSONObject call) {
        JSONArray source = call.optJSONArray("participants"); JSONArray others = new JSONArray();
        if (source != null) for (int index = 0; index < source.length(); index++) {
            JSONObject person = source.optJSONObject(index); if (person != null && !person.optBoolean("self")) others.put(person);
        }
        return others;
    }

    /**
     * Group calls are named from the other participants. None gives a generic label; more than 3
     * gives the first name plus "и ещё" and the count minus one, e.g. 5 others become "A и ещё 4".
     * 1 to 3 names are joined with ", ". Personal calls take the name of the matching peer id from
     * displayPeers, with a fallback.
     */
    String callName(JSONObject call) {
        if (call.optBoolean("group")) {
            JSONArray items = members(call);
            if (items.length() == 0) return "Групповой звонок";
            if (items.length() > 3) return items.optJSONObject(0).optString("name", "Участник") + " и ещё " + (items.length() - 1);
            ArrayList<String> names = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) names.add(items.optJSONObject(i).optString("name", "Участник"));
            return TextUtils.join(", ", names);
        }
        for (int i = 0; i < activity.displayPeers.length(); i++)
            if (activity.displayPeers.optJSONObject(i).optString("id").equals(call.optString("peer")))
                return activity.displayPeers.optJSONObject(i).optString("name", "Собеседник");
        return "Собеседник";
    }

    /**
     * Video is an integer flag equal to 1. A missed call is labelled missed whatever its
     * direction, otherwise outgoing or incoming.
     */
    String callKind(JSONObject c) {
        return (c.optInt("video") == 1 ? "Видео" : "Аудио") + " · " +
                (c.optBoolean("missed") ? "Пропущенный" :
                c.optString("direction").equals("outgoing") ? "Исходящий" : "Входящий");
    }

    /**
     * Group calls with other participants stack up to three 30dp photos. The first sits at (0,0),
     * the second at (20,20) and the third at (20,0). Personal calls show one 46dp photo. A group
     * with no recorded participants falls back to a people icon.
     */
    View callAvatar(JSONObject call) {
        FrameLayout frame = new FrameLayout(activity);
        JSONArray items = members(call);
        if (call.optBoolean("group") && items.length() > 0) {
            for (int i = 0; i < Math.min(3, items.length()); i++) {
                JSONObject person = items.optJSONObject(i);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(activity.dp(30), activity.dp(30));
                lp.leftMargin = activity.dp(i == 0 ? 0 : 20); lp.topMargin = activity.dp(i == 1 ? 20 : 0);
                frame.addView(ParticipantPhoto.create(activity, person.optString("id"),
                        person.optString("name"), 30), lp);
            }
            return frame;
        }
        if (!call.optBoolean("group")) {
            String peerId = call.optString("peer");
            frame.addView(ParticipantPhoto.create(activity, peerId, callName(call), 46));
            return frame;
        }
        TextView group = activity.text("", 22, activity.green); activity.setIcon(group, "people", activity.green);
        frame.addView(group, new FrameLayout.LayoutParams(activity.dp(46), activity.dp(46))); return frame;
    }

    /**
     * Key for merging consecutive calls. Personal calls key on group flag and peer. Group calls
     * also add the sorted ids of the other participants, so the same people in any order match,
     * e.g. "true:g1:[a, b]".
     */
    String batchKey(JSONObject call) {
        ArrayList<String> memberIds = new ArrayList<>(); JSONArray items = members(call);
        for (int i = 0; i < items.length(); i++) memberIds.add(items.optJSONObject(i).optString("id"));
        Collections.sort(memberIds);
        return call.optBoolean("group") + ":" + call.optString("peer") + ":" + (call.optBoolean("group") ? memberIds.toString() : "");
    }

    /**
     * Splits history into runs of consecutive calls with equal batchKey. Example: keys A, A, B, A
     * give three batches: [A, A], [B], [A]. In missed mode non-missed calls are left out, but
     * still decide batch boundaries, and batches left empty are removed.
     */
    ArrayList<JSONArray> callBatches() {
        ArrayList<JSONArray> result = new ArrayList<>(); JSONArray current = null; String lastKey = "";
        for (int i = 0; i < history.length(); i++) {
            JSONObject call = history.optJSONObject(i); String key = batchKey(call);
            if (current == null || !lastKey.equals(key)) { current = new JSONArray(); result.add(current); lastKey = key; }
            if (!missed || call.optBoolean("missed")) current.put(call);
        }
        result.removeIf(items -> items.length() == 0); return result;
    }

    /**
     * Rebuilds the call list when history, peers, the missed flag or the query changed. Each batch
     * becomes one row built from its first call, with a "(n)" suffix when the batch has n > 1
     * calls, and a red name when that first call was missed.
     */
    void renderCalls() {
        if (!calls || rows == null) return;
        String next=history.toString()+activity.displayPeers.toString()+missed+callQuery;
        if(next.equals(lastCalls)) return; lastCalls=next;
        ScrollView calScroll=(rows.getParent() instanceof ScrollView)
                ?(ScrollView)rows.getParent():null;
        // The scroll offset is read before the rows are cleared. The restore is posted so it runs
        // after the rebuilt rows are laid out; otherwise the list would jump to the top on each
        // refresh.
        int calY=calScroll==null?0:calScroll.getScrollY();
        if(calScroll!=null) rows.post(()->calScroll.scrollTo(0,calY)); 
    rows.removeAllViews();
        DirectoryStyle.section(rows, callQuery.isEmpty()?"Недавние":"Результаты поиска"); int total = 0;
        for (JSONArray entries : callBatches()) {
            JSONObject first = entries.optJSONObject(0);
            // The query is matched against the display name of the batch's first call,
            // case-insensitively.
            if (!callName(first).toLowerCase(Locale.ROOT).contains(
                    callQuery.toLowerCase(Locale.ROOT))) continue;
            // Works on a copy built by parsing the first entry's string, so adding "recentCalls"
            // does not alter the history objects. A copy that fails is skipped.
            JSONObject call; try { call = new JSONObject(first.toString()); call.put("recentCalls", entries); } catch (Exception ignored) { continue; }
            total++; LinearLayout row = activity.row(); row.setPadding(activity.dp(16), activity.dp(7), activity.dp(12), activity.dp(7));
            LinearLayout.LayoutParams avatar = new LinearLayout.LayoutParams(activity.dp(50), activity.dp(50)); avatar.rightMargin = activity.dp(12);
            row.addView(callAvatar(call), avatar);
            LinearLayout text = activity.column(); TextView name = activity.text(callName(call) + (entries.length() > 1 ? " (" + entries.length() + ")" : ""), 16, call.optBoolean("missed") ? 0xFFDF4545 : activity.ink);
            name.setTypeface(null, Typeface.BOLD); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); text.addView(name);
            text.addView(activity.text(callKind(call), 12, activity.muted)); row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout side = activity.column(); side.setGravity(Gravity.RIGHT); side.addView(activity.text(compactDate(call.optLong("created")), 11, activity.muted));
            TextView open = activity.button("\u24d8", "Данные о звонке", () -> callDetails(call)); side.setOrientation(LinearLayout.HORIZONTAL); side.setGravity(Gravity.CENTER_VERTICAL); side.addView(open, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48))); row.addView(side);
            // Tapping the row repeats the call with the same media, as recorded in the call's
            // video flag.
            row.setOnClickListener(view -> repeatCall(call, call.optInt("video") == 1));
            rows.addView(row);
        }
        if (total == 0) rows.addView(activity.notice(missed ? "Пропущенных звонков нет" : "Звонков пока нет"));
    }

    /**
     * Shows a sheet with call details. It includes the date with seconds and a duration where -1
     * means not recorded; e.g. 125 seconds shows as 2:05. The batch's recent calls are listed when
     * more than one, and group calls list every participant, including the user, with joined, not
     * joined, or unknown when "joined" is null.
     */
    void callDetails(JSONObject call) {
        LinearLayout box = activity.column(); box.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(12));
        box.addView(callAvatar(call), new LinearLayout.LayoutParams(activity.dp(50), activity.dp(50)));
        box.addView(activity.text(callName(call), 20, activity.ink));
        box.addView(activity.text(callKind(call), 15, activity.muted));
        box.addView(activity.text(new SimpleDateFormat("d MMMM yyyy, HH:mm:ss", Locale.getDefault()).format(new Date(call.optLong("created"))), 14, activity.muted));
        int duration = call.optInt("durationSeconds", -1);
        box.addView(activity.text(duration < 0 ? "Длительность не сохранена" : String.format(Locale.getDefault(), "Длительность: %d:%02d", duration / 60, duration % 60), 14, activity.muted));
        JSONArray recent = call.optJSONArray("recentCalls");
        if (recent != null && recent.length() > 1) {
            box.addView(activity.text("Последние вызовы", 17, activity.ink));
            for (int i = 0; i < recent.length(); i++) { JSONObject item = recent.optJSONObject(i); box.addView(activity.text(new SimpleDateFormat("dd.MM HH:mm:ss", Locale.getDefault()).format(new Date(item.optLong("created"))) + " · " + callKind(item), 13, activity.muted)); }
        }
        if (call.optBoolean("group")) {
            box.addView(activity.text("Участники разговора", 17, activity.ink));
            JSONArray items = call.optJSONArray("participants");
            if (items == null || items.length() == 0) {
                box.addView(activity.text("Состав этого звонка не сохранён. Текущий состав группы здесь не используется.", 14, activity.muted));
            } else for (int i = 0; i < items.length(); i++) {
                JSONObject person = items.optJSONObject(i); LinearLayout personRow = activity.row(); personRow.setPadding(0, activity.dp(8), 0, activity.dp(8));
                personRow.addView(ParticipantPhoto.create(activity, person.optString("id"), person.optString("name"), 36), new LinearLayout.LayoutParams(activity.dp(36), activity.dp(36)));
                LinearLayout details = activity.column(); details.setPadding(activity.dp(10), 0, 0, 0); details.addView(activity.text(person.optString("name", "Участник") + (person.optBoolean("self") ? " · Вы" : ""), 15, activity.ink));
                details.addView(activity.text(person.isNull("joined") ? "Приглашён · участие не сохранено"
                        : person.optBoolean("joined") ? "Присоединился" : "Приглашён, не присоединился", 12, activity.muted));
                personRow.addView(details, new LinearLayout.LayoutParams(0, -2, 1));
                if (!person.optBoolean("self")) personRow.addView(activity.button("\u24d8", "О контакте: " + person.optString("name"), () -> activity.startActivity(new Intent(activity, AccountActivity.class).putExtra("peerId", person.optString("id")))));
                box.addView(personRow);
            }
        }
        // Repeat buttons are disabled while a personal or group call is active, and for group
        // calls with no other recorded participants.
        LinearLayout actions = activity.row(); boolean repeatEnabled = !PersonalCalls.get(activity).active && !GroupCalls.get(activity).active && (!call.optBoolean("group") || members(call).length() > 0);
        // Group calls get only audio and video actions. Personal calls also get message and
        // contact card, both opened with the call's peer id.
        String[] glyphs = call.optBoolean("group") ? new String[]{"phone", "video"} : new String[]{"phone", "video", "chat", "more"};
        String[] labels = {"Аудиозвонок", "Видеозвонок", "Написать сообщение", "Карточка контакта"}; String[] short_labels = {"Звонок", "Видео", "Сообщение", "Данные"};
        for (int i = 0; i < glyphs.length; i++) { final int index = i; TextView button = activity.button("", labels[i], () -> {
            if (index < 2) repeatCall(call, index == 1);
            else activity.startActivity(new Intent(activity, index == 2 ? NetworkChatActivity.class : AccountActivity.class).putExtra("peerId", call.optString("peer")));
        }); activity.setIcon(button, glyphs[i], activity.green); if (i < 2) button.setEnabled(repeatEnabled); LinearLayout item = new LinearLayout(activity); item.setOrientation(LinearLayout.VERTICAL); item.setGravity(Gravity.CENTER); item.addView(button, new LinearLayout.LayoutParams(-1, activity.dp(42))); TextView label = new TextView(activity); label.setText(short_labels[i]); label.setTextSize(12); label.setGravity(Gravity.CENTER); item.addView(label); actions.addView(item, new LinearLayout.LayoutParams(0, activity.dp(70), 1)); }
        // Index 5 follows the five views added above (avatar, name, kind, date, duration), so
        // actions sit before the recent-calls and participants sections.
        box.addView(actions, 5);
        // Also inserted at index 5, which pushes the action row down. The rejoin button therefore
        // appears directly above it.
        if (call.optBoolean("canRejoin")) box.addView(activity.button("Присоединиться к звонку", "Присоединиться к звонку", () -> activity.startActivity(new Intent(activity, GroupCallActivity.class).putExtra("rejoinRoom", call.optString("id")))), 5);
        ScrollView scroll = new ScrollView(activity); scroll.addView(box);
        DirectoryStyle.sheet(activity, "Данные о звонке", scroll);
    }

    /**
     * Re-reads callHistory(true) off the UI thread and uses the entry with the same id if present;
     * with several matches the last one wins. A rejoinable call opens the group call screen for
     * that room; otherwise startRepeat decides. Any failure shows a connection toast.
     */
    void repeatCall(JSONObject call, boolean video) {
        activity.files.execute(() -> {
            try (SignalTransport client = new SignalTransport(activity, true)) {
                JSONArray recent = client.callHistory(true); JSONObject latest = call;
                for (int i = 0; i < recent.length(); i++) if (call.optString("id").equals(recent.getJSONObject(i).optString("id"))) latest = recent.getJSONObject(i);
                JSONObject target = latest; activity.runOnUiThread(() -> {
                    if (target.optBoolean("canRejoin")) activity.startActivity(new Intent(activity, GroupCallActivity.class).putExtra("rejoinRoom", target.optString("id")));
                    else startRepeat(target, video);
                });
            } catch (Exception ignored) { activity.runOnUiThread(() -> Toast.makeText(activity, "Не удалось проверить звонок. Проверьте связь.", Toast.LENGTH_LONG).show()); }
        });
    }

    /**
     * Refuses while a personal or group call is active. Personal calls open CallActivity with the
     * peer, name and video flag. Group calls re-invite the other participants' ids, passed as a
     * JSON array string with the group id and the previous call id. Zero or more than 3 invitees
     * are rejected with a toast.
     */
    void startRepeat(JSONObject call, boolean video) {
        if (PersonalCalls.get(activity).active || GroupCalls.get(activity).active) { Toast.makeText(activity, "Сначала завершите текущий звонок", Toast.LENGTH_SHORT).show(); return; }
        if (!call.optBoolean("group")) { activity.startActivity(new Intent(activity, CallActivity.class).putExtra("remote", call.optString("peer")).putExtra("name", callName(call)).putExtra("video", video)); return; }
        JSONArray previous = members(call), invite = new JSONArray(); for (int i = 0; i < previous.length(); i++) invite.put(previous.optJSONObject(i).optString("id"));
        if (invite.length() == 0 || invite.length() > 3) { Toast.makeText(activity, "Состав звонка недоступен для повторного приглашения", Toast.LENGTH_LONG).show(); return; }
        activity.startActivity(new Intent(activity, GroupCallActivity.class).putExtra("groupId", call.optString("peer")).putExtra("name", callName(call)).putExtra("video", video).putExtra("members", invite.toString()).putExtra("previousRoom", call.optString("id")));
    }
}
