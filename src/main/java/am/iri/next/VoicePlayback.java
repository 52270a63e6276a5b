/*
 * Plays chat voice messages one at a time through a single shared MediaPlayer and builds a control
 * row for each message. view() creates a Binding of buttons, waveform, seek bar and time label,
 * keyed by message id. toggle() loads the file on a background executor and hands it to the UI
 * thread, where prepareAsync leads to play(). play() and pause() take or release audio focus and
 * start or stop a 120 ms tick that calls update(), which redraws only the binding of the current
 * id. A generation counter, bumped by stop(), makes late loads and prepares drop themselves, and
 * close() unregisters the headphone receiver.
 */
package am.iri.next;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class VoicePlayback {
    final NetworkChatActivity chat;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Map<String, Binding> bindings = new HashMap<>();
    /**
     * current is the id whose binding update() refreshes, with "" meaning none; rate is shared by
     * every message and is either 1 or 2.
     */
    MediaPlayer player; String current = ""; float rate = 1f;
    /**
     * loading stays true from toggle() until the player is prepared; async callbacks capture
     * generation and give up once it has changed.
     */
    int generation; boolean loading; AudioFocusRequest focus;
    boolean ownsFocus;
    /**
     * Playback pauses when audio output is about to become noisy, such as when headphones are
     * unplugged.
     */
    final BroadcastReceiver noisy = new BroadcastReceiver() { public void onReceive(Context c,Intent i){pause();} };

    VoicePlayback(NetworkChatActivity c) {
        chat = c;
        // API 33 and later need an explicit export flag, so the receiver is registered there as
        // not exported.
        if (Build.VERSION.SDK_INT >= 33) c.registerReceiver(
                noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                android.content.Context.RECEIVER_NOT_EXPORTED);
        else c.registerReceiver(
                noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }
    /**
     * dragging stops update() from moving the seek bar and waveform while the user scrubs.
     */
    static final class Binding { Button play, speed; Wave wave; SeekBar seek; TextView time; boolean dragging; }
    /**
     * Formats as m:ss with negative input clamped to 0, so 75500 ms gives "1:15".
     */
    static String time(int ms) {
        ms = Math.max(0, ms);
        return String.format(Locale.ROOT, "%d:%02d", ms / 60000, (ms / 1000) % 60);
    }

    View view(JSONObject item, boolean local) { return view(item, local, "", ""); }
    View view(JSONObject item, boolean local, String participant, String key) {
        String id = item.optString("id");
        Binding binding = new Binding();
        LinearLayout block = new LinearLayout(chat);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setPadding(chat.dp(8), chat.dp(5), chat.dp(8), chat.dp(3));
        LinearLayout row = new LinearLayout(chat);
        row.setGravity(Gravity.CENTER_VERTICAL);

        binding.speed = new Button(chat);
        binding.speed.setText(rate == 1f ? "1×" : "2×");
        binding.speed.setTextSize(12);
        binding.speed.setMinWidth(0);
        binding.speed.setMinimumWidth(0);
        binding.speed.setPadding(0, 0, 0, 0);
        binding.speed.setContentDescription("Скорость воспроизведения");
        // The speed button appears only without a participant; with one, a photo takes the end of
        // the row instead.
        if (participant.isEmpty())
            row.addView(binding.speed, new LinearLayout.LayoutParams(chat.dp(42), chat.dp(44)));

        binding.play = new Button(chat); binding.play.setText("▶");
        binding.play.setTextColor(chat.ink); binding.play.setBackgroundColor(0);
        binding.play.setElevation(0f); binding.play.setStateListAnimator(null);
        binding.play.setMinWidth(0); binding.play.setMinimumWidth(0);
        binding.play.setPadding(0, 0, 0, 0);
        binding.play.setContentDescription("Воспроизвести голосовое сообщение");
        row.addView(binding.play, new LinearLayout.LayoutParams(chat.dp(40), chat.dp(44)));
        binding.wave = new Wave(chat, item.optJSONArray("waveform"));
        row.addView(binding.wave, new LinearLayout.LayoutParams(0, chat.dp(26), 1));
        if (!participant.isEmpty())
            row.addView(ParticipantPhoto.create(chat, participant, key, 40),
                    new LinearLayout.LayoutParams(chat.dp(40), chat.dp(40)));
        block.addView(row, new LinearLayout.LayoutParams(chat.dp(260), -2));
        // The seek bar is not added to the layout; it only holds the max and progress that the
        // touch handler and update() read and write.
        binding.seek = new SeekBar(chat);
        // The max is at least 1, and update() replaces it with the player's real duration once one
        // is known.
        binding.seek.setMax(Math.max(1, item.optInt("durationMs", 1)));
        binding.time = new TextView(chat); binding.time.setTextColor(chat.ink); binding.time.setTextSize(11);
        // The padding lines the label up under the waveform: 42 dp speed plus 40 dp play gives 82,
        // or 40 when there is no speed button.
        binding.time.setPadding(participant.isEmpty() ? chat.dp(82) : chat.dp(40), 0, 0, 0);
        // Adding 999 rounds up to whole seconds, so 1200 ms shows "0:02".
        binding.time.setText(time(item.optInt("durationMs") + 999));
        block.addView(binding.time);
        // A later view for the same id replaces this binding, so only the newest widgets receive
        // updates.
        bindings.put(id, binding);
        binding.play.setOnClickListener(v -> toggle(id, item, local));
        binding.speed.setOnClickListener(v -> {
            rate = rate == 1f ? 2f : 1f;
            try { if (player != null && !loading) {
                boolean playing = player.isPlaying();
                player.setPlaybackParams(player.getPlaybackParams().setSpeed(rate));
                // The paused state is restored when the player was not playing before the speed
                // change.
                if (!playing) player.pause(); }
            } catch (Exception ignored) {}
            // Every bound message's label is refreshed because rate is shared.
            for (Binding b : bindings.values()) b.speed.setText(rate == 1f ? "1×" : "2×");
        });
        binding.wave.setOnTouchListener((v, e) -> {
            // Scrubbing works only on the loaded, prepared message; otherwise the event is left
            // unhandled.
            if (!id.equals(current) || player == null || loading) return false;
            if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_MOVE) {
                // This keeps a scrolling parent from taking over the drag.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                binding.dragging = true;
                // x is divided by the width and clamped to 0..1, so x 130 on a 260 px wave gives
                // 0.5, which is half the max.
                float fraction = Math.max(0, Math.min(1, e.getX() / Math.max(1, v.getWidth())));
                binding.seek.setProgress((int) (binding.seek.getMax() * fraction));
                binding.wave.fraction = fraction; binding.wave.invalidate(); return true;
            }
            if (e.getAction() == MotionEvent.ACTION_UP) {
                // The player seeks only on release, and the drag itself moves just the visuals.
                binding.dragging = false; player.seekTo(binding.seek.getProgress()); update();
                return true;
            }
            // A cancel ends the drag without seeking, and the next update() restores the real
            // position.
            if (e.getAction() == MotionEvent.ACTION_CANCEL) { binding.dragging = false; return true; }
            return false;
        });
        // A rebuilt view for the playing message shows its state at once.
        if (id.equals(current)) update();
        return block;
    }
    void toggle(String id, JSONObject item, boolean local) {
        // Nothing plays while a voice note is being recorded.
        if (chat.voiceNotes != null && chat.voiceNotes.recorder != null) return;
        // Tapping the current message while its file is still downloading starts the load over,
        // because player is still null at that point.
        if (current.equals(id) && player != null) { if (player.isPlaying()) pause(); else play(); return; }
        // stop() releases the old player and bumps generation before the token is captured.
        stop(); current = id; loading = true; update();
        int token = generation;
        chat.downloads.execute(() -> {
            try {
                // Local items are read by stored name from the media root; others are fetched,
                // which runs off the UI thread on the executor.
                File file = local
                        ? new File(MediaTransfer.root(chat), item.getString("localFile"))
                        : MediaTransfer.fetch(chat, item);
                chat.ui(() -> {
                    // A stop() or a newer toggle since the load began discards this file.
                    if (token != generation) return;
                    try {
                        player = new MediaPlayer();
                        player.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                        player.setDataSource(file.getPath());
                        player.setOnPreparedListener(p -> {
                            // A prepare that finishes after a stop or a newer toggle releases its
                            // orphaned player.
                            if (token != generation) { p.release(); return; }
                            loading = false; play();
                        });
                        // At the end, pause() drops focus and the tick, and the rewind makes the
                        // next play start from 0.
                        player.setOnCompletionListener(p -> { pause(); p.seekTo(0); update(); });
                        // Returning true marks the error as handled, so the completion listener is
                        // not called as well.
                        player.setOnErrorListener((p, w, extra) -> {
                            stop();
                            chat.toast("Не удалось воспроизвести запись. Попробуйте ещё раз.");
                            return true;
                        });
                        player.prepareAsync();
                    } catch (Exception e) {
                        stop(); chat.toast("Не удалось открыть запись");
                    }
                });
            } catch (Exception e) {
                chat.ui(() -> {
                    if (token == generation) {
                        stop();
                        chat.toast("Не удалось загрузить запись. Нажмите ещё раз.");
                    }
                });
            }
        });
    }
    void play() { if (player == null || loading) return; try {
        AudioManager audio = (AudioManager) chat.getSystemService(android.content.Context.AUDIO_SERVICE);
        // During the app's own call, no focus is requested and any held focus is released, but
        // playback still starts.
        boolean preempted = ownCallActive();
        if (!preempted) {
            if (focus == null) focus = new AudioFocusRequest.Builder(
                            AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setOnAudioFocusChangeListener(change -> { if (change < 0) pause(); })
                    .build();
            if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                chat.toast("Звук сейчас занят другим приложением");
                return;
            }
            ownsFocus = true;
        } else releaseFocus();
        // A position within 80 ms of the end rewinds, so pressing play after finishing starts
        // over.
        if (player.getCurrentPosition() >= player.getDuration() - 80) player.seekTo(0);
        player.setPlaybackParams(player.getPlaybackParams().setSpeed(rate)); player.start();
        // Removing the tick before posting it keeps a single tick chain running.
        handler.removeCallbacks(tick); handler.post(tick); update();
    } catch (Exception e) { stop(); } }
    /**
     * While loading, the player is left alone, but the tick and focus are still cleared.
     */
    void pause() { if (player != null && !loading) try { player.pause(); } catch (Exception ignored) {}
        handler.removeCallbacks(tick); releaseFocus(); update(); }
    static boolean ownCallActive() {
        return PersonalCalls.instance != null && PersonalCalls.instance.active
                || GroupCalls.instance != null && GroupCalls.instance.joined;
    }
    void releaseFocus() {
        if (ownsFocus && focus != null) {
            ownsFocus = false;
            ((AudioManager) chat.getSystemService(
                    android.content.Context.AUDIO_SERVICE)).abandonAudioFocusRequest(focus);
        }
    }
    void update() {
        // When current is "" or has no view, nothing is updated.
        Binding binding = bindings.get(current); if (binding == null) return;
        boolean playing = false; int position = 0, duration = 0;
        try { if (player != null && !loading) { playing = player.isPlaying();
            position = player.getCurrentPosition(); duration = player.getDuration(); } }
        catch (Exception ignored) {}
        binding.play.setText(loading ? "…" : playing ? "Ⅱ" : "▶");
        binding.play.setContentDescription(playing ? "Пауза"
                : "Воспроизвести голосовое сообщение");
        // Duration is 0 while loading or without a player, so the label keeps the duration text it
        // already shows.
        if (duration > 0) {
            binding.seek.setMax(duration);
            if (!binding.dragging) { binding.seek.setProgress(position);
                binding.time.setText(time(position));
                // For example, 15000 of 60000 ms gives a fraction of 0.25.
                binding.wave.fraction = (float) position / duration;
                binding.wave.invalidate(); }
        }
    }
    /**
     * The tick reschedules itself every 120 ms only while the player is playing.
     */
    final Runnable tick = new Runnable() { public void run() { update(); if (player != null
            && !loading && player.isPlaying()) handler.postDelayed(this, 120); } };
    /**
     * update() runs before current is cleared, so the old binding's button is reset to ▶ with the
     * player gone.
     */
    void stop() { generation++; pause(); if (player != null) { player.release(); player = null; }
        loading = false; update(); current = ""; }
    /**
     * Unregister failures, such as a receiver that is already unregistered, are ignored.
     */
    void close() { stop(); try { chat.unregisterReceiver(noisy); } catch (Exception ignored) {}
        bindings.clear(); }

    static final class Wave extends View {
        final JSONArray peaks; float fraction;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Wave(Context context, JSONArray peaks) {
            super(context); this.peaks = peaks;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        @Override protected void onDraw(Canvas canvas) {
            // Without waveform data, 40 bars are drawn at the minimum height.
            int bars = peaks == null ? 40 : peaks.length();
            for (int bar = 0; bar < bars; bar++) {
                // Peaks are clamped to 2..100 percent of the view height.
                int percent = Math.max(2, Math.min(100,
                        peaks == null ? 0 : peaks.optInt(bar)));
                float bar_height = percent / 100f * getHeight();
                float progress = (float) bar / Math.max(1, bars);
                // Bars before the playback fraction get the played colour.
                paint.setColor(progress < fraction ? 0xff008069 : 0xff92aaa3);
                // For 40 bars on 400 px, bar 10 starts at x 100 and is 8 px wide, leaving a 2 px
                // gap.
                float left = getWidth() * bar / (float) Math.max(1, bars);
                canvas.drawRoundRect(left, (getHeight() - Math.max(2, bar_height)) / 2,
                        left + Math.max(1, getWidth() / (float) Math.max(1, bars) - 2),
                        (getHeight() + Math.max(2, bar_height)) / 2, 2, 2, paint);
            }
            paint.setColor(0xff9ac7fb);
            // The knob centre stays at least 5 px inside each edge.
            float knob = Math.max(5f, Math.min(getWidth() - 5, getWidth() * fraction));
            canvas.drawCircle(knob, getHeight() / 2f,
                    5f * getResources().getDisplayMetrics().density, paint);
        }
    }
}
