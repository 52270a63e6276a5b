/*
 * Records push-to-talk voice messages for the open chat and turns each finished recording into a
 * JSON draft that is saved to disk per peer until it is sent or deleted. touch feeds the mic
 * button's touch events into a VoiceGestureState: pressing starts the recorder, dragging can
 * cancel or lock, and releasing sends. While recording, tick samples the input level. stop then
 * validates the file, builds a 40-point waveform from those samples and persists the draft, which
 * restore reloads for the same peer later. show rebuilds the panel from the recorder, draft and
 * saving state, so every state change ends with a call to it.
 */
package am.iri.next;

import am.iri.next.VoiceGestureState.Outcome;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

final class VoiceNotes {
    final NetworkChatActivity chat;
    final VoiceGestureState gesture = new VoiceGestureState();
    final LinearLayout panel;
    MediaRecorder recorder;
    File file;
    /**
     * Captured when recording starts, so the draft stays tied to that conversation even if
     * chat.remote changes before sending.
     */
    String peer = "";
    String id = "";
    long started;
    /**
     * A non-null value means a finished recording is waiting to be sent or deleted; the same
     * object is written to the manifest file.
     */
    JSONObject draft;
    boolean held;
    /**
     * True while send's background enqueue runs; it blocks cancel and repeat sends and disables
     * the panel buttons.
     */
    boolean saving;
    boolean locked;
    /**
     * Input levels from 0 to 100, one per tick, folded in half whenever there are more than 600.
     */
    final ArrayList<Integer> samples = new ArrayList<>();
    AudioFocusRequest audioFocus;
    TextView clock;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable tick = new Runnable() {
        @Override public void run() {
            if (recorder == null) return;
            try {
                // The square root lifts quiet input. For example, a peak of 8192 gives 8192/32767
                // ≈ 0.25, whose root is 0.5, so the sample is 50.
                samples.add(Math.min(100, (int) (Math.sqrt(recorder.getMaxAmplitude() / 32767.0) * 100)));
                // Halve the history by keeping the louder sample of each pair.
                if (samples.size() > 600) {
                    // With 601 samples, the 300 pairs from indices 0 to 599 fill slots 0 to 299,
                    // the tail is cleared, and the unpaired last sample is dropped.
                    for (int i = 0; i < samples.size() / 2; i++) samples.set(i, Math.max(samples.get(i * 2), samples.get(i * 2 + 1)));
                    samples.subList(samples.size() / 2, samples.size()).clear();
                }
            } catch (Exception ignored) {}
            if (clock != null) clock.setText("● " + VoicePlayback.time((int) (SystemClock.elapsedRealtime() - started)));
            // Reschedules itself every 150 ms until releaseRecorder or stop removes it, or it
            // finds the recorder gone.
            handler.postDelayed(this, 150);
        }
    };

    VoiceNotes(NetworkChatActivity chat, LinearLayout panel) {
        this.chat = chat;
        this.panel = panel;
    }

    boolean active() {
        return recorder != null || draft != null || saving;
    }

    /**
     * Returning false when text, attachments or an edit are pending leaves the event to the
     * button's normal handling. Returning true otherwise keeps the later MOVE and UP events coming
     * here.
     */
    boolean touch(View view, MotionEvent event) {
        if (!chat.input.getText().toString().isEmpty() || !chat.attachments.isEmpty() || chat.actions != null && chat.actions.editing != null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!active() && !chat.remote.isEmpty() && !chat.sending) {
                    if (chat.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        // When permission is missing, the press only requests it with code 81 and
                        // no gesture begins, so the user must press again after granting.
                        chat.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 81);
                        return true;
                    }
                    gesture.down(event.getRawX(), event.getRawY());
                    held = true;
                    // begin receives whether start succeeded, so the gesture state knows if a
                    // recording exists.
                    gesture.begin(start());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                Outcome outcome = gesture.move(event.getRawX(), event.getRawY(), chat.dp(72));
                if (outcome == Outcome.CANCEL) cancel();
                else if (outcome == Outcome.LOCK) {
                    locked = true;
                    show();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // stop must run first to build the draft; send returns early when there is none.
                if (gesture.up() == Outcome.SEND) {
                    stop();
                    send();
                }
                held = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A system cancel ends the recording through stop, which keeps a long enough
                // draft, rather than through cancel, which would delete it.
                if (gesture.cancel() == Outcome.CANCEL) stop();
                held = false;
                return true;
            default:
                return true;
        }
    }

    boolean start() {
        try {
            chat.voicePlayback.stop();
            AudioManager audio = (AudioManager) chat.getSystemService(Context.AUDIO_SERVICE);
            // Transient focus is requested before the recorder is built. A refusal is thrown into
            // the catch so it shares the same cleanup and toast.
            audioFocus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setOnAudioFocusChangeListener(change -> {
                        // A negative change means focus was lost, so the recording is finalized
                        // into a draft rather than discarded.
                        if (change < 0 && recorder != null) stop();
                    }).build();
            if (audio.requestAudioFocus(audioFocus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) throw new java.io.IOException();
            peer = chat.remote;
            // The random id names both the audio file and the draft.
            id = UUID.randomUUID().toString();
            file = MediaTransfer.file(chat, id, ".m4a");
            samples.clear();
            locked = false;
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The recorder produces 16 kbps mono AAC at 16 kHz, capped at 30 minutes (1,800,000
            // ms) or 25165824 bytes (24 MiB).
            recorder.setAudioEncodingBitRate(16_000);
            recorder.setAudioSamplingRate(16_000);
            recorder.setAudioChannels(1);
            recorder.setOutputFile(file.getPath());
            recorder.setMaxDuration(30 * 60_000);
            recorder.setMaxFileSize(25165824L);
            // Reaching either cap finalizes the recording through stop, exactly as a release
            // would.
            recorder.setOnInfoListener((mediaRecorder, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                        || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) stop();
            });
            recorder.setOnErrorListener((mediaRecorder, what, extra) -> stop());
            recorder.prepare();
            recorder.start();
            started = SystemClock.elapsedRealtime();
            chat.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            show();
            handler.post(tick);
            chat.updateSend();
            return true;
        } catch (Exception ignored) {
            releaseRecorder();
            if (file != null) file.delete();
            file = null;
            chat.toast("Не удалось записать звук. Проверьте доступ к микрофону.");
            return false;
        }
    }

    void releaseFocus() {
        if (audioFocus != null) {
            ((AudioManager) chat.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocusRequest(audioFocus);
            audioFocus = null;
        }
    }

    /**
     * Discards the recorder without producing a draft. start's failure path and cancel use it.
     */
    void releaseRecorder() {
        releaseFocus();
        handler.removeCallbacks(tick);
        if (recorder != null) {
            try { recorder.stop(); } catch (Exception ignored) {}
            recorder.release();
            recorder = null;
        }
        chat.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void stop() {
        if (recorder == null) return;
        // Wall-clock time is taken before stopping; it only screens out taps shorter than 500 ms.
        long duration = SystemClock.elapsedRealtime() - started;
        boolean stopped = true;
        try { recorder.stop(); } catch (Exception ignored) { stopped = false; }
        recorder.release();
        recorder = null;
        releaseFocus();
        handler.removeCallbacks(tick);
        chat.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // A failed recorder.stop, a recording under 500 ms or a missing or empty file all go
            // to the catch, which deletes the file.
            if (!stopped || duration < 500 || file == null || file.length() == 0) throw new java.io.IOException();
            MediaMetadataRetriever metadata = new MediaMetadataRetriever();
            try {
                metadata.setDataSource(file.getPath());
                // The container's own duration replaces the wall-clock estimate. A missing value
                // makes parseLong throw, which is handled like a short recording.
                duration = Long.parseLong(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } finally {
                metadata.close();
            }
            if (duration < 300) throw new java.io.IOException();
            org.json.JSONArray waveform = new org.json.JSONArray();
            // Splits the samples into 40 buckets and keeps each bucket's peak. With 10 samples,
            // parts 0 to 3 all read index 0 because end is forced to at least start + 1. With no
            // samples, every bar is 0.
            for (int part = 0; part < 40; part++) {
                int start = samples.size() * part / 40;
                int end = Math.max(start + 1, samples.size() * (part + 1) / 40);
                int maximum = 0;
                for (int index = start; index < Math.min(end, samples.size()); index++) maximum = Math.max(maximum, samples.get(index));
                waveform.put(maximum);
            }
            // Only the file name is stored; restore locates the audio again through
            // MediaTransfer.file using the id.
            draft = new JSONObject().put("id", id).put("localFile", file.getName())
                    .put("name", "Голосовое сообщение.m4a").put("mime", "audio/mp4").put("original", true)
                    .put("prepared", true).put("voice", true).put("durationMs", duration).put("waveform", waveform)
                    .put("peer", peer);
            persist();
        } catch (Exception ignored) {
            if (file != null) file.delete();
            draft = null;
            chat.toast("Запись слишком короткая. Удерживайте микрофон дольше.");
        }
        locked = false;
        show();
        chat.updateSend();
    }

    File manifest() throws Exception {
        // There is one manifest per peer. UUID.fromString throws unless peer parses as a UUID, and
        // the name uses its canonical form.
        return new File(MediaTransfer.root(chat), "voice-draft-" + UUID.fromString(peer) + ".json");
    }

    void persist() {
        // If saving fails, the draft stays in memory only, so it is lost when the screen is
        // destroyed.
        try { MediaTransfer.save(manifest(), draft.toString().getBytes(StandardCharsets.UTF_8)); }
        catch (Exception ignored) { chat.toast("Не удалось сохранить черновик записи. Отправьте её до выхода."); }
    }

    void restore() {
        // peer is set before the lookup, so it changes even when no draft is found. Any bad or
        // mismatched manifest is ignored silently.
        if (active() || chat.remote.isEmpty()) return;
        peer = chat.remote;
        try {
            File manifest = manifest();
            if (!manifest.isFile()) return;
            JSONObject restored = new JSONObject(new String(java.nio.file.Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));
            if (!restored.optString("peer").equals(peer)) return;
            id = restored.getString("id");
            UUID.fromString(id);
            File source = MediaTransfer.file(chat, id, ".m4a");
            if (!source.isFile()) return;
            draft = restored;
            file = source;
            show();
            chat.updateSend();
        } catch (Exception ignored) {}
    }

    void send() {
        if (recorder != null) stop();
        // The local copy pins the exact draft the background task sends, even if the field changes
        // meanwhile.
        JSONObject draft = this.draft;
        if (draft == null || saving) return;
        saving = true;
        show();
        chat.voicePlayback.stop();
        chat.work.execute(() -> {
            try {
                MessageActions.metadata(chat.actions.metadata(), draft);
                MediaTransfer.enqueue(chat, chat.transport, draft, peer, "");
                // The UI thread removes the manifest and clears state only after enqueue succeeds.
                chat.ui(() -> {
                    chat.actions.sent();
                    try { manifest().delete(); } catch (Exception ignored) {}
                    file = null;
                    this.draft = null;
                    saving = false;
                    show();
                    chat.scrollForSend = true;
                    chat.updateSend();
                });
                chat.refresh();
            } catch (Exception ignored) {
                chat.ui(() -> {
                    saving = false;
                    show();
                    chat.toast("Запись сохранена. Нажмите отправку ещё раз.");
                });
            }
        });
    }

    void cancel() {
        // Deleting is refused while an enqueue is in flight, because the task still uses the file.
        if (saving) return;
        releaseRecorder();
        chat.voicePlayback.stop();
        if (file != null) file.delete();
        // A manifest can only exist once a draft has been built.
        if (draft != null) try { manifest().delete(); } catch (Exception ignored) {}
        file = null;
        draft = null;
        locked = false;
        show();
        chat.updateSend();
    }

    Button button(String text, Runnable action) {
        Button result = new Button(chat);
        result.setText(text);
        result.setAllCaps(false);
        result.setTextSize(13);
        result.setMinWidth(0);
        result.setMinimumWidth(0);
        result.setPadding(chat.dp(8), 0, chat.dp(8), 0);
        // The enabled state is fixed when the button is built, which is why show rebuilds the
        // buttons after saving changes.
        result.setEnabled(!saving);
        result.setOnClickListener(ignored -> action.run());
        return result;
    }

    void show() {
        // The panel is rebuilt from scratch each time. While recording, clock is replaced with the
        // new view, so tick updates the one on screen.
        panel.removeAllViews();
        panel.setVisibility(active() ? View.VISIBLE : View.GONE);
        if (!active()) return;
        panel.setPadding(chat.dp(8), chat.dp(4), chat.dp(8), chat.dp(4));
        if (recorder != null) {
            LinearLayout row = new LinearLayout(chat);
            row.setGravity(Gravity.CENTER_VERTICAL);
            clock = new TextView(chat);
            clock.setTextColor(0xffcf4141);
            clock.setText("● 0:00");
            row.addView(clock);
            TextView hint = new TextView(chat);
            hint.setText(locked ? "  Запись закреплена" : "  ← Отмена   ↑ Закрепить");
            hint.setTextColor(chat.ink);
            hint.setTextSize(12);
            row.addView(hint, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // In locked mode, ■ only finalizes the recording, leaving the draft to review, delete
            // or send.
            if (locked) row.addView(button("■", this::stop));
            panel.addView(row);
            if (locked) {
                LinearLayout actions = new LinearLayout(chat);
                actions.addView(button("Удалить", this::cancel));
                actions.addView(button("Отправить", () -> { stop(); send(); }));
                panel.addView(actions);
            }
            return;
        }
        if (draft == null) return;
        panel.addView(chat.voicePlayback.view(draft, true));
        LinearLayout actions = new LinearLayout(chat);
        actions.addView(button("Удалить", this::cancel));
        actions.addView(button(saving ? "…" : "Отправить", this::send));
        panel.addView(actions);
    }

    void suspend() {
        // Pausing keeps the recording as a draft instead of discarding it. Resetting the gesture
        // stops a late release from sending.
        if (recorder != null) stop();
        held = false;
        gesture.cancel();
        chat.voicePlayback.stop();
    }
}
