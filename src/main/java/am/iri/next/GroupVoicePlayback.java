/*
 * Plays voice messages in a group chat and builds a row view for each one, with a play button, a
 * shared speed button, a waveform and a duration label. At most one message plays at a time. Its
 * id is held in current, and its MediaPlayer is loaded on chat.downloads and then prepared
 * asynchronously. Each view's controls are kept in bindings under the message id. update() redraws
 * only the binding for current, and the tick runnable calls it repeatedly during playback. A
 * generation counter, raised by stop(), makes loads and preparations that finish late discard
 * themselves. close() must run when the activity ends so that the noisy receiver is unregistered.
 */
package am.iri.next;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.view.ViewGroup;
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

/**
 * Holds playback state for the whole chat, so the speed rate and the single player are shared by
 * every voice view it creates.
 */
final class GroupVoicePlayback {
    /**
     * Controls of one voice view. The seek bar stores the position and duration that the waveform
     * and label show, and dragging stops update() from overwriting a position the user is still
     * choosing.
     */
    static final class Binding {
        Button speed, play;
        SeekBar seek;
        TextView time;
        Wave wave;
        boolean dragging;
    }
    /**
     * Draws one rounded bar per waveform peak. Bars before fraction get the played colour, and a
     * dot marks the current position.
     */
    static final class Wave extends View {
        final JSONArray peaks;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float fraction;
        Wave(Context context, JSONArray values) { super(context); peaks = values; setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            // Without peaks it still draws 40 bars, each clamped to the minimum height below.
            int count = peaks == null ? 40 : peaks.length();
            for (int index = 0; index < count; index++) {
                // Peaks are treated as percentages of the view height and clamped to 2..100. For
                // example, 150 draws full height and 0 draws 2%.
                int value = peaks == null ? 0 : peaks.optInt(index); if (value < 2) value = 2; if (value > 100) value = 100;
                float height = value / 100f * getHeight();
                paint.setColor((float) index / Math.max(1, count) < fraction ? 0xff008069 : 0xff92aaa3);
                float left = getWidth() * index / (float) Math.max(1, count);
                // Each bar fills its slot minus a 2px gap but is at least 1px wide and 2px tall.
                // Bars are centred vertically.
                canvas.drawRoundRect(left, (getHeight() - Math.max(2, height)) / 2f, left + Math.max(1, getWidth() / (float) Math.max(1, count) - 2), (getHeight() + Math.max(2, height)) / 2f, 2, 2, paint);
            }
            // The dot's x is kept at least 5px inside each edge so it is not clipped at fraction 0
            // or 1.
            paint.setColor(0xff9ac7fb); canvas.drawCircle(Math.max(5, Math.min(getWidth() - 5, getWidth() * fraction)), getHeight() / 2f, 5 * getResources().getDisplayMetrics().density, paint);
        }
    }
    /**
     * bindings is keyed by voice id, so building a view again for the same message replaces the
     * earlier binding.
     */
    final GroupActivity chat; final Handler handler = new Handler(Looper.getMainLooper()); final Map<String, Binding> bindings = new HashMap<>();
    /**
     * loading is true from the tap until the player is prepared. During that time the player must
     * not be queried or started.
     */
    MediaPlayer player; String current = ""; float rate = 1f; int generation; boolean loading; AudioFocusRequest focus;
    /**
     * From API 33 the receiver must be registered with an export flag. It pauses playback when
     * audio becomes noisy, for example when headphones are unplugged.
     */
    GroupVoicePlayback(GroupActivity value) { chat = value; if (Build.VERSION.SDK_INT >= 33) value.registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), android.content.Context.RECEIVER_NOT_EXPORTED); else value.registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); }
    /**
     * Formats minutes and seconds, clamping negatives to zero. For example, 75000 gives 1:15.
     */
    static String time(int millis) { return String.format(Locale.ROOT, "%d:%02d", Math.max(0, millis) / 60000, Math.max(0, millis) / 1000 % 60); }
    View view(JSONObject json, boolean mine) { return view(json, mine, "", ""); }
    View view(JSONObject json, boolean mine, String senderUserId, String senderName) {
        String voiceId = json.optString("id"); Binding binding = new Binding(); LinearLayout block = new LinearLayout(chat); block.setOrientation(LinearLayout.VERTICAL); block.setPadding(chat.dp(8), chat.dp(5), chat.dp(8), chat.dp(3));
        LinearLayout panel = new LinearLayout(chat); panel.setGravity(Gravity.CENTER_VERTICAL);
        // The speed button is added only when no sender is given. Its label follows the shared
        // rate.
        binding.speed = new Button(chat); binding.speed.setText(rate == 1f ? "1×" : "2×"); binding.speed.setTextSize(12); binding.speed.setMinWidth(0); binding.speed.setMinimumWidth(0); binding.speed.setPadding(0, 0, 0, 0); binding.speed.setContentDescription("Скорость воспроизведения"); if (senderUserId.isEmpty()) panel.addView(binding.speed, new LinearLayout.LayoutParams(chat.dp(42), chat.dp(44)));
        binding.play = new Button(chat); binding.play.setText("▶"); binding.play.setTextColor(chat.ink); binding.play.setBackgroundColor(Color.TRANSPARENT); binding.play.setElevation(0); binding.play.setStateListAnimator(null); binding.play.setMinWidth(0); binding.play.setMinimumWidth(0); binding.play.setPadding(0, 0, 0, 0); binding.play.setContentDescription("Воспроизвести голосовое сообщение"); panel.addView(binding.play, new LinearLayout.LayoutParams(chat.dp(40), chat.dp(44)));
        binding.wave = new Wave(chat, json.optJSONArray("waveform")); panel.addView(binding.wave, new LinearLayout.LayoutParams(0, chat.dp(26), 1));
        if (!senderUserId.isEmpty()) panel.addView(ParticipantPhoto.create(chat, senderUserId, senderName, 40), new LinearLayout.LayoutParams(chat.dp(40), chat.dp(40)));
        block.addView(panel, new LinearLayout.LayoutParams(chat.dp(260), ViewGroup.LayoutParams.WRAP_CONTENT)); binding.seek = new SeekBar(chat); binding.seek.setMax(Math.max(1, json.optInt("durationMs", 1)));
        // Adding 999 rounds the duration up to the next whole second, so 4200 ms shows 0:05. The
        // left padding of 82 equals the speed width (42) plus the play width (40), and 40 equals
        // the play width alone.
        binding.time = new TextView(chat); binding.time.setTextColor(chat.ink); binding.time.setTextSize(11); binding.time.setPadding(chat.dp(senderUserId.isEmpty() ? 82 : 40), 0, 0, 0); binding.time.setText(time(json.optInt("durationMs") + 999)); block.addView(binding.time);
        bindings.put(voiceId, binding); binding.play.setOnClickListener(control -> toggle(voiceId, json, mine));
        // Toggles the shared rate between 1× and 2×, applies it to a loaded player, and relabels
        // every speed button. The pause afterwards keeps a player that was paused from staying in
        // playback after its speed changes.
        binding.speed.setOnClickListener(control -> { rate = rate == 1f ? 2f : 1f; try { if (player != null && !loading) { boolean was = player.isPlaying(); player.setPlaybackParams(player.getPlaybackParams().setSpeed(rate)); if (!was) player.pause(); } } catch (Exception ignored) {} for (Binding item : bindings.values()) item.speed.setText(rate == 1f ? "1×" : "2×"); });
        // Dragging on the waveform previews the position; the seek happens on release.
        binding.wave.setOnTouchListener((control, event) -> {
            // Touches are handled only for the message that is loaded and current. Otherwise they
            // pass through.
            if (!voiceId.equals(current) || player == null || loading) return false;
            // Blocks parent scrolling while dragging. For example, x=50 on a 200px-wide wave gives
            // fraction 0.25, which is progress 2000 of 8000.
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) { control.getParent().requestDisallowInterceptTouchEvent(true); binding.dragging = true; float fraction = Math.max(0, Math.min(1, event.getX() / Math.max(1, control.getWidth()))); binding.seek.setProgress((int) (binding.seek.getMax() * fraction)); binding.wave.fraction = fraction; binding.wave.invalidate(); return true; }
            // The player seeks only once, on release, to the previewed progress.
            if (event.getAction() == MotionEvent.ACTION_UP) { binding.dragging = false; player.seekTo(binding.seek.getProgress()); update(); return true; }
            if (event.getAction() == MotionEvent.ACTION_CANCEL) { binding.dragging = false; return true; }
            return false;
        });
        if (voiceId.equals(current)) update();
        return block;
    }
    void toggle(final String voiceId, final JSONObject json, final boolean mine) {
        // Taps are ignored while a voice note is being recorded.
        if (chat.voiceNotes != null && chat.voiceNotes.recorder != null) return;
        // Tapping the current message with a player already present only toggles pause and play,
        // without reloading.
        if (current.equals(voiceId) && player != null) { if (player.isPlaying()) pause(); else play(); return; }
        // The generation counter discards results of loads started before a later stop().
        stop(); current = voiceId; loading = true; update(); final int request = generation;
        chat.downloads.execute(() -> {
            try {
                // The sender's own notes are read from the local media root. Other notes are
                // fetched, which happens off the UI thread in this executor.
                File file = mine ? new File(MediaTransfer.root(chat), json.getString("localFile")) : MediaTransfer.fetch(chat, json);
                // The player is built inside chat.ui and only if no stop() has happened since the
                // tap.
                chat.ui(() -> { if (request != generation) return; try {
                    player = new MediaPlayer(); player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()); player.setDataSource(file.getPath());
                    // A player that finishes preparing after a newer stop() is released instead of
                    // played.
                    player.setOnPreparedListener(completed -> { if (request != generation) { completed.release(); return; } loading = false; play(); });
                    // At the end, playback pauses and rewinds so the next tap starts from 0.
                    player.setOnCompletionListener(completed -> { pause(); completed.seekTo(0); update(); });
                    // Returning true marks the error as handled after the player is released.
                    player.setOnErrorListener((failed, errorWhat, errorExtra) -> { stop(); chat.toast("Не удалось воспроизвести запись. Попробуйте ещё раз."); return true; });
                    player.prepareAsync();
                } catch (Exception failure) { stop(); chat.toast("Не удалось открыть запись"); } });
            } catch (Exception failure) { chat.ui(() -> { if (request == generation) { stop(); chat.toast("Не удалось загрузить запись. Нажмите ещё раз."); } }); }
        });
    }
    void play() {
        if (player == null || loading) return;
        try {
            AudioManager audio = (AudioManager) chat.getSystemService(android.content.Context.AUDIO_SERVICE);
            // The focus request is built once and reused. Any focus loss, which is a negative
            // change, pauses playback.
            if (focus == null) focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setOnAudioFocusChangeListener(change -> { if (change < 0) pause(); }).build();
            // Without granted focus the player is not started and the button is refreshed.
            if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { chat.toast("Звук сейчас занят другим приложением"); update(); return; }
            // A position within 80 ms of the end counts as finished, so play restarts from the
            // beginning.
            if (player.getCurrentPosition() >= player.getDuration() - 80) player.seekTo(0);
            // Removing the tick before posting it keeps a single update loop running.
            player.setPlaybackParams(player.getPlaybackParams().setSpeed(rate)); player.start(); handler.removeCallbacks(tick); handler.post(tick); update();
        } catch (Exception failure) { stop(); }
    }
    /**
     * Stops the tick and gives audio focus back even when nothing is loaded.
     */
    void pause() { if (player != null && !loading) { try { player.pause(); } catch (Exception ignored) {} } handler.removeCallbacks(tick); if (focus != null) ((AudioManager) chat.getSystemService(android.content.Context.AUDIO_SERVICE)).abandonAudioFocusRequest(focus); update(); }
    /**
     * Refreshes every 120 ms and stops rescheduling itself once the player is not playing.
     */
    final Runnable tick = new Runnable() { @Override public void run() { update(); if (player != null && !loading && player.isPlaying()) handler.postDelayed(this, 120); } };
    /**
     * Controls of other messages are left as they are. When the duration is unknown (0), only the
     * button changes. While dragging, the seek, label and wave keep the dragged position.
     */
    void update() { Binding binding = bindings.get(current); if (binding == null) return; int position = 0, duration = 0; boolean playing = false; try { if (player != null && !loading) { playing = player.isPlaying(); position = player.getCurrentPosition(); duration = player.getDuration(); } } catch (Exception ignored) {} binding.play.setText(loading ? "…" : playing ? "Ⅱ" : "▶"); binding.play.setContentDescription(playing ? "Пауза" : "Воспроизвести голосовое сообщение"); if (duration > 0) { binding.seek.setMax(duration); if (!binding.dragging) { binding.seek.setProgress(position); binding.time.setText(time(position)); binding.wave.fraction = position / (float) duration; binding.wave.invalidate(); } }
    }
    final BroadcastReceiver noisy = new BroadcastReceiver() { @Override public void onReceive(android.content.Context context, Intent intent) { pause(); } };
    /**
     * Raising generation first invalidates pending loads. update() runs before current is cleared
     * so that the old message's button is reset.
     */
    void stop() { generation++; pause(); if (player != null) { player.release(); player = null; } loading = false; update(); current = ""; }
    /**
     * Ends playback, unregisters the receiver, ignoring a failure, and forgets every binding.
     */
    void close() { stop(); try { chat.unregisterReceiver(noisy); } catch (Exception ignored) {} bindings.clear(); }
}
