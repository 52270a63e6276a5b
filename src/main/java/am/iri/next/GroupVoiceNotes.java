/*
 * Records a group-chat voice note from a press-and-hold gesture, turns it into a JSON attachment
 * draft, saves that draft to disk for the group, and queues it for sending. touch passes raw
 * events to a VoiceGestureState and turns its outcomes into start, stop, send or cancel. start
 * sets up audio focus and the recorder and schedules tick to collect amplitude levels. stop
 * finishes the file and builds the draft with a 40-bar waveform. The recorder, draft, saving and
 * locked fields are the shared state that show reads to rebuild the panel, and restore can reload
 * a saved draft.
 */
package am.iri.next;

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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupVoiceNotes {
    final GroupActivity chat;
    final LinearLayout panel;
    final VoiceGestureState gesture = new VoiceGestureState();
    MediaRecorder recorder;
    AudioFocusRequest audioFocus;
    /**
     * Attachment JSON built by stop; non-null means a finished recording is waiting to be sent or
     * deleted, and it keeps active() true.
     */
    JSONObject draft;
    File file;
    boolean held;
    boolean locked;
    /**
     * True while send's background queueing runs; it blocks a second send and cancel, and button()
     * disables controls built meanwhile.
     */
    boolean saving;
    long started;
    /**
     * peer is the group id captured at start or restore, so the manifest name and the queued
     * target stay tied to the group the note was recorded for.
     */
    String peer = "", id = "";
    TextView clock;
    final ArrayList<Integer> samples = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs every 150 ms on the main looper while a recorder exists. It stores a level from 0 to
     * 100, for example max amplitude 8192 gives sqrt(0.25)*100 = 50, so the square root lifts
     * quiet speech.
     */
    final Runnable tick = new Runnable() {
        @Override public void run() {
            if (recorder == null) return;
            try {
                samples.add(Math.min(100, (int) (Math.sqrt(recorder.getMaxAmplitude() / 32767.0) * 100.0)));
                // Halve the buffer, keeping the peak of each pair
                if (samples.size() > 600) {
                    // Writing in place works because slot i reads slots 2i and 2i+1, which are
                    // never before i. With 601 entries, slots 0..299 take the peaks of pairs from
                    // 0..599 and everything from 300 on is cleared, so older entries then span two
                    // ticks each.
                    for (int i = 0; i < samples.size() / 2; i++)
                        samples.set(i, Math.max(samples.get(i * 2), samples.get(i * 2 + 1)));
                    samples.subList(samples.size() / 2, samples.size()).clear();
                }
            } catch (Exception ignored) {}
            if (clock != null) clock.setText(
                    "● " + VoicePlayback.time((int) (SystemClock.elapsedRealtime() - started)));
            handler.postDelayed(this,
                    150);
        }};
    GroupVoiceNotes(GroupActivity activity, LinearLayout target) {
        chat = activity; panel = target;
    }
    boolean active() {
        return recorder != null || draft != null || saving;
    }
    /**
     * Returns false while text or attachments are pending, so the event is not consumed here and
     * the view handles it as usual; otherwise every event is consumed.
     */
    boolean touch(View view, MotionEvent event) {
        if (!chat.draft.getText().toString().isEmpty() || !chat.attachments.isEmpty()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!active() && !chat.gid.isEmpty()
                        && !chat.sending
                        ) {
                    // Without the microphone permission it only asks for it and records nothing,
                    // so the user has to press again after granting it.
                    if (chat.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        chat.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 81);
                        return true;
                    }
                    gesture.down(event.getRawX(), event.getRawY());
                    held = true;
                    // start's result tells the gesture whether recording really began, so a failed
                    // start is not later treated as a send.
                    gesture.begin(start());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // The gesture compares movement from the press point against a 72 dp threshold;
                // cancel discards the recording, and lock keeps recording after the finger lifts.
                VoiceGestureState.Outcome move = gesture.move(event.getRawX(), event.getRawY(), chat.dp(72));
                if (move == VoiceGestureState.Outcome.CANCEL) cancel();
                else if (move == VoiceGestureState.Outcome.LOCK) {
                    locked = true;
                    show();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // stop must run before send because it is what builds the draft that send queues.
                if (gesture.up() == VoiceGestureState.Outcome.SEND) {
                    stop();
                    send();
                }
                held = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A system cancel only stops the recording, which keeps any valid result as a
                // draft instead of discarding it.
                if (gesture.cancel() == VoiceGestureState.Outcome.CANCEL) stop();
                held = false;
                return true;
        }
        return true;
    }
    boolean start() {
        try {
            // Playback is stopped first so it does not overlap the recording.
            chat.voicePlayback.stop();
            AudioManager audio = (AudioManager) chat.getSystemService(Context.AUDIO_SERVICE);
            audioFocus = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setOnAudioFocusChangeListener(change -> {
                        // A negative focus change is a loss of focus; stopping here still saves
                        // the recording as a draft.
                        if (change < 0 && recorder != null) stop();
                    })
                    .build();
            // Throwing jumps to the shared cleanup in the catch block.
            if (audio.requestAudioFocus(audioFocus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                throw new IOException();
            // One random UUID names both the audio file and the draft id, which restore later uses
            // to find the file again.
            peer = chat.gid; id = UUID.randomUUID().toString(); file = MediaTransfer.file(chat, id, ".m4a");
            samples.clear(); locked = false;
            recorder = new MediaRecorder(); recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(2); recorder.setAudioEncoder(3);
            recorder.setAudioEncodingBitRate(16000); recorder.setAudioSamplingRate(16000);
            recorder.setAudioChannels(1); recorder.setOutputFile(file.getPath());
            // Hitting the 30-minute or 24 MiB limit triggers the info listener, which calls stop,
            // so the recording ends normally and becomes a draft.
            recorder.setMaxDuration(30 * 60 * 1000);
            recorder.setMaxFileSize(24L * 1024 * 1024);
            recorder.setOnInfoListener((mr, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                        || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
                    stop();
            });
            recorder.setOnErrorListener((mr, what, extra) -> stop());
            recorder.prepare(); recorder.start();
            started = SystemClock.elapsedRealtime();
            chat.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            show(); handler.post(tick); chat.updateSend(); return true;
        } catch (Exception error) {
            // Undoes any partial setup: releases focus and recorder, deletes the partly written
            // file, and reports failure to the caller.
            releaseRecorder();
            if (file != null) file.delete(); file = null;
            chat.toast("Не удалось записать звук. Проверьте доступ к микрофону."); return false;
        }
    }
    void releaseFocus() {
        if (audioFocus == null) return;
        ((AudioManager) chat.getSystemService(Context.AUDIO_SERVICE))
                .abandonAudioFocusRequest(audioFocus);
        audioFocus = null;
    }
    /**
     * Drops the recording without building a draft, so an error from recorder.stop does not matter
     * and is ignored.
     */
    void releaseRecorder() {
        releaseFocus();
        handler.removeCallbacks(tick);
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception ignored) {}
            recorder.release(); recorder = null;
        }
        chat.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    void stop() {
        if (recorder == null) return;
        long elapsed = SystemClock.elapsedRealtime() - started;
        // MediaRecorder.stop throws when no valid audio was captured, which marks the file as
        // unusable.
        boolean clean = true;
        try {
            recorder.stop();
        } catch (Exception error) {
            clean = false;
        }
        recorder.release();
        recorder = null;
        releaseFocus();
        handler.removeCallbacks(tick);
        chat.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // Rejects recordings held under 500 ms or with an empty file before reading the
            // container.
            if (!clean || elapsed < 500 || file == null || file.length() == 0)
                throw new IOException();
            MediaMetadataRetriever meta = new MediaMetadataRetriever();
            long duration;
            try {
                meta.setDataSource(file.getPath());
                // A missing duration fails parsing, and that failure also takes the rejection
                // path.
                duration = Long.parseLong(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } finally {
                meta.release();
            }
            if (duration < 300)
                throw new IOException();
            JSONArray wave = new JSONArray();
            // Splits samples into 40 buckets and keeps each bucket's peak. With 100 samples, bar 1
            // covers indices 2..4. With fewer than 40 samples some bars repeat a sample, because
            // to is at least from+1. With none, every bar is 0.
            for (int i = 0; i < 40; i++) {
                int from = i * samples.size() / 40;
                int to = Math.max(from + 1, (i + 1) * samples.size() / 40);
                int value = 0;
                for (int j = from; j < Math.min(to, samples.size()); j++)
                    value = Math.max(value, samples.get(j));
                wave.put(value);
            }
            draft = new JSONObject().put("id", id).put("localFile", file.getName())
                    .put("name", "Голосовое сообщение.m4a").put("mime", "audio/mp4")
                    .put("original", true).put("prepared", true).put("voice", true)
                    .put("durationMs", duration).put("waveform", wave).put("peer", peer);
            // Saving the draft lets restore bring it back if the screen is rebuilt before sending.
            persist();
        } catch (Exception error) {
            // Any failure in this block, not only a short recording, deletes the file and shows
            // the same message.
            if (file != null) file.delete(); draft = null;
            chat.toast("Запись слишком короткая. Удерживайте микрофон дольше.");
        }
        locked = false; show(); chat.updateSend();
    }
    File manifest() throws Exception {
        // UUID.fromString throws for a group id that is not a UUID, so such a group gets no
        // manifest: persist shows a toast and restore returns quietly.
        return new File(MediaTransfer.root(chat), "voice-draft-" + UUID.fromString(peer) + ".json");
    }
    void persist() {
        try {
            MediaTransfer.save(manifest(), draft.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            chat.toast("Не удалось сохранить черновик записи. Отправьте её до выхода.");
        }
    }
    /**
     * Reloads a saved draft only when nothing is active and a group is open. The peer stored in
     * the manifest must match, the id must parse as a UUID, and the audio file must still exist;
     * otherwise no draft is set.
     */
    void restore() {
        if (active() || chat.gid.isEmpty()) return;
        peer = chat.gid;
        try {
            File metadata = manifest();
            if (!metadata.isFile()) return;
            JSONObject saved = new JSONObject(new String(Files.readAllBytes(
                    metadata.toPath()), StandardCharsets.UTF_8));
            if (!saved.optString("peer").equals(peer)) return;
            id = saved.getString("id"); UUID.fromString(id);
            File audio = MediaTransfer.file(chat, id, ".m4a");
            if (!audio.isFile()) return;
            draft = saved; file = audio; show(); chat.updateSend();
        } catch (Exception ignored) {}
    }
    void send() {
        if (recorder != null) stop();
        // The draft is read once into a local, so the background task queues that exact object.
        JSONObject attachment = draft;
        if (attachment == null || saving) return;
        saving = true; show(); chat.voicePlayback.stop();
        // Queueing runs on chat.work; state changes go back through chat.ui. On success the reply,
        // manifest and draft are cleared, and on failure the draft is kept for another try.
        chat.work.execute(() -> {
            try {
                GroupChat.queueRich(chat.t, peer, "", new JSONObject(), attachment);
                chat.ui(() -> {
                    chat.reply = null;
                    try {
                        manifest().delete();
                    } catch (Exception ignored) {}
                    draft = null;
                    file = null;
                    saving = false;
                    show();
                    chat.updateSend();
                });
                chat.refresh(); GroupChat.kick(chat, chat.t);
            } catch (Exception error) {
                chat.ui(() -> {
                    saving = false; show();
                    chat.toast("Запись сохранена. Нажмите отправку ещё раз.");
                });
            }
        });
    }
    void cancel() {
        // Does nothing while saving, so the file being queued is not deleted under the worker.
        if (saving) return;
        releaseRecorder(); chat.voicePlayback.stop();
        if (file != null) file.delete();
        // Only a finished draft has a manifest on disk, so one is deleted only when a draft
        // exists.
        if (draft != null)
            try {
                manifest().delete();
            } catch (Exception ignored) {}
        file = null; draft = null; locked = false; show(); chat.updateSend();
    }
    Button button(String label, Runnable action) {
        Button result = new Button(chat); result.setText(label); result.setAllCaps(false);
        result.setTextSize(13); result.setMinWidth(0); result.setMinimumWidth(0);
        // The enabled state is fixed when the button is built; it stays current because show()
        // rebuilds every button on each state change.
        result.setPadding(chat.dp(8), 0, chat.dp(8), 0); result.setEnabled(!saving);
        result.setOnClickListener(view -> action.run()); return result;
    }
    /**
     * Rebuilds the panel from scratch into one of three states: recording (clock, hint, and locked
     * controls), a draft player with delete and send, or hidden. clock is replaced on each
     * rebuild, so tick always writes to the visible one.
     */
    void show() {
        panel.removeAllViews();
        panel.setVisibility(active() ? View.VISIBLE : View.GONE);
        if (!active()) return;
        panel.setPadding(chat.dp(8), chat.dp(4), chat.dp(8), chat.dp(4));
        if (recorder != null) {
            LinearLayout top = new LinearLayout(chat); top.setGravity(Gravity.CENTER_VERTICAL);
            clock = new TextView(chat); clock.setTextColor(0xFFCF4141); clock.setText("● 0:00");
            top.addView(clock);
            TextView cue = new TextView(chat); cue.setText(locked
                    ? "  Запись закреплена" : "  ← Отмена   ↑ Закрепить");
            cue.setTextColor(chat.ink); cue.setTextSize(12);
            top.addView(cue, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // In locked mode this button stops without sending, which leaves the draft for review.
            if (locked) top.addView(button("■", this::stop));
            panel.addView(top);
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
    /**
     * Stopping keeps the recording as a draft, and the gesture is reset so a finger lifted after
     * resuming does not count as a send.
     */
    void suspend() {
        if (recorder != null) stop();
        held = false; gesture.cancel(); chat.voicePlayback.stop();
    }
}
