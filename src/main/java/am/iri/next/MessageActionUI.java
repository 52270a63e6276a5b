/*
 * Manages message selection, the reply and edit banners, and the per-message action menus of a
 * chat screen. The constructor inserts three bars around the composer, and update rebuilds them
 * from the shared state: the selected map and the reply and editing fields. Each message body
 * passes through decorate, which wraps it with quote, reaction and forward controls and calls bind
 * to wire long-press and selection taps. Actions that change data (mutate, delete, forwardTo,
 * resend) run on the activity's executors, post UI changes back through activity.ui and then call
 * activity.refresh.
 */
package am.iri.next;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringJoiner;

import org.json.JSONObject;

final class MessageActionUI {
    /**
     * Selected messages keyed by key(message); a non-empty map means selection mode. Insertion
     * order is kept, so forward and share receive messages in the order they were picked.
     */
    final LinkedHashMap<String, JSONObject> selected = new LinkedHashMap<>();
    /**
     * Latest bound view per message key, used by quote taps to find the original message; entries
     * are overwritten on rebind and never removed here.
     */
    final HashMap<String, View> views = new HashMap<>();
    final NetworkChatActivity activity;
    final View composer;
    final LinearLayout toolbar, selectionBottom, banner;
    /**
     * The code paths here never leave both set: replying clears editing and starting an edit
     * clears reply. When both were somehow set, update shows editing.
     */
    JSONObject reply, editing;
    /**
     * Input text saved when an edit starts, put back when the edit is cancelled, replaced by a
     * reply, or sent.
     */
    String savedDraft = "";

    /**
     * The composer must be the last child of messageScreen when this runs. With children [A, B,
     * composer], the toolbar goes to index 1, giving [A, toolbar, B, composer]. The next two
     * inserts land just before the composer, giving [A, toolbar, B, selectionBottom, banner,
     * composer].
     */
    MessageActionUI(NetworkChatActivity chat, LinearLayout messageScreen) {
        activity = chat;
        composer = messageScreen.getChildAt(messageScreen.getChildCount() - 1);
        toolbar = new LinearLayout(chat);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        messageScreen.addView(toolbar, 1);
        selectionBottom = new LinearLayout(chat);
        selectionBottom.setGravity(Gravity.CENTER_VERTICAL);
        messageScreen.addView(selectionBottom, messageScreen.getChildCount() - 1);
        banner = new LinearLayout(chat);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        messageScreen.addView(banner, messageScreen.getChildCount() - 1);
        update();
    }
    String author(JSONObject message) {
        return MessageActions.author(message, activity.transport.deviceId, activity.remote);
    }
    /**
     * Author plus id, so equal ids from different authors don't collide. The quote tap in decorate
     * builds the same "author:id" form by hand, so both must change together.
     */
    String key(JSONObject message) { return author(message) + ":" + message.optString("id"); }
    void button(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label); button.setAllCaps(false); button.setTextSize(13);
        button.setMinWidth(0); button.setPadding(activity.dp(8), 0, activity.dp(8), 0);
        button.setTextColor(activity.green); button.setBackgroundColor(Color.TRANSPARENT);
        parent.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, activity.dp(44)));
        button.setOnClickListener(view -> action.run());
    }
    /**
     * Rebuilds the toolbar, the selection bar and the banner from scratch on every call. The
     * composer is hidden while anything is selected.
     */
    void update() {
        composer.setVisibility(selected.isEmpty() ? View.VISIBLE : View.GONE);
        toolbar.removeAllViews();
        toolbar.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);
        selectionBottom.removeAllViews();
        selectionBottom.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);
        if (!selected.isEmpty()) {
            // Uses redraw rather than update, so the message list is re-rendered and the
            // checkboxes disappear.
            button(toolbar, "×", () -> { selected.clear(); redraw(); });
            button(selectionBottom, "Переслать", () -> forward(new ArrayList<>(selected.values())));
            TextView count = new TextView(activity); count.setText("Выбрано: " + selected.size());
            count.setTextSize(12); count.setTextColor(activity.ink); count.setGravity(Gravity.CENTER);
            selectionBottom.addView(count, new LinearLayout.LayoutParams(0, -2, 1));
            button(selectionBottom, "Поделиться",
                    () -> ConversationFiles.share(activity, new ArrayList<>(selected.values())));
        }
        banner.removeAllViews();
        banner.setVisibility(reply == null && editing == null ? View.GONE : View.VISIBLE);
        JSONObject target = editing == null ? reply : editing;
        if (target != null) {
            TextView text = new TextView(activity);
            text.setText((editing == null ? "Ответ\n" : "Изменение сообщения\n")
                    + MessageActions.preview(target));
            text.setTextColor(activity.ink); text.setTextSize(13); text.setMaxLines(2);
            text.setPadding(activity.dp(14), activity.dp(4), 0, activity.dp(4));
            banner.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            // Only an edit replaced the input text, so the draft is restored only when editing.
            // Closing a reply leaves the typed text as it is.
            button(banner, "×", () -> {
                if (editing != null) activity.input.setText(savedDraft);
                editing = null; reply = null; update(); activity.updateSend();
            });
        }
    }
    /**
     * Blanks activity.last and passes the old value back to renderMessages, so the list is
     * rendered again from the same content. If last was already empty, only the bars are updated.
     */
    void redraw() {
        update(); String old = activity.last; activity.last = "";
        if (!old.isEmpty()) activity.renderMessages(old);
    }
    /**
     * Yields an empty object when there is no reply. Otherwise it adds the reply's id, author and
     * preview, and throws if the reply has no "id".
     */
    JSONObject metadata() throws Exception {
        JSONObject result = new JSONObject();
        if (reply != null) {
            result.put("reply", new JSONObject().put("id", reply.getString("id"))
                    .put("author", author(reply)).put("text", MessageActions.preview(reply)));
        }
        return result;
    }
    /**
     * Clears only the reply; editing ends through the success callback in editSend instead.
     */
    void sent() { reply = null; update(); }
    /**
     * Tags the view with "message:" plus key, and a long press opens show. In selection mode,
     * TextView movement methods are dropped so links don't consume taps, and a tap toggles the
     * message. A selected message gets a tinted rounded foreground whose colour depends on the
     * dark theme.
     */
    void bind(View view, JSONObject message) {
        views.put(key(message), view);
        view.setTag(R.id.messageActor, "message:" + key(message));
        android.view.View.OnLongClickListener longClick = source -> { show(message); return true; };
        view.setOnLongClickListener(longClick); bindChildren(view, longClick);
        if (!selected.isEmpty() && view instanceof TextView) ((TextView) view).setMovementMethod(null);
        if (!selected.isEmpty()) view.setOnClickListener(source -> toggle(message));
        if (selected.containsKey(key(message))) {
            view.setForeground(activity.shape(activity.dark ? 0x704F9BD0 : 0x503496D0, 14));
        }
    }
    void bindChildren(View view, android.view.View.OnLongClickListener longClick) {
        // Stops at views tagged "album-grid", so their children keep their own handlers. Elsewhere
        // it recurses through every descendant. In selection mode a child's tap calls performClick
        // on the parent passed in, which forwards up the chain to the toggle set by bind.
        if (view.getTag() instanceof String && view.getTag().equals("album-grid")) return;
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            child.setOnLongClickListener(longClick); ChatScrollView.preserveParentTap(child);
            if (!selected.isEmpty() && child instanceof TextView) {
                ((TextView) child).setMovementMethod(null);
            }
            if (!selected.isEmpty()) child.setOnClickListener(source -> view.performClick());
            bindChildren(child, longClick);
        }
    }
    /**
     * Stacks the optional forwarded label, the quote, the body, the "edited" label and the
     * reaction line, top to bottom. Deleted messages get no swipe-to-reply.
     */
    View decorate(View body, JSONObject message) {
        SwipeReplyLayout swipe = new SwipeReplyLayout(activity);
        if (!message.optBoolean("deleted")) swipe.reply = () -> replyTo(message);
        swipe.setOrientation(LinearLayout.VERTICAL);
        if (message.optBoolean("forwarded")) label(swipe, "↪ Пересланное сообщение");
        JSONObject quoted = message.optJSONObject("reply");
        if (quoted != null) {
            // Shows "Вы" when the quoted author is this device; otherwise it uses the current text
            // of activity.status.
            String quoteAuthor = quoted.optString("author").equals(activity.transport.deviceId)
                    ? "Вы" : activity.status.getText().toString();
            TextView quote = label(swipe, quoteAuthor + "\n"
                    + quoted.optString("text", "Сообщение"));
            quote.setMaxLines(3);
            quote.setCompoundDrawablePadding(activity.dp(8));
            GradientDrawable marker = activity.shape(activity.green, 2);
            marker.setBounds(0, 0, activity.dp(3), activity.dp(36));
            quote.setCompoundDrawables(marker, null, null, null);
            quote.setBackground(activity.shape(activity.dark ? 0xFF263B40 : 0xFFE2E9E5, 8));
            quote.setOnClickListener(source -> {
                // Finds the quoted message among the views bound so far; if it isn't bound, a
                // toast is shown instead of scrolling.
                View anchor = views.get(quoted.optString("author") + ":" + quoted.optString("id"));
                if (anchor == null) { activity.toast("Исходное сообщение недоступно"); return; }
                // Converts the anchor's rectangle into activity.messages coordinates so its top
                // can be used as the scroll target.
                Rect frame = new Rect(); anchor.getDrawingRect(frame);
                activity.messages.offsetDescendantRectToMyCoords(anchor, frame);
                activity.scroll.smoothScrollTo(0, frame.top);
            });
        }
        swipe.addView(body);
        if (message.optBoolean("edited")) label(swipe, "изменено");
        JSONObject reactionMap = message.optJSONObject("reactions");
        if (reactionMap != null && reactionMap.length() > 0) {
            StringJoiner line = new StringJoiner("  ");
            ArrayList<String> actors = new ArrayList<>();
            // Actors are sorted so the reaction order stays the same across renders. With {"b": X,
            // "a": Y}, the line reads "Y  X".
            reactionMap.keys().forEachRemaining(actors::add); Collections.sort(actors);
            for (String actor : actors) line.add(reactionMap.optString(actor));
            label(swipe, line.toString()).setOnClickListener(source -> react(message));
        }
        // Only incoming messages carry their id as the plain tag. The returned view carries it:
        // this swipe, or the row that wraps it.
        if (!message.optBoolean("outgoing")) swipe.setTag(message.optString("id"));
        bind(swipe, message);
        // In selection mode each message gets a checkbox in front of it
        if (!selected.isEmpty()) {
            LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
            CheckBox check = new CheckBox(activity);
            check.setButtonDrawable(new SelectionCircleDrawable(activity));
            check.setButtonTintList(ColorStateList.valueOf(activity.green));
            // The checkbox also toggles, so tapping the checkbox or the bubble has the same
            // effect.
            check.setChecked(selected.containsKey(key(message)));
            check.setOnClickListener(view -> toggle(message));
            row.addView(check, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
            row.addView(swipe); row.setTag(R.id.messageActor, "message:" + key(message));
            if (message.optBoolean("outgoing")) return row;
            row.setTag(message.optString("id")); return row;
        }
        // The side forward button is added only to messages that have an attachment and are not
        // deleted.
        if (ConversationFiles.attachment(message) == null || message.optBoolean("deleted")) {
            return swipe;
        }
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL); row.addView(swipe);
        Button forward = new Button(activity); forward.setText("↪");
        forward.setTextColor(activity.green); forward.setTextSize(22);
        forward.setPadding(0, 0, 0, 0); forward.setMinWidth(0); forward.setMinimumWidth(0);
        forward.setBackground(activity.shape(activity.dark ? 0xFF263B40 : 0xFFDDE4DF, 24));
        forward.setContentDescription("Переслать вложение");
        forward.setOnClickListener(source -> forward(List.of(message)));
        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(
                activity.dp(40), activity.dp(40)); buttonLayout.leftMargin = activity.dp(6);
        // Outgoing rows put the button before the bubble (index 0); incoming rows put it after.
        row.addView(forward, message.optBoolean("outgoing") ? 0 : row.getChildCount(),
                buttonLayout);
        row.setTag(R.id.messageActor, "message:" + key(message));
        if (message.optBoolean("outgoing")) return row;
        row.setTag(message.optString("id")); return row;
    }
    TextView label(LinearLayout stack, String text) {
        TextView view = new TextView(activity); view.setText(text); view.setTextColor(activity.ink);
        view.setTextSize(12); view.setMaxWidth(activity.dp(280));
        view.setPadding(activity.dp(10), activity.dp(3), activity.dp(10), activity.dp(3));
        stack.addView(view); return view;
    }
    /**
     * Toggles the message's key in the selected map, then calls redraw.
     */
    void toggle(JSONObject message) {
        String identity = key(message);
        if (selected.containsKey(identity)) selected.remove(identity);
        // At most 100 messages can be selected at once
        else if (selected.size() < 100) selected.put(identity, message);
        redraw();
    }
    void replyTo(JSONObject message) {
        // Ignored in selection mode, so a swipe can't start a reply while messages are selected.
        if (!selected.isEmpty()) return;
        if (editing != null) activity.input.setText(savedDraft);
        editing = null; reply = message; update(); activity.input.requestFocus();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(activity.input, 0);
    }
    /**
     * In selection mode a long press only toggles the message. Deleted messages offer only delete
     * and select. Resend is offered only for queued outgoing messages without a localFile, and
     * reaction and edit are withheld from localFile messages.
     */
    void show(JSONObject message) {
        if (!selected.isEmpty()) { toggle(message); return; }
        ArrayList<String> actions = new ArrayList<>();
        if (!message.optBoolean("deleted")) {
            if (message.optBoolean("outgoing") && message.optString("state").equals("queued")
                    && !message.has("localFile")) actions.add("Повторить отправку");
            actions.add("Ответить"); actions.add("Переслать"); actions.add("Копировать");
            if (!message.has("localFile")) actions.add("Реакция");
            if (message.optBoolean("outgoing") && !message.has("localFile")) actions.add("Изменить");
        }
        actions.add("Удалить"); actions.add("Выбрать");
        // Branches match on the label text, so every label must be spelled identically here and in
        // the list above.
        new AlertDialog.Builder(activity).setItems(actions.toArray(new String[0]), (dialog, index) -> {
            String action = actions.get(index);
            if (action.equals("Ответить")) {
                if (editing != null) activity.input.setText(savedDraft);
                editing = null; reply = message; update(); activity.input.requestFocus();
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(activity.input, 0);
            }
            else if (action.equals("Копировать")) copy(List.of(message));
            else if (action.equals("Переслать")) forward(List.of(message));
            else if (action.equals("Выбрать")) toggle(message);
            else if (action.equals("Реакция")) react(message);
            else if (action.equals("Изменить")) {
                // Editing is refused while the activity holds pending attachments; the dialog
                // closes without changes.
                if (!activity.attachments.isEmpty()) {
                    activity.toast("Сначала отправьте или уберите вложения"); return;
                }
                // The draft is captured only when no edit is in progress. Switching from one edit
                // to another therefore keeps the original draft instead of the previous message's
                // text.
                if (editing == null) savedDraft = activity.input.getText().toString();
                reply = null; editing = message; activity.input.setText(message.optString("text"));
                activity.input.setSelection(activity.input.length()); activity.input.requestFocus();
                update(); activity.updateSend();
            } else if (action.equals("Повторить отправку")) {
                // Resends on the outgoing executor; a failure only shows a toast. The refresh is
                // queued on work unless that executor is already shut down.
                activity.outgoingExecutor.execute(() -> {
                    try {
                        activity.transport.send(activity.remote, message.getString("id"),
                                message.getString("text"));
                    } catch (Exception ignored) {
                        activity.ui(() -> activity.toast("Сообщение в очереди. Повторим при восстановлении связи."));
                    }
                    if (!activity.work.isShutdown()) activity.work.execute(() -> {
                        try { activity.refresh(); } catch (Exception ignored) {}
                    });
                });
            }
            else if (action.equals("Удалить")) delete(List.of(message));
        }).show();
    }
    /**
     * Copies in creation order, skipping deleted messages and using the preview when a message has
     * no text, one line per message.
     */
    void copy(List<JSONObject> messages) {
        StringJoiner text = new StringJoiner("\n");
        messages.stream()
                .sorted(Comparator.comparingLong(message -> message.optLong("created")))
                .filter(message -> !message.optBoolean("deleted"))
                .forEach(message -> text.add(message.optString("text").isEmpty()
                        ? MessageActions.preview(message) : message.optString("text")));
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("Сообщение", text.toString()));
        activity.toast("Скопировано");
    }
    void react(JSONObject message) {
        // Only the first six EMOJI entries are offered; the seventh slot becomes the remove item,
        // which sends an empty replacement.
        String[] items = Arrays.copyOf(MessageActions.EMOJI, 7);
        items[6] = "Убрать реакцию";
        new AlertDialog.Builder(activity).setItems(items, (dialog, index) ->
                mutate(message, "react", index == 6 ? "" : items[index], null)).show();
    }
    /**
     * The conversation and author are read on the calling thread, so a later change of
     * activity.remote doesn't redirect the action. Once the action is recorded, success runs on
     * the UI thread and the list refreshes. The action id is then sent with empty text, and the
     * list refreshes again. A failed send is ignored; only a failure to record the action shows a
     * toast, and then success never runs.
     */
    void mutate(JSONObject target, String kind, String replacement, Runnable success) {
        String conversation = activity.remote, actor = author(target);
        activity.work.execute(() -> {
            try {
                String actionId = activity.transport.action(conversation, target.getString("id"),
                        actor, kind, replacement);
                if (success != null) activity.ui(success);
                activity.refresh();
                try { activity.transport.send(conversation, actionId, ""); }
                catch (Exception ignored) {}
                activity.refresh();
            } catch (Exception error) {
                activity.ui(() -> activity.toast("Не удалось сохранить изменение. Повторите попытку."));
            }
        });
    }
    /**
     * Returns false only when nothing is being edited, so the caller can send normally. A true
     * return means the edit was handled, including the empty-text toast. Empty text is accepted
     * only for messages with an attachment.
     */
    boolean editSend() {
        JSONObject target = editing;
        if (target == null) return false;
        String replacement = activity.input.getText().toString();
        if (replacement.trim().isEmpty() && !target.has("attachment")) {
            activity.toast("Введите текст сообщения"); return true;
        }
        mutate(target, "edit", replacement, () -> {
            editing = null; activity.input.setText(savedDraft); activity.input.requestFocus();
            update(); activity.updateSend();
        });
        return true;
    }
    void delete(List<JSONObject> messages) {
        // "Delete for everyone" is offered only when every message is outgoing, not deleted and
        // has no localFile.
        boolean both = messages.stream().allMatch(message -> message.optBoolean("outgoing")
                && !message.optBoolean("deleted") && !message.has("localFile"));
        new AlertDialog.Builder(activity)
                .setTitle("Удалить " + messages.size() + " сообщ.?")
                .setItems(both ? new String[]{"Удалить у меня", "Удалить у всех"}
                        : new String[]{"Удалить у меня"}, (dialog, which) -> {
                    String conversation = activity.remote;
                    activity.work.execute(() -> {
                        try {
                            for (JSONObject message : messages) {
                                // Index 0 hides messages for this device only, first calling
                                // MediaTransfer.control(…, false) for messages with a localFile;
                                // index 1 records a delete action for each.
                                if (which == 0) {
                                    if (message.has("localFile")) {
                                        MediaTransfer.control(activity.transport,
                                                message.getString("id"), false);
                                    }
                                    activity.transport.hide(conversation, message.getString("id"),
                                            author(message));
                                }
                                else activity.transport.action(conversation, message.getString("id"),
                                        author(message), "delete", "");
                            }
                            // The selection is cleared only after the whole loop succeeds. If it
                            // fails midway, the earlier messages stay processed and the selection
                            // remains.
                            activity.ui(() -> { selected.clear(); update(); });
                            activity.refresh();
                            try {
                                activity.transport.retryPending(conversation);
                            } catch (Exception ignored) {}
                            activity.refresh();
                        }
                        catch (Exception error) {
                            activity.ui(() -> activity.toast("Не удалось удалить. Повторите попытку."));
                        }
                    });
                }).setNegativeButton("Отмена", null).show();
    }
    /**
     * Albums are expanded into their member messages before forwarding, and the selection is
     * cleared once the callback runs.
     */
    void forward(List<JSONObject> messages) {
        ConversationFiles.forward(activity, activity.transport, PhotoAlbums.expand(messages), () -> {
            selected.clear(); redraw();
        });
    }
    /**
     * Runs on the downloads executor in creation order and skips deleted messages. An exception
     * stops the remaining messages while earlier ones stay queued, which is why the toast asks to
     * check the recipient.
     */
    void forwardTo(List<JSONObject> messages, String target) {
        activity.downloads.execute(() -> {
            try {
                ArrayList<JSONObject> ordered = new ArrayList<>(messages);
                ordered.sort(Comparator.comparingLong(message -> message.optLong("created")));
                for (JSONObject message : ordered) {
                    if (message.optBoolean("deleted")) continue;
                    JSONObject attachment = message.optJSONObject("attachment");
                    // A plain text message is queued with a fresh id and the forwarded flag, then
                    // sent at once; a failed send leaves it in the queue.
                    if (attachment == null && !message.has("localFile")) {
                        String id = java.util.UUID.randomUUID().toString();
                        activity.transport.queueDecorated(target, id, message.optString("text"),
                                new JSONObject().put("forwarded", true));
                        try { activity.transport.send(target, id, message.optString("text")); }
                        catch (Exception ignored) {}
                        continue;
                    }
                    // A local-only message is prepared and read from the media root; a received
                    // attachment is fetched first.
                    JSONObject descriptor = attachment == null
                            ? MediaTransfer.prepare(activity, message) : attachment;
                    java.io.File source = attachment == null
                            ? new java.io.File(MediaTransfer.root(activity),
                            descriptor.getString("localFile")) : MediaTransfer.fetch(activity, attachment);
                    String id = java.util.UUID.randomUUID().toString();
                    // The source is copied into a new file named from a new id, so the forwarded
                    // copy is separate from the source file. Files.copy throws if that file
                    // already exists.
                    java.io.File copy = MediaTransfer.file(activity, id, ".source");
                    java.nio.file.Files.copy(source.toPath(), copy.toPath());
                    JSONObject local = new JSONObject().put("id", id)
                            .put("localFile", copy.getName())
                            .put("name", descriptor.optString("name", "Файл"))
                            .put("mime", descriptor.optString("mime", "application/octet-stream"))
                            .put("original", true).put("prepared", true).put("forwarded", true);
                    String[] metadata = {"voice", "durationMs", "waveform", "thumbnail"};
                    // Only voice, durationMs, waveform and thumbnail are carried over from the
                    // descriptor, and only when present.
                    for (String key : metadata) if (descriptor.has(key)) local.put(key, descriptor.get(key));
                    MediaTransfer.enqueue(activity, activity.transport, local, target,
                            message.optString("text"));
                }
                // Selection clearing and the toast run only after every message has been queued;
                // delivery continues through MediaTransfer.
                activity.ui(() -> { selected.clear(); update();
                    activity.toast("Переслано. Доставка продолжится в фоне."); });
                activity.refresh();
            } catch (Exception error) {
                activity.ui(() -> activity.toast("Не удалось переслать всё. Проверьте получателя перед повтором."));
            }
        });
    }
}
