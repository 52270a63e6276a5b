/*
 * Builds an in-page search over saved chats. attach adds a chip strip and a scrolling result list
 * under the given content. It then loads each conversation's history on one background thread and
 * posts the sorted hits and peers back to the main thread. render rebuilds chips and results from
 * scratch on every query edit, chip tap or "show more", filtering by the selected category and the
 * folded query text. Audio hits get an inline player: stop bumps a generation counter so pending
 * decrypt and prepare work is dropped, and tick moves the slider and waveform while playing. close
 * must run when the host goes away, so that background posts are ignored and the executor shuts
 * down.
 */
package am.iri.next;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class InlineSearch {
    /**
     * A single thread, so the history load and each audio decryption run one at a time, in the
     * order they were queued.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Background results and player setup are posted here so that views and the MediaPlayer are
     * touched on the main thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Every non-deleted message from the loaded conversations, newest first, filled once when the
     * load succeeds.
     */
    final ArrayList<Hit> all = new ArrayList<>();
    /**
     * Conversations sorted by their "time" value, most recent first, so the first entries are the
     * recent chats.
     */
    final ArrayList<JSONObject> chatPeers = new ArrayList<>();
    /**
     * generation is bumped by each stop, and audio callbacks that captured an older value give up.
     * visibleLimit caps rendered hits: it resets to 60 on a new query or category and grows by 60
     * per "Показать ещё" tap. The colours stay 0 until attach sets them.
     */
    int generation, visibleLimit = 60, ink, paper, muted;
    /**
     * An empty category means no chip is selected, which shows chat rows only; playing holds
     * "peerId:messageId" of the current audio hit, or empty.
     */
    String category = "", playing = "";
    /**
     * alive is read by the loader thread between conversations, hence volatile; loading keeps
     * render on the placeholder until the load ends.
     */
    volatile boolean alive = true, loading = true;
    /**
     * Created by attach; render returns early while list is still null.
     */
    LinearLayout chips, list;
    EditText query;
    MediaPlayer player;
    AudioFocusRequest focus;
    /**
     * Views of the audio row that currently owns the player, used by tick and reset by stop.
     */
    TextView playButton;
    SeekBar position;
    VoicePlayback.Wave wave;
    final Activity host;

    InlineSearch(Activity host) { this.host = host; }

    Resources getResources() { return host.getResources(); }

    <T> T getSystemService(Class<T> type) { return host.getSystemService(type); }

    void startActivity(Intent intent) { host.startActivity(intent); }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(20) = 55.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Uses the ink colour, so labels built before attach get colour 0.
     */
    TextView label(String text, int sp) {
        TextView view = new TextView(host);
        view.setText(text);
        view.setTextColor(ink);
        view.setTextSize(sp);
        return view;
    }

    GradientDrawable shape(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(20));
        return drawable;
    }

    /**
     * Picks colours from the night-mode flag, builds the chip strip and the scrolling list, hooks
     * query edits, and starts the background load.
     */
    void attach(LinearLayout content, EditText search) {
        boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;
        ink = night ? 0xfff2f5f7 : 0xff17221d;
        paper = night ? 0xff202c33 : 0xfff1f3f3;
        muted = night ? 0xffaebac1 : 0xff68736d;
        query = search;
        HorizontalScrollView strip = new HorizontalScrollView(host);
        strip.setHorizontalScrollBarEnabled(false);
        strip.setPadding(dp(12), 0, dp(12), 0);
        strip.setClipToPadding(false);
        chips = new LinearLayout(host);
        strip.addView(chips);
        content.addView(strip);
        ScrollView scroll = new ScrollView(host);
        list = new LinearLayout(host);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(16), dp(4), dp(16), 0);
        scroll.addView(list);
        // Height 0 with weight 1 lets the result list take all space left below the chip strip.
        content.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            0, 1));
        query.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // Each keystroke starts over at the first 60 hits and rebuilds the whole list.
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                visibleLimit = 60; render();
            }
            public void afterTextChanged(Editable s) {}
        });
        // While loading is true, this first pass shows only the chips and the loading placeholder.
        render();
        io.execute(() -> {
            ArrayList<Hit> loaded = new ArrayList<>();
            ArrayList<JSONObject> peers = new ArrayList<>();
            // try-with-resources closes the transport whether the load finishes or throws.
            try (SignalTransport transport = new SignalTransport(host, true)) {
                JSONArray conversations = transport.peers();
                // Checking alive lets a closed search stop reading further conversations.
                for (int i = 0; i < conversations.length() && alive; i++) {
                    JSONObject peer = conversations.getJSONObject(i);
                    peers.add(peer);
                    // Group histories come from GroupChat and direct ones from the transport
                    // snapshot, both keyed by the peer "id".
                    JSONArray history = peer.optBoolean("group")
                        ? GroupChat.messages(transport, peer.getString("id"))
                        : transport.snapshot(peer.getString("id"));
                    for (int j = 0; j < history.length(); j++) {
                        JSONObject message = history.getJSONObject(j);
                        if (!message.optBoolean("deleted")) loaded.add(new Hit(peer, message));
                    }
                }
                // Newest first by "created"; a message without it counts as 0 and sorts last.
                loaded.sort((a, b) ->
                    Long.compare(b.message.optLong("created"), a.message.optLong("created")));
                peers.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
                ui.post(() -> {
                    // Results that arrive after close are discarded without touching the lists.
                    if (!alive) return;
                    all.addAll(loaded);
                    chatPeers.addAll(peers);
                    loading = false;
                    render();
                });
            } catch (Exception ignored) {
                ui.post(() -> {
                    if (alive) {
                        loading = false;
                        list.addView(label("Не удалось прочитать историю. " +
                            "Повторите поиск.", 14));
                    }
                });
            }
        });
    }

    /**
     * Rebuilds chips and results from the current query, category and visibleLimit. It calls stop
     * first because the audio rows holding the player are about to be removed.
     */
    void render() {
        if (list == null) return;
        stop();
        chips.removeAllViews();
        String[] values = {"Все", "Фото", "GIF", "Видео", "Аудио", "Документы", "Ссылки"};
        for (String value : values) {
            TextView chip = label(value, 13);
            chip.setPadding(dp(11), dp(6), dp(11), dp(6));
            chip.setMinHeight(dp(36));
            chip.setGravity(Gravity.CENTER);
            // The selected chip gets the translucent accent background, the others the paper
            // colour.
            chip.setBackground(shape(value.equals(category) ? 0x40008069 : paper));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(dp(3), dp(2), dp(3), dp(4));
            chips.addView(chip, params);
            chip.setOnClickListener(click -> {
                // Tapping the selected chip again clears the category and returns to the chat-only
                // view.
                category = category.equals(value) ? "" : value;
                visibleLimit = 60;
                render();
            });
        }
        list.removeAllViews();
        if (loading) {
            list.addView(label("Поиск по сохранённым чатам…", 14));
            return;
        }
        // An empty needle matches everything, since every string contains "".
        String needle = SearchText.fold(query.getText().toString());
        // With no category, only chats are listed, matched on name, email or phone.
        if (category.isEmpty()) {
            for (JSONObject peer : chatPeers) {
                String identity = SearchText.fold(peer.optString("name") + " " + peer.optString("email") +
                    " " + peer.optString("phone"));
                if (identity.contains(needle)) chatRow(peer);
            }
            if (list.getChildCount() == 0) list.addView(label("Чаты не найдены", 16));
            return;
        }
        // "Все" first shows recent chats: the five most recent when the query is empty, otherwise
        // every chat whose name or email matches (phone is not searched here).
        if (category.equals("Все")) {
            list.addView(label("Недавние чаты", 18));
            for (JSONObject peer : needle.isEmpty() ?
                chatPeers.subList(0, Math.min(5, chatPeers.size())) : chatPeers) {
                if (SearchText.fold(peer.optString("name") + " " + peer.optString("email"))
                    .contains(needle)) chatRow(peer);
            }
            list.addView(label("Медиафайлы и сообщения", 18));
        }
        // "Все" keeps hits of every category, including plain "Сообщения", which has no chip of
        // its own; other chips keep only hits whose category equals the chip. Text matches on chat
        // name, message text and attachment file name.
        ArrayList<Hit> filtered = new ArrayList<>();
        for (Hit hit : all) {
            JSONObject file = hit.attachment();
            if (!category.equals("Все") && !category.equals(hit.category())) continue;
            String text = hit.peer.optString("name") + " " + hit.message.optString("text") + " " +
                (file == null ? "" : file.optString("name"));
            if (SearchText.fold(text).contains(needle)) filtered.add(hit);
        }
        if (filtered.isEmpty()) { list.addView(label("Ничего не найдено", 16)); return; }
        // Photo, video and GIF results are laid out three per row; other categories get a list
        // layout.
        boolean grid = category.equals("Фото") || category.equals("Видео") || category.equals("GIF");
        String month = ""; LinearLayout row = null; int cell = 0;
        // Hits are newest first, so each month's hits are contiguous and its heading appears once.
        for (Hit hit : filtered.subList(0, Math.min(visibleLimit, filtered.size()))) {
            String heading = new SimpleDateFormat("LLLL yyyy", Locale.getDefault())
                .format(new Date(hit.message.optLong("created")));
            if (!heading.equals(month)) {
                TextView section = label(heading, 21); section.setTypeface(null, Typeface.BOLD);
                section.setPadding(0, dp(20), 0, dp(12)); list.addView(section);
                // pad the unfinished row of the previous month
                if (row != null) fillGrid(row);
                row = null; month = heading; cell = 0;
            }
            if (grid) {
                // A new row starts every third cell, and cell resets per month, so each month
                // begins on a fresh row.
                if (cell % 3 == 0) { row = new LinearLayout(host); list.addView(row); }
                ImageView thumb = new ImageView(host);
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP); thumb.setBackgroundColor(paper);
                // If the preview cannot be built, the cell keeps its plain paper background.
                try { thumb.setImageBitmap(MediaTransfer.preview(hit.attachment().optString("thumbnail"))); }
                catch (Exception ignored) {}
                // Width 0 with weight 1 splits the row into equal thirds, 110dp tall.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(110), 1);
                params.setMargins(dp(1), dp(1), dp(1), dp(1)); row.addView(thumb, params);
                thumb.setOnClickListener(click -> open(hit));
                thumb.setContentDescription(hit.peer.optString("name") + " · " + category); cell++;
            } else {
                TextView title = label(hit.peer.optString("name", "Переписка") + "    " +
                    new SimpleDateFormat("d MMM, HH:mm", Locale.getDefault())
                        .format(new Date(hit.message.optLong("created"))) + "  ›", 14);
                title.setTypeface(null, Typeface.BOLD); title.setPadding(0, dp(14), 0, dp(10));
                title.setOnClickListener(click -> open(hit)); list.addView(title);
                // Audio hits replace the text body with an inline player row.
                if (hit.category().equals("Аудио")) audio(hit);
                else {
                    // The body shows the message text when there is no attachment, otherwise the
                    // file name, falling back to the category label.
                    TextView body = label(hit.attachment() == null ? hit.message.optString("text") :
                        hit.attachment().optString("name", hit.category()), 16); body.setMaxLines(3);
                    body.setPadding(0, 0, 0, dp(14)); body.setOnClickListener(click -> open(hit));
                    list.addView(body);
                }
                View rule = new View(host); rule.setBackgroundColor(0x20808080);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
                params.topMargin = dp(12); list.addView(rule, params);
            }
        }
        // Pads the last row of the final month.
        if (row != null) fillGrid(row);
        // The button appears only when hits were cut off; each tap shows 60 more and rebuilds the
        // list.
        if (filtered.size() > visibleLimit) {
            Button more = new Button(host); more.setText("Показать ещё");
            more.setOnClickListener(click -> { visibleLimit += 60; render(); }); list.addView(more);
        }
    }

    /**
     * Adds weighted empty views until the row has three children, so a partial row keeps cells at
     * a third of the width; a row with 2 thumbnails gets 1 spacer.
     */
    void fillGrid(LinearLayout row) {
        while (row.getChildCount() < 3) row.addView(new View(host),
            new LinearLayout.LayoutParams(0, dp(110), 1));
    }

    /**
     * Group chats open GroupActivity with "groupId", others NetworkChatActivity with "peerId";
     * both carry the message id as "sourceMessage".
     */
    void open(Hit hit) {
        Intent intent = new Intent(host, hit.peer.optBoolean("group") ? GroupActivity.class :
            NetworkChatActivity.class).putExtra(hit.peer.optBoolean("group") ? "groupId" : "peerId",
            hit.peer.optString("id")).putExtra("sourceMessage", hit.message.optString("id"));
        startActivity(intent);
    }

    /**
     * Builds the audio row: avatar, play toggle, waveform, slider and duration. The player is
     * created only on the first play tap, after the file is decrypted off the main thread.
     */
    void audio(Hit hit) {
        JSONObject file = hit.attachment();
        LinearLayout row = new LinearLayout(host); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(8), dp(10), dp(8)); row.setBackground(shape(paper));
        ImageView avatar = new ImageView(host); avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setBackground(shape(0xffc9eedc)); avatar.setClipToOutline(true); try {
            // The avatar is base64 image data; if decoding fails, the tinted round background
            // stays.
            byte[] photo = Base64.decode(hit.peer.optString("avatar"), Base64.NO_WRAP);
            avatar.setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length));
        } catch (Exception ignored) {}
        row.addView(avatar, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView play = label("▶", 23); play.setGravity(Gravity.CENTER); play.setContentDescription("Воспроизвести аудио");
        row.addView(play, new LinearLayout.LayoutParams(dp(44), dp(58)));
        LinearLayout controls = new LinearLayout(host); controls.setOrientation(LinearLayout.VERTICAL);
        VoicePlayback.Wave waveform = new VoicePlayback.Wave(host, file.optJSONArray("waveform"));
        controls.addView(waveform, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(25)));
        // A minimum max of 1 avoids a zero-length slider; the prepared player later sets the real
        // duration.
        SeekBar slider = new SeekBar(host); slider.setMax(Math.max(1, file.optInt("durationMs")));
        controls.addView(slider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(26)));
        controls.addView(label(VoicePlayback.time(file.optInt("durationMs")), 12));
        row.addView(controls, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); list.addView(row);
        // Peer and message ids together tell apart equal message ids in different chats.
        String id = hit.peer.optString("id") + ":" + hit.message.optString("id");
        play.setOnClickListener(click -> {
            // A tap on the row that already owns the player only toggles pause and resume.
            if (id.equals(playing) && player != null) {
                if (player.isPlaying()) { player.pause(); play.setText("▶"); }
                else { player.start(); play.setText("Ⅱ"); }
                return;
            }
            // Any other player is released first, then this row becomes the one tick and stop
            // update.
            stop(); playing = id; playButton = play; position = slider;
            // The token is the generation after that stop; any later stop or render invalidates
            // this request.
            wave = waveform; play.setText("…"); int token = generation;
            io.execute(() -> {
                try {
                    File decrypted = ConversationFiles.file(host, file);
                    ui.post(() -> {
                        // Drops the result if the search closed or playback moved on while
                        // decrypting.
                        if (!alive || generation != token) return;
                        try {
                            player = new MediaPlayer();
                            player.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                            player.setDataSource(decrypted.getPath());
                            player.setOnPreparedListener(value -> {
                                position.setMax(Math.max(1, value.getDuration()));
                                AudioManager manager =
                                    getSystemService(AudioManager.class); focus =
                                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                    .setOnAudioFocusChangeListener(change -> {
                                        // Focus-loss codes are negative, so any loss, even
                                        // transient, ends playback.
                                        if (change < 0) stop();
                                    }).build();
                                // Playback and the progress ticks start only when audio focus is
                                // granted; otherwise the row resets.
                                if (manager.requestAudioFocus(focus) ==
                                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                    value.start(); play.setText("Ⅱ"); ui.post(tick);
                                } else stop();
                            });
                            player.setOnCompletionListener(value -> stop());
                            // Returning true marks the error handled, so MediaPlayer does not also
                            // call the completion listener.
                            player.setOnErrorListener((value, what, extra) -> { stop(); return true; });
                            player.prepareAsync();
                        } catch (Exception failed) { stop(); }
                    });
                } catch (Exception failed) { ui.post(() -> { if (generation == token) {
                    stop(); Toast.makeText(host,
                        "Не удалось открыть аудио", Toast.LENGTH_SHORT).show(); } }); }
            });
        });
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar value, int progress, boolean user) {}
            public void onStartTrackingTouch(SeekBar value) {}
            // Seeks only when the drag ends, and only on the row that owns the player.
            public void onStopTrackingTouch(SeekBar value) {
                if (id.equals(playing) && player != null) player.seekTo(value.getProgress());
            }
        });
    }

    /**
     * Copies the player position to the slider and the waveform fraction every 200 ms until stop
     * removes it; at 3000 of 12000 ms the fraction is 0.25.
     */
    final Runnable tick = new Runnable() { public void run() {
        if (player == null || position == null) return;
        try {
            position.setProgress(player.getCurrentPosition()); if (wave != null) {
                wave.fraction = (float) player.getCurrentPosition() / Math.max(1, player.getDuration());
                wave.invalidate(); }
        } catch (Exception ignored) {}
        ui.postDelayed(this, 200);
    } };
    /**
     * Bumping generation first makes queued audio callbacks give up. It then cancels ticks,
     * releases the player, gives back audio focus and resets the play icon.
     */
    void stop() { generation++; ui.removeCallbacks(tick);
        if (player != null) { player.release(); player = null; }
        if (focus != null) { getSystemService(AudioManager.class).abandonAudioFocusRequest(focus); focus = null; }
        if (playButton != null) playButton.setText("▶"); playing = ""; }
    /**
     * Marks the search dead so queued posts are ignored, releases audio, and interrupts the loader
     * thread.
     */
    void close() { alive = false; stop(); io.shutdownNow(); }

    /**
     * Builds a tappable chat row with photo, bold name, one-line preview and, when "time" is
     * positive, its HH:mm time; a tap opens the chat without a source message.
     */
    void chatRow(JSONObject peer) {
        LinearLayout row = new LinearLayout(host); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(14), dp(8), dp(14), dp(8));
        row.addView(ParticipantPhoto.create(host, peer.optString("id"),
            peer.optString("name"), 44), new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout text = new LinearLayout(host); text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(dp(12), 0, dp(8), 0);
        TextView name = label(peer.optString("name"), 16); name.setTypeface(null, Typeface.BOLD);
        text.addView(name); TextView preview = label(peer.optString("preview"), 13);
        preview.setTextColor(muted); preview.setMaxLines(1); text.addView(preview);
        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (peer.optLong("time") > 0) row.addView(label(new SimpleDateFormat("HH:mm",
            Locale.getDefault()).format(new Date(peer.optLong("time"))), 11));
        row.setOnClickListener(click -> host.startActivity(new Intent(
            host, peer.optBoolean("group") ? GroupActivity.class :
            NetworkChatActivity.class).putExtra(peer.optBoolean("group") ? "groupId" : "peerId",
            peer.optString("id"))));
        list.addView(row);
    }
    /**
     * One search result: a message paired with the chat it came from.
     */
    static final class Hit {
        final JSONObject peer, message;
        Hit(JSONObject peer, JSONObject message) { this.peer = peer; this.message = message; }
        JSONObject attachment() { return ConversationFiles.attachment(message); }
        String category() {
            JSONObject file = attachment(); if (file == null) return message.optString("text")
                .matches("(?s).*https?://.*") ? "Ссылки" : "Сообщения";
            String type = file.optString("mime"); if (file.optBoolean("voice") || type.startsWith("audio/")) return "Аудио";
            if (type.equals("image/gif")) return "GIF"; if (type.startsWith("image/")) return "Фото";
            if (type.startsWith("video/")) return "Видео"; return "Документы";
        }
    }
}
