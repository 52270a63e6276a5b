/*
 * Shows a private notes screen in which notes are read and written through SignalTransport on one
 * background executor, then drawn on the UI thread as chat-style bubbles. onCreate builds the
 * layout and calls load. load, save and the delete action each fetch the whole note list after
 * their work and pass it to render, which rebuilds every row. The editing field connects the
 * long-press edit action to save, so a save reuses an existing note id instead of creating a new
 * one. Background results return through runOnUi, which drops them after destruction.
 */
package am.iri.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotesActivity extends Activity {
    /**
     * A single thread runs every transport call in submission order, so load, save, delete, file
     * lookup and the final close never overlap.
     */
    final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Created lazily on the executor thread by load and kept open for forwarding; save and delete
     * open their own short-lived transports instead.
     */
    SignalTransport forwardTransport;
    LinearLayout rows;
    ScrollView scroll;
    EditText input;
    TextView status;
    /**
     * Id of the note currently loaded into the input for editing, or null when the next save
     * should create a new note.
     */
    String editing;
    /**
     * Set and cleared only on the UI thread, and it blocks a second save while one is still in
     * flight.
     */
    boolean busy;
    int text;
    int background;
    int bubble;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // The night-mode bits of the configuration choose the colour set once, at creation.
        boolean dark = (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        text = dark ? 0xfff2f5f7 : 0xff111b21;
        background = dark ? 0xff0b141a : 0xffefeae2;
        bubble = dark ? 0xff005c4b : 0xffd9fdd3;
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(background);
        setContentView(screen);
        // Pads the whole screen by the safe insets so the header and composer stay clear of system
        // bars.
        screen.setOnApplyWindowInsetsListener((view, insets) -> {
            Rect safe = SafeInsets.read(insets, true);
            view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            return insets;
        });
        screen.requestApplyInsets();

        LinearLayout header = new LinearLayout(this);
        TextView back = text("‹", 28);
        back.setOnClickListener(view -> finish());
        header.addView(back);
        header.addView(text("Мои заметки", 22), new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView settings = text("⚙", 22);
        settings.setContentDescription("Настройки чата");
        settings.setOnClickListener(view -> ChatWallpaper.settings(this));
        header.addView(settings);
        screen.addView(header);
        status = text("Только на этом телефоне · сохранены в защищённом хранилище", 12);
        screen.addView(status);

        scroll = new ScrollView(this);
        ChatWallpaper.install(this, scroll);
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        screen.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout composer = new LinearLayout(this);
        composer.setPadding(dp(8), dp(6), dp(8), dp(6));
        composer.setGravity(Gravity.CENTER_VERTICAL);
        input = new EditText(this);
        input.setTextColor(text);
        input.setHintTextColor(dark ? 0xffaebac1 : 0xff667781);
        input.setHint("Заметка для себя");
        input.setMaxLines(5);
        // Caps a note at 32000 characters as it is typed.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32000)});
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // A cleared field ends the edit, so the next save creates a new note.
                if (s.length() == 0) editing = null;
            }
        });
        composer.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        TextView send = text("↑", 28);
        send.setContentDescription("Сохранить заметку");
        send.setOnClickListener(view -> save());
        composer.addView(send, new LinearLayout.LayoutParams(dp(48), dp(48)));
        screen.addView(composer);
        load();
    }

    void load() {
        ioExecutor.execute(() -> {
            try {
                // Runs on the executor thread, so only the first successful load creates the
                // shared transport.
                if (forwardTransport == null) forwardTransport = new SignalTransport(this, true);
                JSONArray notes = forwardTransport.notes();
                runOnUi(() -> render(notes));
            } catch (Exception ignored) {
                runOnUi(() -> status.setText("Не удалось открыть заметки. Проверьте вход."));
            }
        });
    }

    /**
     * Discards all existing rows and rebuilds one right-aligned bubble per note. Notes are shown
     * in array order, and the view then scrolls to the bottom.
     */
    void render(JSONArray notes) {
        rows.removeAllViews();
        for (int index = 0; index < notes.length(); index++) {
            JSONObject note = notes.optJSONObject(index);
            LinearLayout line = new LinearLayout(this);
            line.setGravity(Gravity.RIGHT);
            JSONObject source = note.optJSONObject("attachment");
            // A note with an attachment shows the file name, defaulting to "Файл", on the first
            // line. Below it come the text and the creation time, read as epoch milliseconds,
            // formatted for example as "5 Mar, 14:07" in the device locale.
            TextView bubbleView = text((source == null ? "" : source.optString("name", "Файл") + "\n")
                    + note.optString("text") + "\n" + new SimpleDateFormat("d MMM, HH:mm", Locale.getDefault())
                        .format(new Date(note.optLong("created"))), 16);
            bubbleView.setMaxWidth(dp(310));
            GradientDrawable background = new GradientDrawable();
            background.setColor(bubble);
            background.setCornerRadius(dp(14));
            bubbleView.setBackground(background);
            LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(-2, -2);
            bubbleParams.setMargins(dp(16), dp(4), dp(12), dp(4));
            LinearLayout noteColumn = new LinearLayout(this);
            noteColumn.setOrientation(LinearLayout.VERTICAL);
            JSONObject origin = note.optJSONObject("noteSource");
            if (origin != null) {
                TextView originView = text("↪ Из: " + origin.optString("name", "Чат"), 11);
                originView.setTextColor(0xff667781);
                originView.setOnClickListener(view -> {
                    // Only the kind "group" opens GroupActivity with a groupId extra; any other
                    // kind opens NetworkChatActivity with a peerId extra. Either way the
                    // originating message id is passed along.
                    boolean group = origin.optString("kind").equals("group");
                    startActivity(new Intent(this, group ? GroupActivity.class : NetworkChatActivity.class)
                            .putExtra(group ? "groupId" : "peerId", origin.optString("chat"))
                            .putExtra("sourceMessage", origin.optString("message")));
                });
                noteColumn.addView(originView);
            }
            noteColumn.addView(bubbleView);
            line.addView(noteColumn, bubbleParams);
            rows.addView(line);
            bubbleView.setOnClickListener(view -> {
                // Tapping a note without an attachment does nothing.
                if (source != null) {
                    ioExecutor.execute(() -> {
                        try {
                            // The file is resolved on the executor thread, and only its name is
                            // passed to the viewer.
                            File file = ConversationFiles.file(this, source);
                            runOnUi(() -> startActivity(new Intent(this, MediaViewerActivity.class)
                                    .putExtra("file", file.getName())
                                    .putExtra("mime", source.optString("mime"))
                                    .putExtra("name", source.optString("name"))));
                        } catch (Exception error) {
                            runOnUi(() -> status.setText("Не удалось открыть файл"));
                        }
                    });
                }
            });
            bubbleView.setOnLongClickListener(view -> {
                new AlertDialog.Builder(this)
                    .setItems(new String[]{"Переслать", "Поделиться", "Копировать", "Изменить", "Удалить"}, (dialog, which) -> {
                        if (which == 0) {
                            SignalTransport current = forwardTransport;
                            // Forwarding is silently skipped if no load has yet created the shared
                            // transport.
                            if (current != null) {
                                ConversationFiles.forward(this, current,
                                        List.of(note), () -> { });
                            }
                            return;
                        }
                        if (which == 1) {
                            ConversationFiles.share(this, List.of(note));
                            return;
                        }
                        if (which == 2) {
                            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(
                                    ClipData.newPlainText("Заметка", note.optString("text")));
                        } else if (which == 3) {
                            // Editing is refused while the input holds text, so unsaved typing is
                            // never overwritten.
                            if (input.length() > 0) {
                                status.setText("Сначала сохраните текущую заметку");
                            } else {
                                input.setText(note.optString("text"));
                                editing = note.optString("id");
                                input.requestFocus();
                            }
                        } else {
                            new AlertDialog.Builder(this)
                                .setMessage("Удалить эту заметку?")
                                .setNegativeButton("Отмена", null)
                                .setPositiveButton("Удалить", (confirm, ok) -> ioExecutor.execute(() -> {
                                    try (SignalTransport opened = new SignalTransport(this, true)) {
                                        // Deletion calls note with the id, empty text and the true
                                        // flag, then reloads the full list to redraw.
                                        opened.note(note.optString("id"), "", true);
                                        JSONArray updated = opened.notes();
                                        runOnUi(() -> render(updated));
                                    } catch (Exception error) {
                                        runOnUi(() -> status.setText("Не удалось удалить заметку"));
                                    }
                                })).show();
                        }
                    }).show();
                return true;
            });
        }
        // Posted so the scroll happens after the new rows are laid out.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    void save() {
        String content = input.getText().toString();
        // Blank or whitespace-only input and repeated taps while busy are ignored.
        if (busy || content.trim().isEmpty()) return;
        busy = true;
        // Captured now, so a later change to editing cannot redirect this save to another note.
        String identifier = editing == null ? UUID.randomUUID().toString() : editing;
        ioExecutor.execute(() -> {
            try (SignalTransport opened = new SignalTransport(this, true)) {
                opened.note(identifier, content, false);
                JSONArray updated = opened.notes();
                // editing is reset even if the user has since changed the field.
                runOnUi(() -> {
                    editing = null;
                    // The field is cleared only if it still holds exactly the saved text. Anything
                    // typed during the save is kept.
                    if (input.getText().toString().equals(content)) input.setText("");
                    render(updated);
                    status.setText("Сохранено на этом телефоне");
                });
            } catch (Exception error) {
                // On failure editing is left as it was, so a retry saves to the same id.
                runOnUi(() -> status.setText("Не удалось сохранить. Текст остался в поле."));
            } finally {
                // busy is reset on the UI thread in every outcome, so it is only ever touched
                // there.
                runOnUi(() -> busy = false);
            }
        });
    }

    TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(text);
        view.setTextSize(size);
        view.setPadding(dp(12), dp(8), dp(12), dp(8));
        return view;
    }

    /**
     * Drops any result that arrives after the activity is destroyed, so late background work never
     * touches dead views.
     */
    void runOnUi(Runnable action) {
        runOnUiThread(() -> { if (!isDestroyed()) action.run(); });
    }

    /**
     * Converts density-independent units to pixels and rounds, for example 48 at density 2.75
     * gives 132.
     */
    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override protected void onResume() {
        super.onResume();
        ChatWallpaper.resume(scroll);
        // Reloads on resume only once an earlier load has created the transport.
        if (forwardTransport != null) load();
    }
    @Override protected void onPause() {
        ChatWallpaper.pause(scroll);
        super.onPause();
    }
    @Override protected void onDestroy() {
        // Closing is queued behind pending transport work, so it cannot run in the middle of a
        // load or forward. shutdown then lets queued tasks finish but refuses new ones.
        ioExecutor.execute(() -> {
            SignalTransport current = forwardTransport;
            if (current != null) try { current.close(); } catch (Exception ignored) { }
        });
        ioExecutor.shutdown();
        super.onDestroy();
    }
}
