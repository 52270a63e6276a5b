/*
 * Searches all saved chats in one screen. A single background thread loads every peer and its
 * non-deleted messages through SignalTransport, then hands the list, sorted newest first, to the
 * main thread. render() rebuilds the category chips and the result list from scratch on every
 * query edit, chip tap or paging step. It lists matching contacts first, then month-grouped hits,
 * shown either as a three-column thumbnail grid or as rows with text, file name or an inline audio
 * player. All audio rows share one MediaPlayer and its views, and stop() bumps a generation
 * counter so that late background work for an older start is ignored.
 */
package am.iri.next;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UnifiedSearchActivity extends Activity {
    /**
     * One search result: a peer paired with one of its messages, or with an empty message for a
     * contact row.
     */
    static final class Hit {
        JSONObject peer, message;

        Hit(JSONObject peer, JSONObject message) {
            this.peer = peer;
            this.message = message;
        }

        JSONObject attachment() {
            return ConversationFiles.attachment(message);
        }

        String category() {
            JSONObject attachment = attachment();
            if (attachment == null)
                return message.optString("text").matches("(?s).*https?://.*") ? "Ссылки" : "Сообщения";
            String mime = attachment.optString("mime");
            // The voice flag and audio types are checked before images, and image/gif before other
            // image types, so a GIF never lands under "Фото". Any other or empty mime falls
            // through to "Документы".
            if (attachment.optBoolean("voice") || mime.startsWith("audio/"))
                return "Аудио";
            if (mime.equals("image/gif"))
                return "GIF";
            if (mime.startsWith("image/"))
                return "Фото";
            return mime.startsWith("video/") ? "Видео" : "Документы";
        }
    }

    /**
     * One thread runs both the history load and audio file copies, so a playback request waits
     * until loading has finished.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Filled once on the main thread after loading and read only by render(), so no locking is
     * needed.
     */
    final ArrayList<Hit> all = new ArrayList<>();
    final ArrayList<JSONObject> chatPeers = new ArrayList<>();
    EditText query;
    LinearLayout chips, list;
    String category = "Все";
    /**
     * alive turns false in onDestroy so the loader and posted callbacks stop touching views;
     * loading keeps render() on the placeholder until results arrive.
     */
    boolean alive = true, loading = true;
    /**
     * Page size: results shown grow in steps of 60 and reset to 60 whenever the query or category
     * changes.
     */
    int visibleLimit = 60;
    int ink, paper, muted;

    int dp(int value) {
        // Converts dp to pixels, rounding to nearest: dp(20) at density 2.625 gives 52.5, which
        // rounds to 53.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    TextView label(String text, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(ink);
        view.setTextSize(size);
        return view;
    }

    GradientDrawable shape(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(20));
        return drawable;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Night mode is read from the configuration bits, and the three colours are chosen once
        // here for all views built later.
        boolean dark = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        ink = dark ? 0xFFF2F5F7 : 0xFF17221D;
        paper = dark ? 0xFF202C33 : 0xFFF1F3F3;
        muted = dark ? 0xFFAEBAC1 : 0xFF68736D;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);
        root.setPadding(dp(14), dp(8), dp(14), 0);
        LinearLayout top = new LinearLayout(this);
        Button close = new Button(this);
        close.setText("‹");
        close.setOnClickListener(v -> finish());
        top.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        query = new EditText(this);
        query.setSingleLine();
        query.setHint("Сообщения, имена и файлы");
        query.setTextColor(ink);
        top.addView(query, new LinearLayout.LayoutParams(0, dp(50), 1));
        root.addView(top);
        HorizontalScrollView rail = new HorizontalScrollView(this);
        rail.setHorizontalScrollBarEnabled(false);
        chips = new LinearLayout(this);
        rail.addView(chips);
        root.addView(rail);
        ScrollView scroller = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(list);
        // Width -1 matches the parent; height 0 with weight 1 makes the scroller fill whatever
        // height the top bar and chips leave.
        root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        query.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
                visibleLimit = 60;
                render();
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // The first render shows only the loading placeholder, because loading is still true.
        render();
        io.execute(() -> {
            ArrayList<Hit> loaded = new ArrayList<>();
            ArrayList<JSONObject> peers = new ArrayList<>();
            // The transport is closed by try-with-resources once all peers are read, even if
            // reading fails.
            try (SignalTransport signal = new SignalTransport(this, true)) {
                JSONArray found = signal.peers();
                // The alive check ends the loop early when the screen is destroyed mid-load.
                for (int i = 0; i < found.length() && alive; i++) {
                    JSONObject peer = found.getJSONObject(i);
                    peers.add(peer);
                    JSONArray messages = peer.optBoolean("group")
                            ? GroupChat.messages(signal, peer.getString("id"))
                            : signal.snapshot(peer.getString("id"));
                    for (int j = 0; j < messages.length(); j++) {
                        JSONObject message = messages.getJSONObject(j);
                        if (!message.optBoolean("deleted"))
                            loaded.add(new Hit(peer, message));
                    }
                }
                // Sorts newest first by "created"; a message without it reads as 0 and goes last.
                loaded.sort((a, b) -> Long.compare(b.message.optLong("created"), a.message.optLong("created")));
                // Results are merged on the main thread only, and dropped if the activity has died
                // meanwhile.
                ui.post(() -> {
                    if (!alive)
                        return;
                    all.addAll(loaded);
                    chatPeers.addAll(peers);
                    loading = false;
                    render();
                });
            } catch (Exception e) {
                // On failure, all stays empty and the error label is added below the placeholder;
                // the next render replaces both with the "not found" text.
                ui.post(() -> {
                    if (alive) {
                        loading = false;
                        list.addView(label("Не удалось прочитать историю. Повторите поиск.", 14));
                    }
                });
            }
        });
    }

    void render() {
        // Skips rendering until onCreate has built the list.
        if (list == null)
            return;
        // Rebuilding drops every audio row, so any playback is stopped first rather than left
        // bound to removed views.
        stop();
        chips.removeAllViews();
        String[] labels = {"Все", "Фото", "GIF", "Видео", "Аудио", "Документы", "Ссылки"};
        for (String name : labels) {
            TextView chip = label(name, 13);
            chip.setPadding(dp(11), dp(6), dp(11), dp(6));
            chip.setMinHeight(dp(36));
            chip.setGravity(Gravity.CENTER);
            // The selected chip gets a translucent tint (alpha 0x40); the others use the paper
            // colour.
            chip.setBackground(shape(name.equals(category) ? 0x40008069 : paper));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMargins(dp(3), dp(2), dp(3), dp(4));
            chips.addView(chip, params);
            chip.setOnClickListener(v -> {
                category = name;
                visibleLimit = 60;
                render();
            });
        }
        list.removeAllViews();
        if (loading) {
            list.addView(label("Поиск по сохранённым чатам…", 14));
            return;
        }
        // The same SearchText.fold is applied to the query and to every searched string, so both
        // sides compare in one form.
        String needle = SearchText.fold(query.getText().toString());
        // Contacts are offered only under "Все" with a non-empty query; their row opens the chat
        // with an empty message, so sourceMessage is "".
        if (category.equals("Все") && !needle.isEmpty())
            for (JSONObject peer : chatPeers)
                if (SearchText.fold(peer.optString("name")).contains(needle)) {
                    TextView contact = label(peer.optString("name") + "  ›", 17);
                    contact.setPadding(0, dp(14), 0, dp(14));
                    contact.setOnClickListener(
                            v -> open(new Hit(peer, new JSONObject())));
                    list.addView(contact);
                }
        // A hit matches when its category fits and the folded peer name, text and file name
        // contain the needle. Because of the name, typing a contact's name also lists all of that
        // contact's messages, and an empty needle matches everything.
        ArrayList<Hit> found = new ArrayList<>();
        for (Hit hit : all) {
            JSONObject file = hit.attachment();
            if ((category.equals("Все") || category.equals(hit.category()))
                    && SearchText.fold(hit.peer.optString("name") + " " +
                    hit.message.optString("text") + " " +
                    (file == null ? "" : file.optString("name")))
                    .contains(needle))
                found.add(hit);
        }
        // "Nothing found" appears only if no contact row was added above.
        if (found.isEmpty()) {
            if (list.getChildCount() == 0)
                list.addView(label("Ничего не найдено", 16));
            return;
        }
        String month = "";
        // Only the photo, video and GIF categories use the thumbnail grid; "Все" always uses rows.
        boolean grid = category.equals("Фото") || category.equals("Видео") || category.equals("GIF");
        LinearLayout bins = null;
        int count = 0;
        // With 150 matches and visibleLimit 60, the first 60 are drawn; each "show more" adds 60,
        // so the next render draws 120.
        int maximum = Math.min(visibleLimit, found.size());
        for (Hit hit : found.subList(0, maximum)) {
            // Because found keeps the newest-first order, each month forms one contiguous run and
            // gets a single heading.
            String next = new java.text.SimpleDateFormat("LLLL yyyy",
                    java.util.Locale.getDefault()).format(new java.util.Date(hit.message.optLong("created")));
            if (!next.equals(month)) {
                month = next;
                TextView heading = label(month, 21);
                heading.setTypeface(null, Typeface.BOLD);
                heading.setPadding(0, dp(20), 0, dp(12));
                list.addView(heading);
                // The previous month's last row is padded before a new month begins, so its cells
                // keep a one-third width.
                if (bins != null)
                    fillGrid(bins);
                bins = null;
                count = 0;
            }
            if (grid) {
                // Media results are laid out three per row.
                if (count % 3 == 0) {
                    // count restarts with each month, so a month with 5 media hits gets rows of 3
                    // and 2, and the second row is padded by one spacer.
                    bins = new LinearLayout(this);
                    list.addView(bins);
                }
                ImageView picture = new ImageView(this);
                picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                picture.setBackgroundColor(paper);
                // A missing or unreadable thumbnail leaves the cell as a plain paper-coloured
                // tile.
                try {
                    picture.setImageBitmap(MediaTransfer.preview(hit.attachment().optString("thumbnail")));
                } catch (Exception ignored) {
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(110), 1);
                params.setMargins(dp(1), dp(1), dp(1), dp(1));
                bins.addView(picture, params);
                picture.setOnClickListener(v -> open(hit));
                picture.setContentDescription(hit.peer.optString("name") + " · " + category);
                count++;
            } else {
                TextView from = label(hit.peer.optString("name", "Переписка") + "    "
                        + new java.text.SimpleDateFormat("d MMM, HH:mm", java.util.Locale.getDefault())
                        .format(new java.util.Date(hit.message.optLong("created"))) + "  ›", 14);
                from.setTypeface(null, Typeface.BOLD);
                from.setPadding(0, dp(14), 0, dp(10));
                from.setOnClickListener(v -> open(hit));
                list.addView(from);
                // Audio hits get an inline player in place of a text body.
                if (hit.category().equals("Аудио")) {
                    audio(hit);
                } else {
                    // The body shows the message text, or for attachments the file name, falling
                    // back to the category name.
                    TextView body = label(hit.attachment() == null
                            ? hit.message.optString("text")
                            : hit.attachment().optString("name", hit.category()), 16);
                    body.setMaxLines(3);
                    body.setPadding(0, 0, 0, dp(14));
                    body.setOnClickListener(v -> open(hit));
                    list.addView(body);
                }
                View divider = new View(this);
                divider.setBackgroundColor(0x20808080);
                LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(-1, dp(1));
                line.topMargin = dp(12);
                list.addView(divider, line);
            }
        }
        // Pads the final grid row, which the month-change branch never reaches.
        if (bins != null)
            fillGrid(bins);
        // The button appears only while more matches remain than are currently shown.
        if (found.size() > visibleLimit) {
            Button more = new Button(this);
            more.setText("Показать ещё");
            more.setOnClickListener(v -> {
                visibleLimit += 60;
                render();
            });
            list.addView(more);
        }
    }

    void fillGrid(LinearLayout bins) {
        // Adds weight-1 empty views until the row holds three, so the real cells keep equal
        // widths.
        while (bins.getChildCount() < 3)
            bins.addView(new View(this), new LinearLayout.LayoutParams(0, dp(110), 1));
    }

    void open(Hit hit) {
        // Group peers open GroupActivity with groupId, others NetworkChatActivity with peerId;
        // both receive the message id to jump to.
        boolean group = hit.peer.optBoolean("group");
        startActivity(new Intent(this, group ? GroupActivity.class : NetworkChatActivity.class)
                .putExtra(group ? "groupId" : "peerId", hit.peer.optString("id"))
                .putExtra("sourceMessage", hit.message.optString("id")));
    }

    AudioFocusRequest focus;
    MediaPlayer player;
    TextView playButton;
    SeekBar position;
    VoicePlayback.Wave wave;
    String playing = "";
    /**
     * Incremented by every stop(); a background copy compares its saved value with this one to
     * detect that it is stale.
     */
    int generation;
    final Runnable tick = new Runnable() {
        public void run() {
            // Refreshes the seek bar and waveform every 200 ms while a player is bound.
            // Math.max(1, …) avoids dividing by a zero or negative duration, player state errors
            // are ignored, and the loop ends when stop() removes it or player is null.
            if (player != null && position != null) {
                try {
                    position.setProgress(player.getCurrentPosition());
                    if (wave != null) {
                        wave.fraction = player.getCurrentPosition()
                                / (float) Math.max(1, player.getDuration());
                        wave.invalidate();
                    }
                } catch (Exception ignored) {
                }
                ui.postDelayed(this, 200);
            }
        }
    };

    void audio(Hit hit) {
        JSONObject file = hit.attachment();
        LinearLayout horizontal = new LinearLayout(this);
        horizontal.setGravity(Gravity.CENTER_VERTICAL);
        horizontal.setPadding(dp(10), dp(8), dp(10), dp(8));
        horizontal.setBackground(shape(paper));
        android.widget.ImageView avatar = new android.widget.ImageView(this);
        avatar.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        avatar.setBackground(shape(0xFFC9EEDC));
        avatar.setClipToOutline(true);
        try {
            // The avatar is Base64 image data; if decoding fails, the tinted circle stays empty.
            byte[] bytes = Base64.decode(hit.peer.optString("avatar"), Base64.NO_WRAP);
            avatar.setImageBitmap(android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } catch (Exception ignored) {
        }
        horizontal.addView(avatar, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView playView = label("▶", 23);
        playView.setGravity(Gravity.CENTER);
        playView.setContentDescription("Воспроизвести аудио");
        horizontal.addView(playView, new LinearLayout.LayoutParams(dp(44), dp(58)));
        LinearLayout center = new LinearLayout(this);
        center.setOrientation(LinearLayout.VERTICAL);
        VoicePlayback.Wave line = new VoicePlayback.Wave(this,
                file.optJSONArray("waveform"));
        center.addView(line, new LinearLayout.LayoutParams(-1, dp(25)));
        SeekBar progress = new SeekBar(this);
        // The stored duration sets the bar range until the prepared player reports the real one;
        // the minimum of 1 keeps the range valid when the duration is missing.
        progress.setMax(Math.max(1, file.optInt("durationMs")));
        center.addView(progress, new LinearLayout.LayoutParams(-1, dp(26)));
        center.addView(label(VoicePlayback.time(file.optInt("durationMs")), 12));
        horizontal.addView(center, new LinearLayout.LayoutParams(0, -2, 1));
        list.addView(horizontal);
        // Peer and message ids together identify this row, so a second tap on the same row pauses
        // or resumes instead of restarting.
        String id = hit.peer.optString("id") + ":" + hit.message.optString("id");
        playView.setOnClickListener(v -> {
            if (id.equals(playing) && player != null) {
                if (player.isPlaying()) {
                    player.pause();
                    playView.setText("▶");
                } else {
                    player.start();
                    playView.setText("Ⅱ");
                }
                return;
            }
            // Starting another row releases the current player and rebinds the shared button, seek
            // bar and waveform to this row.
            stop();
            playing = id;
            playButton = playView;
            position = progress;
            wave = line;
            playView.setText("…");
            // Results arriving after stop() or a newer start are discarded.
            int expected = generation;
            // Copying the attachment to a local file runs on the io thread, and the player is then
            // built on the main thread.
            io.execute(() -> {
                try {
                    File copy = ConversationFiles.file(this, file);
                    ui.post(() -> {
                        // Drops the result if the screen died, or if a stop() or a newer start
                        // happened during the copy.
                        if (!alive || generation != expected) {
                            return;
                        }
                        try {
                            player = new MediaPlayer();
                            player.setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build());
                            player.setDataSource(copy.getPath());
                            player.setOnPreparedListener(m -> {
                                // The seek bar range is replaced by the duration the prepared
                                // player reports.
                                position.setMax(Math.max(1, m.getDuration()));
                                AudioManager manager = getSystemService(AudioManager.class);
                                focus = new AudioFocusRequest.Builder(
                                        AudioManager.AUDIOFOCUS_GAIN)
                                        .setOnAudioFocusChangeListener(change -> {
                                            // Negative focus changes are losses, including
                                            // transient ones, and each of them ends playback.
                                            if (change < 0) {
                                                stop();
                                            }
                                        })
                                        .build();
                                // Playback and the tick loop start only if audio focus is granted;
                                // otherwise everything is torn down.
                                if (manager.requestAudioFocus(focus)
                                        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                    m.start();
                                    playView.setText("Ⅱ");
                                    ui.post(tick);
                                } else
                                    stop();
                            });
                            player.setOnCompletionListener(m -> stop());
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // also call the completion listener.
                            player.setOnErrorListener((m, a, b) -> {
                                stop();
                                return true;
                            });
                            player.prepareAsync();
                        } catch (Exception failure) {
                            stop();
                        }
                    });
                } catch (Exception failure) {
                    ui.post(() -> {
                        // The toast is shown only if no newer start or stop has happened since
                        // this copy was requested.
                        if (generation == expected) {
                            stop();
                            Toast.makeText(this, "Не удалось открыть аудио",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        });
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean user) {
            }

            public void onStartTrackingTouch(SeekBar s) {
            }

            // Seeking applies only to the row that owns the current player; dragging another row's
            // bar just moves that bar.
            public void onStopTrackingTouch(SeekBar s) {
                if (id.equals(playing) && player != null) {
                    player.seekTo(s.getProgress());
                }
            }
        });
    }

    void stop() {
        // Releases the player, the focus and the tick loop, and resets the play button; the
        // generation bump also voids pending copies.
        generation++;
        ui.removeCallbacks(tick);
        if (player != null) {
            player.release();
            player = null;
        }
        if (focus != null) {
            getSystemService(AudioManager.class).abandonAudioFocusRequest(focus);
            focus = null;
        }
        if (playButton != null) {
            playButton.setText("▶");
        }
        playing = "";
    }

    @Override
    protected void onDestroy() {
        // alive is cleared before stopping, so background work and posted callbacks check it and
        // stop; shutdownNow then interrupts the io thread.
        alive = false;
        stop();
        io.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Playback never continues once the screen is no longer in the foreground.
        stop();
        super.onPause();
    }
}
