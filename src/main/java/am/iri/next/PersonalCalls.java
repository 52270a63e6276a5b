/*
 * Runs one personal WebRTC call at a time through a process-wide singleton. A loop on the main
 * looper fetches the server's call list every 1.8 seconds on pollIO and passes each entry to sync.
 * sync adopts incoming rings, ends calls the server no longer lists as ringing or active, and
 * sends sealed events to io to be opened; signal then applies them on main. start and accept build
 * the connection through setup, createPeer and local, which seal and post the offer or answer,
 * while ICE candidates travel out through pendingIce and flushIce and in through remoteIce and
 * applyIce. Call state is changed from main-looper posts, and most asynchronous callbacks capture
 * generation and discard their result once finish or a new call has bumped it. Call-end notices
 * are stored in a server-side queue and flushed on endIO.
 */
package am.iri.next;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Holds the state of the single personal call. The constructor is private, so get is the only way
 * to obtain an instance.
 */
public final class PersonalCalls {
    /**
     * Created lazily by get and never replaced afterwards.
     */
    static PersonalCalls instance;

    /**
     * Synchronized so that two first callers racing each other still create only one instance. It
     * stores the application context, so the singleton does not keep an activity alive.
     */
    public static synchronized PersonalCalls get(Context ctx) {
        if (instance == null) instance = new PersonalCalls(ctx.getApplicationContext());
        return instance;
    }

    final Context context;
    /**
     * Every call-state change, timer and UI refresh in this class is posted here, so those fields
     * are read and written from one thread.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single thread for signalling work: creating the transport, opening events, sealing and
     * sending offers, answers, candidates and screen notices. Because it runs tasks one after
     * another, packets leave in the order they were queued.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Separate thread for the 1.8-second server poll.
     */
    final ExecutorService pollIO = Executors.newSingleThreadExecutor();
    /**
     * endIO serialises end-queue loads, writes and flushes.
     */
    final ExecutorService endIO = Executors.newSingleThreadExecutor();
    /**
     * True while a flushEnds task is queued or running. compareAndSet in flushEnds sets it, and
     * the task clears it in finally, so at most one flush waits at a time.
     */
    final AtomicBoolean endRefresh = new AtomicBoolean();
    /**
     * closing is set by finish and blocks further sync, accept and ICE work until start or sync
     * adopts a new call. busy means a poll request is in flight. For an outgoing call, answered
     * means the remote answer arrived; for an incoming call, it means the user accepted. front is
     * the camera facing that startCamera prefers.
     */
    boolean closing, busy, active, incoming, answered,
            speaker, video, remoteScreen, muted, cameraSwitching, front = true, testRelay = false;
    /**
     * signallingReady: the local offer or answer has been posted. remoteReady: the remote
     * description is set, so remote candidates can be added. iceSending: a flushIce batch is in
     * flight. held402: audio focus is missing, so the call is on hold. waitingAnswer: accept's
     * wait-for-offer loop is running.
     */
    boolean signallingReady, remoteReady, iceSending, held402, waitingAnswer;
    // Устройства, которым был отправлен исходящий вызов.
    volatile Set<String> offered402 = Collections.emptySet();
    /**
     * Copied from the server config's accountCalling flag by refreshAccountCalls and setup on
     * worker threads; local uses it to choose the sealing path.
     */
    volatile boolean accountCalling402;
    /**
     * elapsedRealtime of the last successful refreshAccountCalls; 0 forces the next call to fetch.
     */
    long accountChecked;
    /**
     * Bumped by start, by sync when it adopts an incoming call, by finish and by resetSession.
     * Callbacks capture it and drop their work on a mismatch. It is volatile because worker
     * threads compare it too.
     */
    volatile int generation;
    final ScreenMode screenMode = new ScreenMode();
    AudioFocusRequest audioFocus;
    /**
     * An empty id means no call. remote is where signals are sealed to, and an answer can change
     * it; originalRemote keeps the first party. offer holds an incoming SDP until accept uses it.
     */
    String id = "", remote = "", originalRemote = "", name = "iRi", status = "", offer = "";
    /**
     * qualityAt is the elapsedRealtime of the last stats sample. connectedAt holds wall-clock
     * milliseconds from the first ICE connection and stays 0 until then.
     */
    long qualityAt, connectedAt;
    /**
     * Activity currently showing the call; render forwards to it when it is non-null.
     */
    CallActivity screen;

    Ringtone ring;

    PeerConnectionFactory factory;
    PeerConnection peer;
    JavaAudioDeviceModule adm;
    EglBase egl;

    AudioSource audioSource;
    VideoSource videoSource;
    AudioTrack audio;
    VideoTrack camera;
    VideoTrack remoteCamera;

    CameraVideoCapturer capture;
    SurfaceTextureHelper texture;
    /**
     * Local candidates not yet delivered. onIceCandidate stops adding at 64, and flushIce removes
     * entries only after their batch was sent.
     */
    final ArrayList<IceCandidate> pendingIce = new ArrayList<>();
    /**
     * Remote candidates held until remoteReady; applyIce drains them into the peer.
     */
    final ArrayList<IceCandidate> remoteIce = new ArrayList<>();
    /**
     * Created lazily on io and closed on io by resetSession.
     */
    SignalTransport transport;
    AudioManager sound;
    final CallRecovery recovery = new CallRecovery(this);
    /**
     * ended holds rooms already finished or seen as finished, so later polls that still list them
     * are ignored.
     */
    final Set<String> recovering = new HashSet<>(), ended = new HashSet<>();
    /**
     * Event sequence numbers already queued for opening in the current call; cleared per call, and
     * an entry is removed again when opening fails so the next poll retries it.
     */
    final Set<Long> seen = new HashSet<>();

    /** Гудок исходящего вызова, пока собеседник не ответил. */
    ToneGenerator ringback;
    /**
     * The scheduled connection watch; non-null means one is pending, and run checks its own
     * identity against this field.
     */
    private Runnable initialConnectionWatch;

    /**
     * Plays a one-second ringback tone every five seconds while an outgoing call is active, not
     * held, unanswered and unconnected. When any of those conditions fails, it releases the
     * generator and does not reschedule. The generator is created lazily at volume 100. A failure
     * to create or start it is swallowed, and the tick still reschedules.
     */
    final Runnable ringbackTick = new Runnable() { @Override public void run() {
        if (!active || held402 || incoming || answered || connectedAt > 0L) { stopRingback(); return; }
        try {
            if (ringback == null) ringback = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
            ringback.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1_000);
        } catch (Exception ignored) {}
        main.postDelayed(this, 5_000);
    } };

    /**
     * Runs every 1.8 seconds on main for the life of the process, first posted by the constructor.
     * It samples quality, then sends at most one request at a time, and only while an activity is
     * resumed or a call is active.
     */
    final Runnable poll = new Runnable() { @Override public void run() {
        sampleQuality();
        if (!busy && (NextApplication.resumed > 0 || active)) {
            busy = true;
            int currentGeneration = generation;
            // pollIO is separate from io, so polling never waits behind signalling work.
            pollIO.execute(() -> {
                try {
                    // Only queues an end-queue flush on endIO; the poll does not wait for it.
                    flushEnds();
                    // The session snapshot is compared again after the request, so a reply fetched
                    // under another session is thrown away.
                    String snapshot = StageSession.load(context);
                    // Throttled to once per 30 seconds. If it throws, for example for a linked
                    // session without account calling, the catch skips this cycle's call list.
                    refreshAccountCalls(snapshot, false);
                    JSONObject response = StageSession.api(context, "/api/calls", null, snapshot);
                    // Ответ устарел, если сменился звонок или сессия.
                    if (currentGeneration != generation || !snapshot.equals(StageSession.load(context)))
                        return;
                    // getJSONArray throws if calls is missing, which ends the cycle silently.
                    JSONArray offered = response.getJSONArray("calls");
                    // Checked again on main because finish or a new call may have run while the
                    // request was in flight.
                    main.post(() -> {
                        if (currentGeneration != generation) return;
                        for (int i = 0; i < offered.length(); i++) {
                            JSONObject call = offered.optJSONObject(i);
                            if (call != null) sync(call);
                        }
                    });
                } catch (Exception ignored) {
                } finally {
                    // Cleared on main in finally, so a failed or stale cycle still lets the next
                    // tick send a request.
                    main.post(() -> busy = false);
                }
            });
        }
        // Rescheduled unconditionally, so the loop never stops; foreground removes the pending
        // post and reposts it to run at once.
        main.postDelayed(this, 1_800);
    } };

    /**
     * Called once from get; posting poll here starts the polling loop.
     */
    private PersonalCalls(Context ctx) {
        context = ctx;
        sound = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        main.post(poll);
    }

    /**
     * Removes the pending tick before releasing, otherwise a queued tick would create a new
     * generator.
     */
    void stopRingback() {
        main.removeCallbacks(ringbackTick);
        if (ringback != null) { ringback.release(); ringback = null; }
    }

    /**
     * Adapts a transport to CallEndQueue.Backend. load and save validate the session before
     * reading or writing the stored queue. missing returns true only for an AuthFailure whose
     * status is 404.
     */
    CallEndQueue.Backend endQueue(SignalTransport endpoint) {
        return new CallEndQueue.Backend() {
            @Override public JSONObject load() throws Exception {
                endpoint.validateSession();
                return endpoint.read("call-end-queue223");
            }
            @Override public void save(JSONObject value) throws Exception {
                endpoint.validateSession();
                endpoint.write("call-end-queue223", value);
            }
            @Override public JSONObject seal(String to, String id, JSONObject signal)
                    throws Exception { return endpoint.callSeal(to, id, signal); }
            @Override public void send(JSONObject packet) throws Exception {
                endpoint.sessionRequest("/api/calls/event", packet);
            }
            @Override public boolean missing(Exception e) {
                return e instanceof StageSession.AuthFailure failure
                        && failure.status == 404;
            }
        };
    }

    /** Отправляет накопленные сообщения о завершении звонков, если отправка ещё не идёт. */
    void flushEnds() {
        // If a flush is already queued or running, this returns at once instead of queueing a
        // second one.
        if (!endRefresh.compareAndSet(false, true)) return;
        final String expected;
        // If loading the session fails, the flag is reset so later calls can try again.
        try { expected = StageSession.load(context); }
        catch (Exception e) { endRefresh.set(false); return; }
        endIO.execute(() -> {
            try {
                // The session is compared before and after opening the transport, so the flush is
                // skipped if the session changed in between.
                if (!expected.equals(StageSession.load(context))) return;
                // try-with-resources closes the transport when the flush ends, even if it throws.
                try (SignalTransport endpoint = new SignalTransport(context, true)) {
                    if (expected.equals(StageSession.load(context))) {
                        CallEndQueue.flush(endQueue(endpoint), System.currentTimeMillis());
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Cleared whatever happened, so the next poll can queue another flush.
                endRefresh.set(false);
            }
        });
    }

    /**
     * Adds an end notice for room and recipient to the stored queue, then flushes it at once. Both
     * run on endIO after any flush already queued there. Failures, including a session load or
     * executor failure on the calling thread, are only recorded as a technical event with code -1.
     */
    void queueEnd(String room, String recipient) {
        try {
            final String expected = StageSession.load(context);
            endIO.execute(() -> {
                try {
                    if (!expected.equals(StageSession.load(context))) return;
                    try (SignalTransport endpoint = new SignalTransport(context, true)) {
                        if (expected.equals(StageSession.load(context))) {
                            endpoint.validateSession();
                            CallEndQueue.Backend backend = endQueue(endpoint);
                            CallEndQueue.enqueue(backend, room, recipient);
                            CallEndQueue.flush(backend, System.currentTimeMillis());
                        }
                    }
                } catch (Exception ignored) {
                    Technical.record(context, "calls", "queue-end", -1);
                }
            });
        } catch (Exception ex) {
            Technical.record(context, "calls", "queue-end", -1);
        }
    }

    /**
     * Does nothing during an active call. Otherwise it bumps generation so in-flight poll results
     * are dropped, and zeroes accountChecked so the next poll fetches the config. It closes the
     * transport on io, after any signalling task already queued, and the next io task then creates
     * a fresh one.
     */
    void resetSession() {
        if (active) return;
        generation++;
        accountCalling402 = false;
        accountChecked = 0;
        io.execute(() -> {
            if (transport != null) {
                transport.close();
                transport = null;
            }
        });
    }

    /** Без force настройки звонков перепроверяются не чаще раза в 30 секунд. */
    void refreshAccountCalls(String stableSnapshot, boolean force) throws Exception {
        // elapsedRealtime is monotonic. For example, with a check at 100000 ms, a call at 125000
        // ms returns early because 25000 is under 30000, while one at 131000 ms fetches again.
        // force or an accountChecked of 0 always fetches.
        long now = SystemClock.elapsedRealtime();
        if (!force && accountChecked > 0 && now - accountChecked < 30_000) return;
        JSONObject config = StageSession.api(context, "/api/calls/config", null, stableSnapshot);
        // Boolean.TRUE.equals treats a missing or non-boolean value as false.
        boolean accountCalling = Boolean.TRUE.equals(config.opt("accountCalling"));
        // Throws before accountChecked is updated, so every following poll fetches the config
        // again and skips its call list.
        if (StageSession.linked(context) != null && !accountCalling) {
            throw new IllegalStateException("Linked calls unavailable");
        }
        // When account calling is on, the device is registered with protocol 1 on every refresh.
        if (accountCalling)
            StageSession.api(context, "/api/calls/device",
                    new JSONObject().put("protocol", 1), stableSnapshot);
        accountCalling402 = accountCalling;
        accountChecked = now;
    }

    /**
     * When focus is already held, this only reapplies the current hold state, which also enables
     * tracks created since. Otherwise it builds a transient voice-communication request that
     * accepts delayed gain. Its listener posts to main, ignores changes after the generation
     * changes or while no call is active, and treats AUDIOFOCUS_GAIN as the end of hold and any
     * other change as hold.
     */
    void requestAudio() {
        if (audioFocus != null) { holdAudio(held402); return; }
        int currentGeneration = generation;
        audioFocus = new AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(focus -> main.post(() -> {
                    // Любая потеря аудиофокуса ставит звонок на удержание.
                    if (currentGeneration == generation && active)
                        holdAudio(focus != AudioManager.AUDIOFOCUS_GAIN);
                }), main)
                .build();
        // The call is held unless focus is granted at once. A delayed grant therefore starts held,
        // and the listener's later AUDIOFOCUS_GAIN releases it.
        holdAudio(sound.requestAudioFocus(audioFocus)
                != AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    /**
     * Applies hold or release to the whole call. On release, the audio mode returns to
     * communication and the stored speaker choice is routed, including one changed during hold.
     * Ringback restarts only for an outgoing, unanswered, unconnected call; removing the tick
     * before posting keeps a single tick chain.
     */
    void holdAudio(boolean held) {
        held402 = held;
        if (!held) {
            sound.setMode(AudioManager.MODE_IN_COMMUNICATION);
            CallAudio.route(context, sound, speaker);
        }
        if (held) stopRingback();
        else if (active && !incoming && !answered && connectedAt == 0L) {
            main.removeCallbacks(ringbackTick);
            main.post(ringbackTick);
        }
        // The microphone stays off while muted or held, and the camera also needs video to be on.
        if (audio != null) audio.setEnabled(!muted && !held);
        if (remoteCamera != null) remoteCamera.setEnabled(!held);
        if (camera != null) camera.setEnabled(video && !held);
        // Remote audio receivers are silenced during hold as well, not only local capture.
        if (peer != null)
            for (RtpReceiver receiver : peer.getReceivers())
                if (receiver.track() instanceof AudioTrack)
                    ((AudioTrack) receiver.track()).setEnabled(!held);
        status = held ? "Звонок на удержании" : connectedAt > 0L ? "В разговоре" : "Соединение…";
        render();
    }

    /**
     * Abandons and clears the request, so the next requestAudio builds a new one whose listener
     * captures the new generation.
     */
    void releaseAudio() {
        if (audioFocus == null) return;
        sound.abandonAudioFocusRequest(audioFocus);
        audioFocus = null;
    }

    /**
     * Removes the pending poll and posts it at once, so the server is polled now rather than up to
     * 1.8 seconds later, without starting a second loop.
     */
    void foreground() {
        main.removeCallbacks(poll);
        main.post(poll);
    }

    /** Раз в 15 секунд записывает статистику качества активного звонка. */
    void sampleQuality() {
        // Called on every poll tick but samples only during an active call with a peer, at most
        // once per 15 seconds.
        if (!active || peer == null || SystemClock.elapsedRealtime() - qualityAt < 15_000) return;
        qualityAt = SystemClock.elapsedRealtime();
        String room = id;
        int currentGeneration = generation;
        peer.getStats(report -> {
            // Reports that arrive after the call ended or changed are dropped.
            if (currentGeneration != generation) return;
            for (RTCStats item : report.getStatsMap().values()) {
                Map<String, Object> values = item.getMembers();
                if (item.getType().equals("inbound-rtp")) for (String key : new String[]{"framesPerSecond", "packetsLost", "jitter"}) {
                    Object value = values.get(key);
                    if (!(value instanceof Number)) continue;
                    // Metric codes: 1 frames per second, 2 packets lost, 4 jitter, and 3
                    // round-trip time below. Jitter is scaled by 1000, so 0.0123 becomes 12. Every
                    // value is clamped to at least 0 before the int cast.
                    int metric = key.equals("framesPerSecond") ? 1 : key.equals("packetsLost") ? 2 : 4;
                    double scale = metric == 4 ? 1_000 : 1;
                    Technical.record(context, "calls", "quality", metric,
                            (int) Math.max(0, Math.min(((Number) value).doubleValue() * scale, 1_000_000_000)),
                            room, -1);
                }
                // Round-trip time comes only from the succeeded candidate pair and is scaled by
                // 1000, so 0.085 is recorded as 85, capped at 1000000.
                if (item.getType().equals("candidate-pair") && "succeeded".equals(values.get("state"))
                        && values.get("currentRoundTripTime") instanceof Number)
                    Technical.record(context, "calls", "quality", 3,
                            (int) Math.max(0, Math.min(((Number) values.get("currentRoundTripTime")).doubleValue() * 1_000, 1_000_000)), room, -1);
            }
        });
    }

    /**
     * Handles one server call entry. Rooms already in ended are skipped. Any state other than
     * ringing or active ends the matching current call. When idle, it adopts a ringing call
     * addressed to this device. For the current room, it then starts the connection watch or
     * queues unseen events.
     */
    void sync(JSONObject call) {
        String room = call.optString("id"), state = call.optString("state");
        if (ended.contains(room)) return;
        if (!state.equals("ringing")
                && !state.equals("active")) {
            if (room.equals(id)) {
                // Read before finish, and the group handover happens after finish has released
                // this call.
                String continuation = call.optString("upgradeRoom");
                finish("answered_elsewhere"
                        .equals(call.optString("reason")) ? "Отвечено на другом устройстве"
                        : "Звонок завершён");
                if (!continuation.isEmpty())
                    GroupCalls.get(context).continueFromPersonal(continuation);
            }
            // Added even for rooms that are not the current call, so later polls skip them.
            ended.add(room);
            return;
        }
        if (id.isEmpty()) {
            // Incoming personal calls are ignored while a group call is active.
            if (GroupCalls.get(context).active) return;
            try {
                // The probe is opened only to read this device's id and then closed; any exception
                // skips the entry.
                SignalTransport probe = new SignalTransport(context, true);
                String mine = probe.deviceId; probe.close();
                // Звонок, который этому устройству уже не принадлежит, завершается.
                if (state.equals("active") || mine.equals(call.optString("caller")))
                    {
                    // The end notice goes to the other party. If this device was the caller, that
                    // is the callee; otherwise it is the caller.
                    recoverOrphan(room, mine.equals(call.optString("caller")) ? call.optString("callee") : call.optString("caller"));
                    return;
                }
                // A ringing call meant for a different device is left alone.
                if (!mine.equals(call.optString("callee"))) return;
            } catch (Exception ignored) { return; }
            // Adopting an incoming call resets the same per-call state as start, and the
            // generation bump drops callbacks from the previous call.
            id = room;
            originalRemote = remote = call.optString("caller");
            offered402 = Collections.emptySet();
            incoming = true;
            active = true;
            answered = false;
            video = call.optInt("video") == 1;
            closing = false;
            generation++;
            remoteScreen = false;
            screenMode.reset();
            signallingReady = false;
            remoteReady = false;
            iceSending = false;
            pendingIce.clear();
            remoteIce.clear();
            status = "Входящий звонок";
            seen.clear();
            offer = "";
        }
        if (!room.equals(id) || closing) return;
        // The server marks an outgoing call active before ICE connects. Ringback stops and the
        // connection watch starts once, because the null check prevents a second watch.
        if (!incoming && state.equals("active") && connectedAt == 0L
                && initialConnectionWatch == null) {
            stopRingback();
            status = "Соединение…";
            watchInitialConnection();
            render();
        }
        JSONArray events = call.optJSONArray("events");
        if (events == null) return;
        for (int i = 0; i < events.length(); i++) {
                final JSONObject event = events.optJSONObject(i);
                // optLong returns 0 when seq is missing, so all such events of one call share a
                // single seen entry.
                long sequence = event.optLong("seq");
                if (seen.contains(sequence)) continue;
                // Marked before the asynchronous work, so the next poll does not queue the same
                // event again while it is still being opened.
                seen.add(sequence);
                int currentGeneration = generation;
                // Расшифровка идёт на io, изменения состояния звонка — на main.
                io.execute(() -> {
                    try {
                        // The transport is created lazily on io, so only this thread builds it.
                        if (transport == null) transport = new SignalTransport(context, true);
                        // AccountCall.authenticatedPeer receives the incoming flag and offered402
                        // and returns the peer id used below; if it or callOpen throws, the event
                        // counts as a failed decrypt.
                        JSONObject opened = transport.callOpen(event.getString("sender"),
                                event.getJSONObject("packet"));
                        String openedRemote = AccountCall.authenticatedPeer(call, event,
                                opened, room, remote, incoming, offered402);
                        main.post(() -> {
                            if (currentGeneration != generation) return;
                            // For an outgoing call the answer replaces remote with the peer
                            // AccountCall.authenticatedPeer returned, so later signals go to
                            // the answering side.
                            if (!incoming && "answer".equals(opened.optString("action")))
                                remote = openedRemote;
                            // Runs on main after the generation check, so a message opened for an
                            // ended call is never applied.
                            signal(opened);
                        });
                    } catch (Exception ignored) {
                        main.post(() -> {
                            // Unmarking lets the next poll retry the event, even when the call has
                            // since changed.
                            seen.remove(sequence);
                            if (currentGeneration != generation) return;
                            Technical.record(context, "calls", "decrypt-signal", -1);
                            status = "Не удалось установить защищённый звонок";
                            render();
                        });
                    }
                });
        }
    }

    /** Завершает звонок, если соединение не установилось за 42 секунды; после ответа и отправки
     *  сигналов один раз запускает восстановление. */
    private void watchInitialConnection() {
        // Allows one watch per call and none once connected. The first check runs 12 seconds after
        // the call starts, then every 2 seconds until the 42-second deadline counted from the
        // call, so it checks at 12, 14, 16 seconds and so on, and the check at or after 42 seconds
        // ends the call.
        if (!active || closing || connectedAt > 0 || initialConnectionWatch != null) return;
        int currentGeneration = generation;
        long deadline = SystemClock.elapsedRealtime() + 42_000;
        initialConnectionWatch = new Runnable() {
            // Per watch, so recovery is started at most once during the initial connection.
            boolean retried;

            @Override public void run() {
                // The identity check stops a runnable that stopInitialConnectionWatch has cleared
                // or that a newer watch has replaced.
                if (initialConnectionWatch != this
                        || currentGeneration != generation || !active || closing)
                    return;
                if (connectedAt > 0) return;
                if (SystemClock.elapsedRealtime() >= deadline) {
                    // Stage recorded with code -1001: apply-signal if no answer or acceptance,
                    // send if the description was not posted, otherwise ice-gathering.
                    String stage = !answered ? "apply-signal"
                            : !signallingReady ? "send" : "ice-gathering";
                    Technical.record(context, "calls", stage, -1001, 0, id, -1);
                    finish("Не удалось установить соединение");
                    return;
                }
                // Recovery is tried on the first check after the call is answered and signalling
                // has been posted.
                if (!retried && answered && signallingReady) {
                    retried = true;
                    recovery.begin();
                }
                main.postDelayed(this, 2_000);
            }
        };
        main.postDelayed(initialConnectionWatch, 12_000);
    }

    private void stopInitialConnectionWatch() {
        // The field is cleared after removal, so the run identity check also fails for a copy
        // already taken off the queue.
        if (initialConnectionWatch != null) main.removeCallbacks(initialConnectionWatch);
        initialConnectionWatch = null;
    }

    /**
     * The orphaned room is ended only by queueing an end notice for the other party.
     */
    void recoverOrphan(String room, String other) { queueEnd(room, other); }

    /**
     * Applies one opened signal on main; render runs at the end even for ignored or unknown
     * actions.
     */
    void signal(JSONObject message) {
        switch (message.optString("action")) {
            case "offer" -> {
                // Offers matter only for incoming calls. The SDP is stored until accept, and a
                // name longer than 80 characters is replaced with the default.
                if (!incoming) return;
                offer = message.optString("sdp");
                name = message.optString("name", "Собеседник");
                if (name.length() > 80) name = "Собеседник";
                notifyIncoming(context, id, video);
                // The call screen opens only when an activity is resumed and none is attached;
                // otherwise the notification is the way in.
                if (NextApplication.resumed > 0 && screen == null)
                    context.startActivity(new Intent(context, CallActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            case "answer" -> {
                // Only an outgoing call with a peer takes an answer, and only once, so a repeated
                // answer cannot set the remote description twice.
                if (incoming || peer == null || answered) return;
                answered = true;
                stopRing();
                status = "Соединение…";
                // Once the answer is set, remote candidates can be added, and because answered is
                // now true, flushIce may send the local candidates.
                peer.setRemoteDescription(sdpObserver(() -> {
                    remoteReady = true;
                    applyIce();
                    flushIce();
                }), new SessionDescription(SessionDescription.Type.ANSWER, message.optString("sdp")));
            }
            case "media" -> {
                // Screen-share state is taken from every media message. Messages carrying recovery
                // go to CallRecovery instead of being read as candidates.
                screenMode.receive(message);
                remoteScreen = screenMode.enabled;
                if (message.has("recovery")) {
                    recovery.receive(message);
                } else {
                    JSONArray candidates = message.optJSONArray("candidates");
                    // A batch of more than 64 candidates is dropped whole, and candidates with SDP
                    // of 4096 characters or more are skipped one by one.
                    if (candidates != null && candidates.length() <= 64) {
                        for (int i = 0; i < candidates.length(); i++) {
                            JSONObject candidate = candidates.optJSONObject(i);
                            if (candidate != null && candidate.optString("sdp").length() < 4_096)
                                remoteIce.add(new IceCandidate(candidate.optString("mid"),
                                        candidate.optInt("line"), candidate.optString("sdp")));
                        }
                        applyIce();
                    }
                }
            }
            // An end signal from the other side finishes the call like a local hang-up.
            case "end" -> finish("Звонок завершён");
            default -> { }
        }
        render();
    }

    /**
     * Starts an outgoing call. It resets per-call state under a new random room id and a new
     * generation.
     */
    void start(String recipient, String title, boolean wantsVideo) {
        // Nothing starts unless CallAdmission.canBegin allows it.
        if (!CallAdmission.canBegin(id, GroupCalls.get(context).active)) return;
        id = UUID.randomUUID().toString();
        originalRemote = remote = recipient;
        offered402 = Collections.emptySet();
        name = title;
        video = wantsVideo;
        incoming = false;
        answered = false;
        closing = false;
        active = true;
        status = "Вызываем…";
        generation++;
        remoteScreen = false;
        screenMode.reset();
        signallingReady = false;
        remoteReady = false;
        iceSending = false;
        pendingIce.clear();
        remoteIce.clear();
        seen.clear();
        // Video calls start on the speaker.
        speaker = wantsVideo;
        // Called before setup, so focus is requested first. Since answered is false, holdAudio
        // also starts the ringback ticks here unless the call is held.
        requestAudio();
        setup(true);
        render();
    }

    void accept() {
        // Only an incoming call that has not been accepted or closed can be accepted, and not
        // during a group call.
        if (!incoming || answered || closing) return;
        if (GroupCalls.get(context).active) return;
        stopRing();
        if (offer.isEmpty()) {
            if (waitingAnswer) return;
            waitingAnswer = true;
            int currentGeneration = generation;
            // Without an offer, this checks every 500 ms for up to 20 seconds and forces a poll
            // each time. When the offer arrives, accept runs again. waitingAnswer stops a second
            // loop from starting.
            long deadline = SystemClock.elapsedRealtime() + 20_000;
            // Предложение ещё не пришло: опрашиваем сервер, пока оно не появится или не истечёт срок.
            main.post(new Runnable() { @Override public void run() {
                if (currentGeneration != generation || closing) { waitingAnswer = false; return; }
                if (!offer.isEmpty()) { waitingAnswer = false; accept(); return; }
                if (SystemClock.elapsedRealtime() > deadline) {
                    waitingAnswer = false;
                    status = "Не удалось получить вызов. Попробуйте ответить ещё раз.";
                    render();
                    return;
                }
                status = "Соединение…";
                render();
                foreground();
                main.postDelayed(this, 500);
            } });
            return;
        }
        // answered is set before setup, so flushIce can send candidates once the answer is posted;
        // the watch starts from acceptance.
        answered = true;
        stopRing();
        status = "Соединение…";
        watchInitialConnection();
        setup(false);
        render();
    }

    /**
     * Moves an answered call into a group room. It throws while the screen is shared or before the
     * call is answered. The server returns the child room id, and the handover to GroupCalls
     * happens on main only if the generation has not changed during the request.
     */
    void upgrade(String room) throws Exception {
        if (ScreenShareService.active())
            throw new IllegalStateException("Остановите показ экрана перед добавлением участника");
        int currentGeneration = generation;
        String previous = id;
        if (!active || !answered || previous.isEmpty()) throw new IllegalStateException();
        JSONObject change = new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("call", UUID.randomUUID().toString())
                .put("op", "upgrade")
                .put("previous", previous)
                .put("target", room);
        String childId = StageSession.api(context, "/api/calls/rooms/change", change)
                .getJSONObject("room").getString("id");
        main.post(() -> {
            if (currentGeneration != generation) return;
            finish("Групповой звонок");
            GroupCalls.get(context).continueFromPersonal(childId);
        });
    }

    /**
     * Starts the foreground service. Then, on io, it fetches the config directly, without
     * refreshAccountCalls' throttle and without updating accountChecked, and rejects a linked
     * session without account calling. Back on main, it builds the peer and either creates the
     * offer or applies the stored offer and creates the answer.
     */
    void setup(boolean offers) {
        int currentGeneration = generation;
        String currentId = id;
        context.startForegroundService(new Intent(context, CallService.class));
        io.execute(() -> {
            try {
                if (transport == null) transport = new SignalTransport(context, true);
                JSONObject config = StageSession.api(context, "/api/calls/config", null);
                accountCalling402 = Boolean.TRUE.equals(config.opt("accountCalling"));
                if (StageSession.linked(context) != null && !accountCalling402)
                    throw new IllegalStateException("Linked calls unavailable");
                if (accountCalling402)
                    StageSession.api(context, "/api/calls/device",
                            new JSONObject().put("protocol", 1));
                main.post(() -> {
                    // The peer is created on main only if CallAdmission.canAllocate accepts the
                    // captured id and generation against the current state.
                    if (!CallAdmission.canAllocate(currentId, id, currentGeneration,
                            generation, GroupCalls.get(context).active, closing, peer != null))
                        return;
                    try {
                        createPeer(config);
                        if (offers)
                            peer.createOffer(sdpObserver(sdp -> local(sdp, true)), constraints());
                        else {
                            // For an incoming call, the remote offer is applied first, so buffered
                            // remote candidates can be added before the answer is created.
                            peer.setRemoteDescription(sdpObserver(() -> {
                                remoteReady = true;
                                applyIce();
                                peer.createAnswer(sdpObserver(sdp -> local(sdp, false)), constraints());
                            }), new SessionDescription(SessionDescription.Type.OFFER, offer));
                        }
                    } catch (Exception ignored) {
                        // createPeer can fail part way through; finish disposes whichever WebRTC
                        // objects are non-null.
                        finish("Не удалось подключить звонок");
                    }
                });
            } catch (Exception ignored) {
                // A config or registration failure ends the call only if it is still the same
                // call.
                main.post(() -> {
                    if (currentGeneration != generation) return;
                    finish("Не удалось подключить звонок. Попробуйте ещё раз.");
                });
            }
        });
    }

    /**
     * Offers and answers always ask to receive both audio and video, whatever the local video
     * flag.
     */
    MediaConstraints constraints() {
        MediaConstraints value = new MediaConstraints();
        value.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        value.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        return value;
    }

    /**
     * Each call builds its own EGL context, audio device module and factory, and finish releases
     * them. ICE servers come from the config's iceServers rows; a missing username or credential
     * becomes an empty string through optString.
     */
    void createPeer(JSONObject config) throws Exception {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context)
                .createInitializationOptions());
        egl = EglBase.create();
        adm = JavaAudioDeviceModule.builder(context).createAudioDeviceModule();
        factory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(adm)
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
                .createPeerConnectionFactory();

        ArrayList<PeerConnection.IceServer> servers = new ArrayList<>();
        JSONArray serverRows = config.getJSONArray("iceServers");
        for (int i = 0; i < serverRows.length(); i++) {
            JSONObject row = serverRows.getJSONObject(i);
            JSONArray urls = row.getJSONArray("urls");
            ArrayList<String> values = new ArrayList<>();
            for (int j = 0; j < urls.length(); j++) values.add(urls.getString(j));
            servers.add(PeerConnection.IceServer.builder(values)
                    .setUsername(row.optString("username"))
                    .setPassword(row.optString("credential"))
                    .createIceServer());
        }
        PeerConnection.RTCConfiguration rtc = new PeerConnection.RTCConfiguration(servers);
        rtc.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        rtc.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtc.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        // testRelay limits ICE to relay candidates only.
        if (testRelay) rtc.iceTransportsType = PeerConnection.IceTransportsType.RELAY;

        // Every observer callback posts to main and drops itself if the generation has moved on.
        int currentGeneration = generation;
        peer = factory.createPeerConnection(rtc, new PeerConnection.Observer() {
            @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                main.post(() -> {
                    if (currentGeneration != generation) return;
                    // A connected or completed state stops the watch and ringback and tells
                    // recovery. connectedAt and the connected record are set only on the first
                    // connection, so a reconnect keeps the original time. A disconnected or failed
                    // state starts recovery.
                    if (state == PeerConnection.IceConnectionState.CONNECTED
                            || state == PeerConnection.IceConnectionState.COMPLETED) {
                        stopInitialConnectionWatch();
                        recovery.connected();
                        stopRingback();
                        status = held402 ? "Звонок на удержании" : "В разговоре";
                        if (connectedAt == 0) {
                            connectedAt = System.currentTimeMillis();
                            Technical.record(context, "calls", "connected", 0, 0, id, -1);
                        }
                    } else if (state == PeerConnection.IceConnectionState.DISCONNECTED
                            || state == PeerConnection.IceConnectionState.FAILED) {
                        recovery.begin();
                    }
                    render();
                });
            }
            @Override public void onIceConnectionReceivingChange(boolean receiving) {}
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
                if (state == PeerConnection.IceGatheringState.COMPLETE)
                    main.post(() -> {
                        // Finishing candidate gathering can trigger the pending send from local,
                        // if the 250 ms timer has not already done it.
                        if (currentGeneration == generation && gatherReady != null) gatherReady.run();
                    });
            }
            @Override public void onIceCandidate(IceCandidate candidate) {
                main.post(() -> {
                    // Candidates past the first 64 pending are dropped. Each one added triggers
                    // flushIce, which waits if a batch is already in flight.
                    if (currentGeneration == generation && pendingIce.size() < 64) {
                        pendingIce.add(candidate);
                        flushIce();
                    }
                });
            }
            @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
            @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
                main.post(() -> {
                    if (currentGeneration != generation) return;
                    // The remote video track is kept for the screen. Remote tracks start enabled
                    // or disabled according to the current hold.
                    if (receiver.track() instanceof VideoTrack) {
                        remoteCamera = (VideoTrack) receiver.track();
                        remoteCamera.setEnabled(!held402);
                        render();
                    } else if (receiver.track() instanceof AudioTrack)
                        ((AudioTrack) receiver.track()).setEnabled(!held402);
                });
            }
            @Override public void onAddStream(MediaStream stream) {}
            @Override public void onRemoveStream(MediaStream stream) {}
            @Override public void onDataChannel(DataChannel channel) {}
            @Override public void onRenegotiationNeeded() {}
        });
        // A null peer throws into setup's catch, which finishes the call.
        if (peer == null) throw new IllegalStateException();

        audioSource = factory.createAudioSource(new MediaConstraints());
        audio = factory.createAudioTrack("audio", audioSource);
        // Tracks start disabled. requestAudio below enables them through holdAudio when not
        // held, and startCamera enables the camera.
        audio.setEnabled(false);
        // Local audio and video use the same stream id, iri.
        peer.addTrack(audio, Collections.singletonList("iri"));
        videoSource = factory.createVideoSource(false);
        camera = factory.createVideoTrack("video", videoSource);
        camera.setEnabled(false);
        peer.addTrack(camera, Collections.singletonList("iri"));
        CallVideoQuality.configure(peer, false);

        // An incoming call routes to the speaker only when it carries video; start already chose
        // the speaker for outgoing calls.
        if (incoming) speaker = video;
        requestAudio();
        // The camera starts in a later main post, after this method returns, and only if the call
        // and video are still on.
        if (video) main.post(() -> {
            if (currentGeneration == generation && active && video) startCamera();
        });
        render();
    }

    /**
     * Pending send of the local description; it is null when nothing is pending or the description
     * was already sent, and finish clears it.
     */
    Runnable gatherReady;

    /**
     * Sets the local description, then sends it exactly once. It sends peer.getLocalDescription
     * rather than sdp, so candidates gathered so far are included.
     */
    void local(SessionDescription sdp, boolean offers) {
        int currentGeneration = generation;
        peer.setLocalDescription(sdpObserver(() -> {
            // Описание отправляется один раз: после сбора кандидатов или по таймеру 250 мс.
            gatherReady = () -> {
            // Clearing the field first makes the timer and the gathering callback no-ops after
            // whichever of them runs first.
            if (currentGeneration != generation || gatherReady == null) return;
            gatherReady = null;
            SessionDescription completed = peer.getLocalDescription();
            if (completed == null) return;
            String room = id, target = remote;
            String title = name;
            boolean wantsVideo = video;
            io.execute(() -> {
                try {
                    if (currentGeneration != generation) return;
                    JSONObject signal = new JSONObject()
                            .put("call", room)
                            .put("action", offers ? "offer" : "answer")
                            .put("sdp", completed.description)
                            .put("name", title)
                            .put("video", wantsVideo);
                    // Account-calling offers are sealed per target device. offered402 records
                    // those devices for AccountCall.authenticatedPeer.
                    if (offers && accountCalling402) {
                        // The server lists the recipient's devices. AccountCall.offer seals the
                        // signal for each one through the callback, which throws
                        // InterruptedIOException if the call changed, cutting the sealing short.
                        JSONObject targets = transport.sessionRequest(
                                "/api/calls/targets",
                                new JSONObject().put("recipient", target));
                        List<String> devices = AccountCall
                                .targets(targets, target);
                        JSONObject packet = AccountCall.offer(room, target,
                                wantsVideo, signal, devices, (device, messageId, content) -> {
                                    if (currentGeneration != generation)
                                        throw new InterruptedIOException();
                                    return transport.callSeal(device, messageId, content);
                                });
                        if (currentGeneration != generation) return;
                        // offered402 is recorded only after all sealing succeeded, before the
                        // start request.
                        offered402 = Collections.unmodifiableSet(new HashSet<>(devices));
                        transport.sessionRequest("/api/calls/start", packet);
                    } else {
                        // Outside account calling, one packet is sealed for the target. An offer
                        // starts the call with room, recipient and video, and an answer is posted
                        // as a call event.
                        JSONObject packet = transport.callSeal(target,
                                UUID.randomUUID().toString(), signal);
                        if (currentGeneration != generation) return;
                        if (offers)
                            transport.sessionRequest("/api/calls/start", new JSONObject()
                                    .put("id", room).put("recipient", target)
                                    .put("video", wantsVideo).put("packet", packet));
                        else
                            transport.sessionRequest("/api/calls/event", new JSONObject()
                                    .put("call", room).put("action", "answer")
                                    .put("packet", packet));
                    }
                    main.post(() -> {
                        if (currentGeneration != generation) return;
                        // Set on main, which lets flushIce send. The waiting status is shown only
                        // when no watch is running yet, because a running watch means the server
                        // already reports the call as active.
                        signallingReady = true;
                        if (offers && !answered && initialConnectionWatch == null) {
                            status = "Ожидаем ответа…";
                            render();
                        }
                        flushIce();
                    });
                } catch (Exception ignored) {
                    main.post(() -> {
                        if (currentGeneration != generation) return;
                        // Any failure in sealing or posting ends the call with the busy-peer
                        // message, unless the call has already changed.
                        finish("Не удалось соединиться. Собеседник может быть занят.");
                    });
                }
            });
            };
            // If gathering has already finished, the description is sent at once; otherwise it is
            // sent 250 ms later or when gathering completes, whichever comes first.
            if (peer.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE) {
                gatherReady.run();
                return;
            }
            main.postDelayed(() -> {
                if (currentGeneration == generation && gatherReady != null) gatherReady.run();
            }, 250);
        }), sdp);
    }

    void applyIce() {
        // Remote candidates wait until the remote description is set; after that each one is added
        // and the buffer is emptied.
        if (!remoteReady || peer == null) return;
        for (IceCandidate candidate : remoteIce) peer.addIceCandidate(candidate);
        remoteIce.clear();
    }

    /**
     * Tells the other side that screen sharing started or stopped. The stamp is in seconds with a
     * millisecond fraction, so 12345 ms becomes 12.345.
     */
    void announceScreen(boolean started) {
        if (!active) return;
        int currentGeneration = generation;
        String room = id, target = remote;
        double stamp = System.currentTimeMillis() / 1_000.0;
        io.execute(() -> {
            try {
                // Skipped if the call ended before the task ran or no transport exists yet.
                if (currentGeneration != generation || !active || transport == null) return;
                JSONObject packet = transport.callSeal(target, UUID.randomUUID().toString(),
                        new JSONObject().put("call", room)
                                .put("action", "media").put("screen", started)
                                .put("screenStamp", stamp));
                // До трёх попыток отправки с паузой 500 мс.
                for (int attempt = 0; attempt < 3 && currentGeneration == generation
                        && active; attempt++) {
                    // The same sealed packet is resent up to three times, with 500 ms sleeps
                    // between attempts that block the io thread for up to one second.
                    try {
                        StageSession.api(context, "/api/calls/event",
                                new JSONObject().put("call", room).put("action", "media")
                                        .put("packet", packet));
                        return;
                    } catch (Exception ignored) {
                        if (attempt < 2) Thread.sleep(500);
                    }
                }
            } catch (Exception ignored) {
            }
        });
    }

    void flushIce() {
        // Sends only after the local description is posted and the call is answered, with one
        // batch at a time and nothing while closing.
        if (!signallingReady || !answered || iceSending || pendingIce.isEmpty() || closing) return;
        int currentGeneration = generation;
        String room = id, target = remote;
        // The snapshot goes out as one sealed packet; candidates arriving meanwhile stay pending
        // for the next batch.
        ArrayList<IceCandidate> snapshot = new ArrayList<>(pendingIce);
        iceSending = true;
        io.execute(() -> {
            boolean sent = false;
            try {
                JSONArray candidates = new JSONArray();
                for (IceCandidate item : snapshot)
                    candidates.put(new JSONObject().put("sdp", item.sdp).put("mid", item.sdpMid)
                            .put("line", item.sdpMLineIndex));
                JSONObject packet = transport.callSeal(target, UUID.randomUUID().toString(),
                        new JSONObject().put("call", room).put("action", "media")
                                .put("candidates", candidates));
                // Two immediate attempts are made; the second failure is rethrown, so sent stays
                // false.
                for (int attempt = 0; attempt < 2 && currentGeneration == generation; attempt++) {
                    try {
                        StageSession.api(context, "/api/calls/event",
                                new JSONObject().put("call", room).put("action", "media")
                                        .put("packet", packet));
                        sent = true;
                        break;
                    }
                    catch (Exception e) {
                        if (attempt == 1) throw e;
                    }
                }
            } catch (Exception ignored) {
            }
            boolean delivered = sent;
            main.post(() -> {
                if (currentGeneration != generation) return;
                iceSending = false;
                // Only the candidates that were sent are removed. For example, if three were sent
                // and two arrived during the send, the two remain and are flushed 100 ms later.
                // After a failure, everything remains and the retry comes 2 seconds later.
                if (delivered) pendingIce.removeAll(snapshot);
                if (!pendingIce.isEmpty()) main.postDelayed(() -> {
                    if (currentGeneration == generation) flushIce();
                }, delivered ? 100 : 2_000);
            });
        });
    }

    /**
     * Callback that receives a created session description.
     */
    interface Created { void run(SessionDescription sdp); }

    /**
     * Observer for createOffer and createAnswer. A success runs the callback on main for the same
     * call, and any create or set failure finishes the call.
     */
    SdpObserver sdpObserver(Created value) {
        int currentGeneration = generation;
        return new SdpObserver() {
            @Override public void onCreateSuccess(SessionDescription description) {
                main.post(() -> { if (currentGeneration == generation) value.run(description); });
            }
            @Override public void onSetSuccess() {}
            @Override public void onCreateFailure(String reason) {
                main.post(() -> {
                    if (currentGeneration == generation) finish("Не удалось соединиться");
                });
            }
            @Override public void onSetFailure(String reason) {
                main.post(() -> {
                    if (currentGeneration == generation) finish("Не удалось соединиться");
                });
            }
        };
    }

    /**
     * Observer for setLocalDescription and setRemoteDescription. A set success runs the callback
     * on main for the same call, and any failure finishes the call.
     */
    SdpObserver sdpObserver(Runnable value) {
        int currentGeneration = generation;
        return new SdpObserver() {
            @Override public void onCreateSuccess(SessionDescription description) {}
            @Override public void onSetSuccess() {
                main.post(() -> { if (currentGeneration == generation) value.run(); });
            }
            @Override public void onCreateFailure(String reason) {
                main.post(() -> {
                    if (currentGeneration == generation) finish("Не удалось соединиться");
                });
            }
            @Override public void onSetFailure(String reason) {
                main.post(() -> {
                    if (currentGeneration == generation) finish("Не удалось соединиться");
                });
            }
        };
    }

    void startCamera() {
        // Does nothing while the screen is shared, before the peer has created its track, or while
        // a capturer already exists.
        if (ScreenShareService.active()) return;
        if (camera == null || capture != null) return;
        try {
            Camera2Enumerator enumerator = new Camera2Enumerator(context);
            String selected = null;
            // Picks the first camera whose facing matches front, otherwise the first device. If no
            // device exists, indexing throws into the catch.
            for (String device : enumerator.getDeviceNames()) if (enumerator.isFrontFacing(device) == front) { selected = device; break; }
            capture = enumerator.createCapturer(selected == null ? enumerator.getDeviceNames()[0] : selected, null);
            texture = SurfaceTextureHelper.create("iri-camera", egl.getEglBaseContext());
            capture.initialize(texture, context, videoSource.getCapturerObserver());
            capture.startCapture(1920, 1080, 30);
            // Capture runs at 1920 by 1080 at 30 fps. The track is enabled only if video is still
            // wanted and the call is not held.
            camera.setEnabled(video && !held402);
        } catch (Exception e) {
            // On failure, video is turned off and the capturer and texture helper are released,
            // while the audio of the call continues.
            video = false;
            camera.setEnabled(false);
            if (capture != null) {
                try { capture.stopCapture(); } catch (Exception ignored) {}
                capture.dispose();
                capture = null;
            }
            if (texture != null) { texture.dispose(); texture = null; }
            status = "Камера недоступна. Звук продолжает работать.";
        }
        render();
    }

    void toggleVideo() {
        // Does nothing before a peer exists or while the screen is shared.
        if (peer == null || ScreenShareService.active()) return;
        video = !video;
        if (video) {
            // Turning video on starts the foreground service again before the camera opens.
            context.startForegroundService(new Intent(context, CallService.class));
            startCamera();
        } else {
            // Turning video off disables the track but leaves it attached to the peer; the
            // capturer and texture helper are released, so startCamera can open a new capturer
            // later.
            camera.setEnabled(false);
            if (capture != null) {
                try { capture.stopCapture(); } catch (Exception ignored) {}
                capture.dispose();
                capture = null;
                cameraSwitching = false;
                if (texture != null) { texture.dispose(); texture = null; }
            }
        }
        render();
    }

    /** Результат переключения учитывается, только если захват не сменился за это время. */
    void flip() {
        // Ignored while the screen is shared, without a capturer, or while a switch is still
        // pending.
        if (ScreenShareService.active()) return;
        if (capture == null || cameraSwitching) return;
        cameraSwitching = true;
        int currentGeneration = generation;
        CameraVideoCapturer current = capture;
        current.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override public void onCameraSwitchDone(boolean isFrontFacing) {
                main.post(() -> {
                    // A result for a capturer that toggleVideo or finish has since replaced or
                    // released is dropped; toggleVideo and finish clear cameraSwitching
                    // themselves.
                    if (currentGeneration != generation || capture != current) return;
                    cameraSwitching = false;
                    // Stored so that the next startCamera opens the same facing again.
                    front = isFrontFacing;
                    render();
                });
            }
            @Override public void onCameraSwitchError(String error) {
                main.post(() -> {
                    if (currentGeneration != generation || capture != current) return;
                    cameraSwitching = false;
                    status = "Не удалось переключить камеру";
                    render();
                });
            }
        });
    }

    void mute() {
        // Toggles mute, but hold still keeps the microphone off.
        muted = !muted;
        if (audio != null) audio.setEnabled(!muted && !held402);
        render();
    }

    void route(boolean wantSpeaker) {
        speaker = wantSpeaker;
        // While held only the wanted value is stored. holdAudio applies it when the hold ends.
        if (!held402) {
            CallAudio.route(context, sound, wantSpeaker);
            speaker = CallAudio.isSpeaker(sound);
        }
        render();
    }

    void end() {
        // Does nothing when there is no call.
        if (id.isEmpty()) return;
        finish("Звонок завершён");
    }

    /**
     * Shared teardown used by end, sync, signal, the watch, upgrade and the failure handlers.
     */
    void finish(String value) {
        // Screen sharing is stopped before the closing check, so it stops even on a repeated call.
        ScreenShareService.endCall(false);
        // Returns early after the first call, which makes finish idempotent until a new call
        // resets closing.
        if (closing) return;
        // The end notice goes to the current remote, which can be the answering device rather than
        // originalRemote.
        if (!id.isEmpty() && !remote.isEmpty()) queueEnd(id, remote);
        // Records 0 if the call had connected, otherwise 1.
        Technical.record(context, "calls", "ended", connectedAt > 0 ? 0 : 1, 0, id, -1);
        closing = true;
        stopInitialConnectionWatch();
        releaseAudio();
        recovery.reset();
        status = value;
        active = false;
        answered = false;
        // The room is added to ended, so a later poll that still lists it cannot restart it.
        ended.add(id);
        // Bumping generation makes every pending callback, timer and io result for this call a
        // no-op.
        generation++;
        cameraSwitching = false;
        gatherReady = null;
        stopRing();
        context.getSystemService(NotificationManager.class).cancel("call", 22);
        context.stopService(new Intent(context, CallService.class));
        if (screen != null) { screen.detachVideo(); screen.finish(); }
        // Releases WebRTC objects in dependency order: capturer, then the peer (closed, then
        // disposed), local tracks, sources, texture helper, factory, audio device module and
        // finally EGL.
        if (capture != null) {
            try { capture.stopCapture(); } catch (Exception ignored) {}
            capture.dispose(); capture = null;
        }
        if (peer != null) { peer.close(); peer.dispose(); peer = null; }
        if (camera != null) { camera.dispose(); camera = null; }
        remoteCamera = null;
        if (audio != null) { audio.dispose(); audio = null; }
        if (videoSource != null) { videoSource.dispose(); videoSource = null; }
        if (audioSource != null) { audioSource.dispose(); audioSource = null; }
        if (texture != null) { texture.dispose(); texture = null; }
        if (factory != null) { factory.dispose(); factory = null; }
        if (adm != null) { adm.release(); adm = null; }
        if (egl != null) { egl.release(); egl = null; }
        // clearCommunicationDevice exists only from Android S.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            sound.clearCommunicationDevice();
        sound.setMode(AudioManager.MODE_NORMAL);
        // Clearing id lets sync adopt the next incoming call.
        id = "";
        originalRemote = "";
        offered402 = Collections.emptySet();
        held402 = false;
        connectedAt = 0;
        muted = false;
        render();
    }

    void stopRing() {
        // Cancels the incoming-call notification with tag call and id 22, stops ringback, and
        // stops the ringtone if one is set.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.cancel("call", 22);
        stopRingback();
        if (ring != null) { ring.stop(); ring = null; }
    }

    void render() {
        // Forwards to the attached call activity, if any.
        if (screen != null) screen.render();
    }

    static void notifyIncoming(Context ctx, String room, boolean video) {
        // Shows the incoming-call notification, passing false as the last flag.
        IncomingCallNotifications.show(ctx, room, video, false);
    }

}
