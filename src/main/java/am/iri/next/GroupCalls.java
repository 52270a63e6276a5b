/*
 * Runs group calls as a full mesh of WebRTC peer connections, one per remote device, coordinated
 * through a server room API. Call state lives on the main thread, and network and transport work
 * runs one task at a time on a single background executor. A two-second poll fetches the room list
 * and new signalling events, and consume() turns them into invitations, finishes, recoveries or
 * calls to reconcile(). reconcile() keeps one Link per joined member. Links exchange offers,
 * answers, ICE and screen flags as sealed packets through send() and receive(). Every async result
 * captures the generation counter and is ignored if finish(), adopt() or resetSession() bumped it
 * in the meantime.
 */
package am.iri.next;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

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
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

public final class GroupCalls {
    /**
     * Single shared instance, created lazily by get().
     */
    static GroupCalls instance;
    final Context context;
    final AudioManager sound;
    /**
     * The main handler owns all call state; the single-thread executor runs network requests and
     * transport use in submission order.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Created lazily on the io thread by poll() or request(), and closed only by resetSession().
     */
    SignalTransport transport;
    PeerConnectionFactory factory;
    EglBase egl;
    JavaAudioDeviceModule adm;
    AudioSource audioSource;
    VideoSource videoSource;
    AudioTrack audio;
    VideoTrack camera;
    CameraVideoCapturer capture;
    SurfaceTextureHelper texture;
    JSONObject config;
    /**
     * An empty id means no room is adopted. self holds this device's id as reported by the
     * transport, and status is the text the screen shows.
     */
    String id = "", self = "", name = "Групповой звонок", status = "", gid = "";
    JSONObject room = new JSONObject();
    /**
     * epoch is this device's membership epoch, taken from the room's self entry on join. cursor is
     * the highest event sequence number already handled or skipped.
     */
    int epoch;
    long cursor;
    /**
     * active means a room is adopted, either invited or created. joined means media is set up and
     * links are negotiated. An invited but unanswered call is active and not joined.
     */
    boolean active, joined, video, muted, front = true, testRelay;
    /**
     * Bumped by adopt(), finish() and resetSession(). It is volatile because send()'s retry loop
     * reads it on the io thread.
     */
    volatile int generation;
    /**
     * starting, changing and polling each block a second overlapping request of the same kind.
     */
    boolean starting, changing, cameraSwitching, polling;
    long lastRecovery;
    long connectedAt;
    GroupCallActivity screen;
    /**
     * Keyed by remote device id. drop() removes entries, and callbacks compare identity with this
     * map to detect a replaced link.
     */
    final LinkedHashMap<String, Link> links = new LinkedHashMap<>();
    /**
     * Holds "roomId:epoch" keys of finished calls, so that a later poll does not adopt the same
     * invitation again.
     */
    final Set<String> ignored = new HashSet<>();
    /**
     * Event sequence numbers already taken for processing. A seq is removed again only when
     * opening its packet fails, so a later poll can retry it.
     */
    final Set<Long> receiving = new HashSet<>();

    /**
     * Synchronized lazy creation that stores the application context, so the singleton never holds
     * an activity.
     */
    static synchronized GroupCalls get(Context context) {
        if (instance == null) instance = new GroupCalls(context.getApplicationContext());
        return instance;
    }

    GroupCalls(Context context) {
        this.context = context;
        sound = context.getSystemService(AudioManager.class);
    }

    /**
     * Does nothing during a call. The generation bump discards any poll still in flight, and the
     * transport is closed on the io thread so it cannot race with queued io tasks.
     */
    void resetSession() {
        if (active) return;
        generation++;
        io.execute(() -> {
            if (transport != null) {
                transport.close();
                transport = null;
            }
        });
    }

    /**
     * Removing the callback before posting keeps a single tick chain running, even when this is
     * called repeatedly.
     */
    void foreground() {
        main.removeCallbacks(tick);
        main.post(tick);
    }

    /**
     * Polls, then reschedules itself every 2000 ms until foreground() or another removeCallbacks
     * clears it.
     */
    final Runnable tick = new Runnable() {
        @Override public void run() {
            poll();
            main.postDelayed(this, 2000);
        }
    };

    /**
     * Skipped while a poll or change is in flight, or when idle with no resumed activity. The call
     * id, cursor and generation are captured before the hop to io, so the response is judged
     * against the state at request time.
     */
    void poll() {
        if (polling || changing || (!active && NextApplication.resumed <= 0)) return;
        polling = true;
        String call = id;
        long after = cursor;
        int current = generation;
        io.execute(() -> {
            try {
                var prefs = context.getSharedPreferences("group-calls", 0);
                // A leave that leave() could not deliver is resent first. It is removed only after
                // the server accepts it, so failures keep retrying on later polls.
                String pending = prefs.getString("leave", "");
                if (!pending.isEmpty()) {
                    try {
                        StageSession.api(context, "/api/calls/rooms/change", new JSONObject(pending));
                        context.getSharedPreferences("group-calls", 0).edit().remove("leave").apply();
                    } catch (Exception ignored) {}
                }
                if (transport == null) transport = new SignalTransport(context, true);
                // With no call this lists rooms only. With a call it asks for events after the
                // cursor; for example, call=X&after=17 returns events with seq above 17.
                JSONObject response = StageSession.api(context, "/api/calls/rooms" + (call.isEmpty() ? "" : "?call=" + call + "&after=" + after), null);
                String device = transport.deviceId;
                main.post(() -> {
                    polling = false;
                    // polling is cleared even for a stale result, so the next tick can run.
                    if (current != generation) return;
                    self = device;
                    consume(response);
                });
            } catch (Exception error) {
                // A failed poll changes status only during a joined call. Idle failures stay
                // silent.
                main.post(() -> {
                    polling = false;
                    if (current == generation && joined) {
                        status = "Восстанавливаем связь…";
                        render();
                    }
                });
            }
        });
    }

    /**
     * Scans the rooms for the current call and, when idle, for an invitation. It then finishes,
     * recovers or reconciles based on the room and this device's own state, and finally hands new
     * events to receive().
     */
    void consume(JSONObject response) {
        JSONArray rooms = response.optJSONArray("rooms");
        JSONObject found = null;
        if (rooms != null) for (int i = 0; i < rooms.length(); i++) {
            JSONObject item = rooms.optJSONObject(i);
            if (item == null) continue;
            String roomId = item.optString("id");
            JSONObject own = item.optJSONObject("self");
            if (!roomId.equals(id)) {
                // Another room: only an invitation can be picked up while idle
                if (id.isEmpty() && own != null && !ignored.contains(roomId + ":" + own.optInt("epoch")) && item.optString("state").equals("active") && own.optString("state").equals("invited")) {
                    // No invitation is adopted while a personal call is active. The room then
                    // stays unadopted and is seen again on the next poll.
                    if (!PersonalCalls.get(context).active) {
                        adopt(item);
                        notifyIncoming(context, roomId);
                        found = item;
                    }
                }
                continue;
            }
            // When several entries share the current id, the last one wins.
            found = item;
        }
        // A current call missing from the list means it ended. A pending change suppresses this,
        // because the room may not have appeared yet.
        if (!id.isEmpty() && found == null && !changing) {
            finish("Звонок завершён");
            return;
        }
        if (found == null) return;
        room = found;
        JSONObject self = found.optJSONObject("self");
        // A missing self entry is treated as removal, which gives the removal message rather than
        // the generic end message.
        String own = self == null ? "removed" : self.optString("state");
        if (!found.optString("state").equals("active") || own.equals("removed") || own.equals("left")) {
            finish(own.equals("removed") ? "Вы больше не участвуете в звонке" : "Звонок завершён");
            return;
        }
        // The server marks this device as reconnecting, so media is renegotiated through recover()
        // instead of reconciling.
        if (joined && own.equals("reconnecting")) {
            recover();
            return;
        }
        // Events are handled only once media exists. The seq filter skips events at or below the
        // cursor, and receive() also drops duplicates already in flight.
        if (joined && factory != null) {
            reconcile();
            JSONArray events = response.optJSONArray("events");
            if (events != null) for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.optJSONObject(i);
                if (event != null && event.optLong("seq") > cursor) receive(event);
            }
        }
        render();
    }

    /**
     * Takes over a room as an unanswered call: no media, cursor reset, and a generation bump so
     * older callbacks are ignored. The call screen is opened only if an activity of the app is
     * resumed.
     */
    void adopt(JSONObject room) {
        id = room.optString("id");
        gid = room.optString("gid");
        video = room.optInt("video") == 1;
        active = true;
        joined = false;
        muted = false;
        this.room = room;
        status = "Входящий групповой звонок";
        cursor = 0;
        generation++;
        if (screen == null && NextApplication.resumed > 0) context.startActivity(new Intent(context, GroupCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Starts a fresh call with no previous call linked.
     */
    void start(String group, String displayName, boolean withVideo, JSONArray members) {
        start(group, displayName, withVideo, members, "");
    }

    /**
     * Refused during any call, start or change, or during a personal call. The new call id is a
     * random UUID. request() clears starting when it finishes, so it is cleared here only if
     * building the body throws.
     */
    void start(String group, String displayName, boolean withVideo, JSONArray members, String previous) {
        if (active || starting || changing || PersonalCalls.get(context).active) return;
        starting = true;
        name = displayName;
        video = withVideo;
        String callId = UUID.randomUUID().toString();
        try {
            JSONObject body = new JSONObject().put("op", "create").put("call", callId).put("group", group).put("video", video).put("members", members).put("previous", previous);
            request(body, true);
        } catch (Exception error) {
            starting = false;
        }
    }

    /**
     * Valid only for an adopted, unjoined call while no personal call runs. It sends the join op
     * with connect set, so media starts on success.
     */
    void join() {
        if (!active || joined || PersonalCalls.get(context).active) return;
        change("join", null, true);
    }

    /**
     * target is added only for ops aimed at one member. JSON errors drop the change silently.
     */
    void change(String op, String target, boolean join) {
        try {
            JSONObject body = new JSONObject().put("call", id).put("op", op);
            if (target != null) body.put("target", target);
            request(body, join);
        } catch (Exception ignored) {}
    }

    /**
     * Sends a room change, and when connect is set also joins media. changing blocks a second
     * change until this one settles. The request id is set once before the retries, so both
     * attempts carry the same id. The notification with tag "group-call" and id 24 is the
     * incoming-call notice cancelled here and on join.
     */
    void request(JSONObject body, boolean connect) {
        if (changing) return;
        changing = true;
        if (connect) context.getSystemService(NotificationManager.class).cancel("group-call", 24);
        int current = generation;
        try {
            body.put("id", UUID.randomUUID().toString());
        } catch (Exception ignored) {}
        io.execute(() -> {
            JSONObject response = null;
            // The change call is retried once before giving up
            for (int attempt = 0; attempt < 2; attempt++) {
                try {
                    response = StageSession.api(context, "/api/calls/rooms/change", body);
                    break;
                } catch (Exception error) {
                    // The second failure ends the attempt. Flags are reset on main even for a
                    // stale generation, so later changes are not blocked forever.
                    if (attempt == 1) {
                        main.post(() -> {
                            changing = false;
                            starting = false;
                            if (current == generation) {
                                status = "Не удалось выполнить. Проверьте связь, свободные места и права.";
                                render();
                            }
                        });
                        return;
                    }
                }
            }
            try {
                // A response without a room throws, which leads to the error branch below.
                JSONObject joinedRoom = response.getJSONObject("room");
                if (transport == null) transport = new SignalTransport(context, true);
                String device = transport.deviceId;
                // The ICE server config is fetched only for connecting changes, and still on the
                // io thread.
                JSONObject cfg = connect ? StageSession.api(context, "/api/calls/config", null) : null;
                main.post(() -> {
                    changing = false;
                    starting = false;
                    // The flags above are cleared first, so a stale result still unblocks new
                    // requests.
                    if (current != generation) return;
                    self = device;
                    room = joinedRoom;
                    id = joinedRoom.optString("id");
                    gid = joinedRoom.optString("gid");
                    active = true;
                    if (connect) {
                        // The own epoch is stored before reconcile(), because send() and receive()
                        // stamp and check it.
                        epoch = joinedRoom.optJSONObject("self").optInt("epoch");
                        joined = true;
                        context.getSystemService(NotificationManager.class).cancel("group-call", 24);
                        cursor = 0;
                        receiving.clear();
                        status = "Соединяем участников…";
                        config = cfg;
                        try {
                            // A factory left over from an earlier join is reused, but its links
                            // are closed, so every peer renegotiates with the new epoch.
                            if (factory == null) media();
                            else clearLinks();
                            reconcile();
                        } catch (Exception error) {
                            // leave() runs finish(), which sets its own status; the line after
                            // overwrites it with the media error.
                            leave(false);
                            status = "Не удалось подключить микрофон или камеру";
                        }
                    } else if (body.optString("op").equals("leave") || body.optString("op").equals("end")) finish("Звонок завершён");
                    render();
                    // Restarts the poll chain, so room and event updates begin right away.
                    foreground();
                });
            } catch (Exception error) {
                main.post(() -> {
                    changing = false;
                    starting = false;
                    if (current == generation) {
                        status = "Не удалось выполнить. Проверьте связь, свободные места и права.";
                        render();
                    }
                });
            }
        });
    }

    /**
     * Used when a personal call turns into this group call. It looks the room up by id and, if the
     * state is still idle and current, adopts and joins it. Any failure, including the room not
     * being listed, shows a toast.
     */
    void continueFromPersonal(String old) {
        if (active) return;
        int current = generation;
        io.execute(() -> {
            try {
                JSONArray rooms = StageSession.api(context, "/api/calls/rooms", null).getJSONArray("rooms");
                JSONObject found = null;
                for (int i = 0; i < rooms.length(); i++) if (old.equals(rooms.getJSONObject(i).optString("id"))) found = rooms.getJSONObject(i);
                if (found == null) throw new IllegalStateException();
                JSONObject target = found;
                main.post(() -> {
                    if (current == generation && !active) {
                        adopt(target);
                        change("join", null, true);
                        foreground();
                    }
                });
            } catch (Exception error) {
                main.post(() -> Toast.makeText(context, "Не удалось продолжить групповой звонок. Вернитесь через историю.", Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Re-enters a call picked from history. During another call it tells the user and closes the
     * screen. changing is set so polls and changes stay off until the lookup settles.
     */
    void rejoinFromHistory(String old) {
        if (active || PersonalCalls.get(context).active) {
            if (screen != null) {
                Toast.makeText(screen, "Сначала завершите текущий звонок", Toast.LENGTH_LONG).show();
                screen.finish();
            }
            return;
        }
        changing = true;
        int current = generation;
        io.execute(() -> {
            try {
                var prefs = context.getSharedPreferences("group-calls", 0);
                String pending = prefs.getString("leave", "");
                // Any unsent leave is flushed first, with a synchronous commit, so the server sees
                // the old departure before the rejoin.
                if (!pending.isEmpty()) {
                    StageSession.api(context, "/api/calls/rooms/change", new JSONObject(pending));
                    context.getSharedPreferences("group-calls", 0).edit().remove("leave").commit();
                }
                boolean allowed = false;
                JSONArray calls = StageSession.api(context, "/api/calls/history", null).getJSONArray("calls");
                for (int i = 0; i < calls.length(); i++) {
                    JSONObject item = calls.getJSONObject(i);
                    // The last history entry with this id decides canRejoin.
                    if (old.equals(item.optString("id"))) allowed = item.optBoolean("canRejoin");
                }
                if (!allowed) throw new IllegalStateException("call_unavailable");
                JSONArray rooms = StageSession.api(context, "/api/calls/rooms", null).getJSONArray("rooms");
                JSONObject found = null;
                for (int i = 0; i < rooms.length(); i++) {
                    if (old.equals(rooms.getJSONObject(i).optString("id"))) found = rooms.getJSONObject(i);
                }
                if (found == null) throw new IllegalStateException("call_unavailable");
                JSONObject target = found;
                main.post(() -> {
                    changing = false;
                    if (current != generation) return;
                    adopt(target);
                    // Only adopts the room; joining is left to the screen after it asks for
                    // permissions.
                    if (screen != null) screen.permissions(true);
                });
            } catch (Exception error) {
                main.post(() -> {
                    changing = false;
                    if (current != generation) return;
                    if (screen != null) {
                        Toast.makeText(screen, "Не удалось вернуться: проверьте связь. Звонок мог завершиться или доступ изменился.", Toast.LENGTH_LONG).show();
                        screen.finish();
                    }
                });
            }
        });
    }

    /**
     * Throttled to one reconnect request per 10000 ms. For example, failures at 0 s and 4 s send
     * one request, while one at 12 s sends another. It is also skipped while another change runs.
     */
    void recover() {
        if (!joined || changing || System.currentTimeMillis() - lastRecovery < 10000) return;
        lastRecovery = System.currentTimeMillis();
        status = "Восстанавливаем связь…";
        change("reconnect", null, true);
    }

    /**
     * Keeps links equal to the room's joined members other than self: it creates missing ones,
     * replaces those whose epoch changed, and drops the rest.
     */
    void reconcile() {
        JSONArray members = room.optJSONArray("members");
        Set<String> expected = new HashSet<>();
        if (members != null) for (int i = 0; i < members.length(); i++) {
            JSONObject item = members.optJSONObject(i);
            if (item == null || item.optString("id").equals(self) || !item.optString("state").equals("joined")) continue;
            String remote = item.optString("id");
            expected.add(remote);
            Link link = links.get(remote);
            // A new epoch means the member rejoined. The old connection cannot carry on, so it is
            // dropped and rebuilt.
            if (link != null && link.remoteEpoch != item.optInt("epoch")) {
                drop(remote);
                link = null;
            }
            if (link == null) {
                try {
                    link = new Link(remote, item.optInt("epoch"));
                    links.put(remote, link);
                    link.open();
                    // The side with the smaller id makes the offer
                    if (self.compareTo(remote) < 0) link.offer();
                } catch (Exception error) {
                    // A failed link stays in the map and is not retried until its epoch changes or
                    // it is dropped.
                    status = "Не удалось соединить участника";
                }
            }
        }
        // Iterates a copy because drop() removes from the map.
        for (String remote : new ArrayList<>(links.keySet())) if (!expected.contains(remote)) drop(remote);
        updateStatus();
    }

    /**
     * The count includes this device; for example, two connected links give a status ending in "·
     * 3". connectedAt records the first moment any link connected, and finish() resets it.
     */
    void updateStatus() {
        if (!joined) return;
        long connected = links.values().stream().filter(item -> item.connected).count();
        if (connected > 0 && connectedAt == 0) connectedAt = System.currentTimeMillis();
        status = connected > 0 ? "В разговоре · " + (connected + 1) : "Ожидаем участников…";
        render();
    }

    /**
     * Takes one signalling event for processing. Events that do not match a current link, the
     * sender's epoch or this device's epoch are skipped by moving the cursor past them. Matching
     * ones are opened on io and applied on main.
     */
    void receive(JSONObject event) {
        if (!receiving.add(event.optLong("seq"))) return;
        String remote = event.optString("sender");
        Link link = links.get(remote);
        long seq = event.optLong("seq");
        if (link == null || link.remoteEpoch != event.optInt("from_epoch") || epoch != event.optInt("to_epoch")) {
            // Skipping advances the cursor, so such an event is never requested again.
            cursor = Math.max(cursor, seq);
            return;
        }
        int current = generation;
        String call = id;
        int toEpoch = epoch;
        io.execute(() -> {
            try {
                JSONObject opened = transport.callOpen(remote, event.getJSONObject("packet"));
                // The room and epochs inside the opened packet must match the ones the event was
                // routed with, otherwise it is handled as a failure.
                if (!call.equals(opened.optString("room")) || opened.optInt("fromEpoch") != link.remoteEpoch || opened.optInt("toEpoch") != toEpoch) throw new Exception();
                main.post(() -> {
                    // Applied only if the link was not replaced while the packet was being opened.
                    // The cursor moves only after the signal is applied.
                    if (current == generation && links.get(remote) == link) {
                        link.signal(opened);
                        cursor = Math.max(cursor, seq);
                    }
                });
            } catch (Exception error) {
                main.post(() -> {
                    // The cursor is not advanced, so the event comes back on the next poll and can
                    // be retried once its seq is released here.
                    receiving.remove(seq);
                    if (current == generation) {
                        status = "Не удалось подключить участника";
                        render();
                    }
                });
            }
        });
    }

    /**
     * Stamps the signal with the room and both epochs, seals it for the remote device, and posts
     * it up to three times, 500 ms apart. It stops early if the call generation changes or the
     * link is dropped. Final failure triggers recover() only if the link is still current.
     */
    void send(Link link, JSONObject signal) {
        int current = generation;
        String call = id;
        int fromEpoch = epoch;
        io.execute(() -> {
            try {
                signal.put("room", call).put("fromEpoch", fromEpoch).put("toEpoch", link.remoteEpoch);
                JSONObject packet = transport.callSeal(link.remote, UUID.randomUUID().toString(), signal);
                JSONObject body = new JSONObject().put("call", call).put("recipient", link.remote).put("fromEpoch", fromEpoch).put("toEpoch", link.remoteEpoch).put("packet", packet);
                for (int attempt = 0; attempt < 3 && current == generation && !link.dropped; attempt++) {
                    try {
                        StageSession.api(context, "/api/calls/rooms/event", body);
                        return;
                    } catch (Exception error) {
                        if (attempt == 2) throw error;
                        Thread.sleep(500);
                    }
                }
            } catch (Exception error) {
                main.post(() -> {
                    if (current == generation && links.get(link.remote) == link) recover();
                });
            }
        });
    }

    /**
     * Sends the screen-share flag to every current link; each send is independent.
     */
    void announceScreen(boolean enabled) {
        for (Link link : new ArrayList<>(links.values())) {
            try {
                send(link, new JSONObject().put("kind", "screen").put("enabled", enabled));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Starts the call service, builds the WebRTC factory with EGL-backed video codecs, and creates
     * the audio and camera tracks. The camera track starts disabled and only startCamera() enables
     * it. It also switches audio to communication mode on the speaker. The camera start is posted,
     * so it runs after the current main task and only if the same call still wants video.
     */
    void media() throws Exception {
        context.startForegroundService(new Intent(context, CallService.class).putExtra("group", true));
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
        egl = EglBase.create();
        adm = JavaAudioDeviceModule.builder(context).createAudioDeviceModule();
        factory = PeerConnectionFactory.builder().setAudioDeviceModule(adm).setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true)).setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext())).createPeerConnectionFactory();
        audioSource = factory.createAudioSource(new MediaConstraints());
        audio = factory.createAudioTrack("audio", audioSource);
        audio.setEnabled(!muted);
        videoSource = factory.createVideoSource(false);
        camera = factory.createVideoTrack("video", videoSource);
        camera.setEnabled(false);
        sound.setMode(AudioManager.MODE_IN_COMMUNICATION);
        route(true);
        if (video) {
            int current = generation;
            main.post(() -> {
                if (current == generation && active && video) startCamera();
            });
        }
    }

    /**
     * Not started while screen sharing or when a capturer already exists. It picks the first
     * camera whose facing matches front and captures 1280x720 at 30 fps. On failure, video is
     * turned off and partial resources are released.
     */
    void startCamera() {
        if (ScreenShareService.active() || capture != null) return;
        try {
            Camera2Enumerator enumerator = new Camera2Enumerator(context);
            String chosen = null;
            for (String name : enumerator.getDeviceNames()) if (enumerator.isFrontFacing(name) == front) {
                chosen = name;
                break;
            }
            if (chosen == null) throw new Exception();
            capture = enumerator.createCapturer(chosen, null);
            texture = SurfaceTextureHelper.create("iri-group-camera", egl.getEglBaseContext());
            capture.initialize(texture, context, videoSource.getCapturerObserver());
            capture.startCapture(1280, 720, 30);
            camera.setEnabled(true);
        } catch (Exception error) {
            video = false;
            camera.setEnabled(false);
            stopCamera();
            status = "Камера недоступна";
        }
    }

    /**
     * Ignored during screen sharing or before joining. It toggles capture; the track stays
     * attached to every peer either way.
     */
    void toggleVideo() {
        if (ScreenShareService.active()) return;
        if (!joined) return;
        video = !video;
        if (video) startCamera();
        else {
            camera.setEnabled(false);
            stopCamera();
        }
        render();
    }

    /**
     * The stopCapture error is ignored so that dispose still runs. cameraSwitching is cleared here
     * so a switch that was in flight cannot block later flips.
     */
    void stopCamera() {
        if (capture != null) {
            try {
                capture.stopCapture();
            } catch (Exception ignored) {}
            capture.dispose();
            capture = null;
            cameraSwitching = false;
        }
        if (texture != null) {
            texture.dispose();
            texture = null;
        }
    }

    /**
     * One switch at a time. The switch result arrives off the main thread and is ignored if the
     * capturer was replaced. stopCamera resets cameraSwitching in that case.
     */
    void flip() {
        if (ScreenShareService.active()) return;
        if (capture == null || cameraSwitching) return;
        cameraSwitching = true;
        int current = generation;
        CameraVideoCapturer target = capture;
        target.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override public void onCameraSwitchDone(boolean front) {
                main.post(() -> {
                    if (current == generation && capture == target) {
                        cameraSwitching = false;
                        // Stores the facing the switch actually reached, which startCamera() uses
                        // on its next pick.
                        GroupCalls.this.front = front;
                        render();
                    }
                });
            }
            @Override public void onCameraSwitchError(String message) {
                main.post(() -> {
                    if (current == generation && capture == target) {
                        cameraSwitching = false;
                        status = "Не удалось переключить камеру";
                        render();
                    }
                });
            }
        });
    }

    /**
     * The mute state is kept even before media exists; media() applies it when it creates the
     * audio track.
     */
    void mute() {
        muted = !muted;
        if (audio != null) audio.setEnabled(!muted);
        render();
    }

    void route(boolean speaker) {
        CallAudio.route(context, sound, speaker);
        render();
    }

    /**
     * Marking the link dropped stops its pending send retries. The screen detaches its view before
     * the peer connection is closed and disposed.
     */
    void drop(String remote) {
        Link link = links.remove(remote);
        if (link == null) return;
        link.dropped = true;
        if (screen != null) screen.detach(remote);
        if (link.peer != null) {
            link.peer.close();
            link.peer.dispose();
        }
    }

    void clearLinks() {
        for (String remote : new ArrayList<>(links.keySet())) drop(remote);
    }

    /**
     * The call is finished locally at once, whether or not the server is reached. Delivery is
     * retried later by poll() or rejoinFromHistory().
     */
    void leave(boolean end) {
        if (!active) return;
        try {
            JSONObject body = new JSONObject().put("id", UUID.randomUUID().toString()).put("call", id).put("op", end ? "end" : "leave");
            // Kept until the server confirms, so a later poll can resend it
            context.getSharedPreferences("group-calls", 0).edit().putString("leave", body.toString()).commit();
            finish("Звонок завершён");
            io.execute(() -> {
                try {
                    StageSession.api(context, "/api/calls/rooms/change", body);
                    context.getSharedPreferences("group-calls", 0).edit().remove("leave").apply();
                } catch (Exception ignored) {}
            });
        } catch (Exception error) {
            finish("Звонок завершён");
        }
    }

    /**
     * Ends the call locally and frees all media. The generation bump comes first, so every
     * callback still in flight is discarded.
     */
    void finish(String reason) {
        ScreenShareService.endCall(true);
        connectedAt = 0;
        generation++;
        cameraSwitching = false;
        active = false;
        joined = false;
        // Records "id:epoch", using the room's self epoch or, if that is missing, the own epoch.
        // consume() then ignores this invitation if it is listed again.
        ignored.add(id + ":" + (room.optJSONObject("self") == null ? epoch : room.optJSONObject("self").optInt("epoch")));
        if (screen != null) {
            screen.detachAll();
            screen.finish();
        }
        // Links are closed before the tracks, sources and factory they use are disposed. Fields
        // are nulled so the next join rebuilds media from scratch.
        clearLinks();
        stopCamera();
        if (camera != null) camera.dispose();
        if (audio != null) audio.dispose();
        if (videoSource != null) videoSource.dispose();
        if (audioSource != null) audioSource.dispose();
        if (factory != null) factory.dispose();
        if (adm != null) adm.release();
        if (egl != null) egl.release();
        audio = null;
        camera = null;
        audioSource = null;
        videoSource = null;
        factory = null;
        adm = null;
        egl = null;
        if (Build.VERSION.SDK_INT >= 31) sound.clearCommunicationDevice();
        sound.setMode(AudioManager.MODE_NORMAL);
        context.stopService(new Intent(context, CallService.class));
        context.getSystemService(NotificationManager.class).cancel("group-call", 24);
        // id is cleared only after the ignored key above has read it.
        id = "";
        status = reason;
        render();
    }

    void render() {
        if (screen != null) screen.render();
    }

    /**
     * One peer connection to one remote device, tied to that device's epoch.
     */
    final class Link {
        final String remote;
        final int remoteEpoch;
        PeerConnection peer;
        boolean ready, connected, remoteScreen;
        volatile boolean dropped;
        VideoTrack remoteVideo;
        /**
         * ICE candidates that arrive before the remote description is set, capped at 64.
         */
        final ArrayList<IceCandidate> queued = new ArrayList<>();
        Link(String remote, int remoteEpoch) {
            this.remote = remote;
            this.remoteEpoch = remoteEpoch;
        }
        /**
         * False once the link was replaced or dropped, or the call is no longer joined. Every
         * callback checks it before touching state.
         */
        boolean valid() {
            return joined && links.get(remote) == this;
        }
        /**
         * Builds ICE servers from the fetched config; a missing username or credential becomes an
         * empty string. It uses unified plan with max bundle and required RTCP mux, and forces
         * relay-only candidates when testRelay is set.
         */
        void open() throws Exception {
            ArrayList<PeerConnection.IceServer> servers = new ArrayList<>();
            JSONArray items = config.getJSONArray("iceServers");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                ArrayList<String> urls = new ArrayList<>();
                JSONArray urlItems = item.getJSONArray("urls");
                for (int j = 0; j < urlItems.length(); j++) urls.add(urlItems.getString(j));
                servers.add(PeerConnection.IceServer.builder(urls).setUsername(item.optString("username")).setPassword(item.optString("credential")).createIceServer());
            }
            PeerConnection.RTCConfiguration rtc = new PeerConnection.RTCConfiguration(servers);
            rtc.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            rtc.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
            rtc.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
            if (testRelay) rtc.iceTransportsType = PeerConnection.IceTransportsType.RELAY;
            peer = factory.createPeerConnection(rtc, new PeerConnection.Observer() {
                // WebRTC calls this off the main thread, so the candidate is posted to main before
                // it is sent.
                @Override public void onIceCandidate(IceCandidate candidate) {
                    main.post(() -> {
                        if (valid()) {
                            try {
                                send(Link.this, new JSONObject().put("kind", "ice").put("sdp", candidate.sdp).put("mid", candidate.sdpMid).put("line", candidate.sdpMLineIndex));
                            } catch (Exception ignored) {}
                        }
                    });
                }
                @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                    main.post(() -> {
                        if (!valid()) return;
                        connected = state == PeerConnection.IceConnectionState.CONNECTED || state == PeerConnection.IceConnectionState.COMPLETED;
                        updateStatus();
                        // FAILED and DISCONNECTED get a 4000 ms grace period. recover() runs only
                        // if the link is still not connected then.
                        if (state == PeerConnection.IceConnectionState.FAILED || state == PeerConnection.IceConnectionState.DISCONNECTED) main.postDelayed(() -> {
                            if (valid() && !connected) recover();
                        }, 4000);
                    });
                }
                @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
                @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
                @Override public void onIceConnectionReceivingChange(boolean receiving) {}
                @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
                @Override public void onAddStream(MediaStream stream) {}
                @Override public void onRemoveStream(MediaStream stream) {}
                @Override public void onDataChannel(DataChannel channel) {}
                @Override public void onRenegotiationNeeded() {}
                // Only remote video tracks are kept, for the screen to render.
                @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
                    if (receiver.track() instanceof VideoTrack) {
                        main.post(() -> {
                            if (valid()) {
                                remoteVideo = (VideoTrack) receiver.track();
                                render();
                            }
                        });
                    }
                }
            });
            if (peer == null) throw new Exception();
            // Both tracks are added even with the camera off, so video can later start by enabling
            // the track alone.
            peer.addTrack(audio, Collections.singletonList("iri"));
            peer.addTrack(camera, Collections.singletonList("iri"));
            CallVideoQuality.configure(peer, true);
        }
        MediaConstraints constraints() {
            MediaConstraints value = new MediaConstraints();
            value.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            value.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
            return value;
        }
        void offer() {
            peer.createOffer(observer(description -> local(description), null), constraints());
        }
        /**
         * Sets the local description and, once that succeeds, sends it as offer or answer along
         * with the current screen-share flag.
         */
        void local(SessionDescription description) {
            peer.setLocalDescription(observer(null, () -> {
                try {
                    GroupCalls.this.send(Link.this, new JSONObject().put("kind", description.type == SessionDescription.Type.OFFER ? "offer" : "answer").put("sdp", description.description).put("screen", ScreenShareService.active()));
                } catch (Exception ignored) {}
            }), description);
        }
        /**
         * Applies one opened signal: a screen flag, an ICE candidate, or a session description.
         * Unknown kinds are ignored.
         */
        void signal(JSONObject signal) {
            String kind = signal.optString("kind");
            if (kind.equals("screen")) {
                remoteScreen = signal.optBoolean("enabled");
                render();
                return;
            }
            if (kind.equals("ice")) {
                // Candidates of 4096 characters or more are discarded, and once the queue holds 64
                // the rest are dropped.
                if (signal.optString("sdp").length() >= 4096) return;
                IceCandidate candidate = new IceCandidate(signal.optString("mid"), signal.optInt("line"), signal.optString("sdp"));
                // Candidates wait until the remote description is set
                if (ready) peer.addIceCandidate(candidate);
                else if (queued.size() < 64) queued.add(candidate);
                return;
            }
            if (!kind.equals("offer") && !kind.equals("answer")) return;
            // Only accept the description kind that matches this side's role
            if (kind.equals("offer") && self.compareTo(remote) < 0) return;
            if (kind.equals("answer") && self.compareTo(remote) > 0) return;
            remoteScreen = signal.optBoolean("screen");
            render();
            SessionDescription.Type type = kind.equals("offer") ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER;
            // Once the remote description is set, the queue is flushed, and an offer is answered
            // through local().
            peer.setRemoteDescription(observer(null, () -> {
                ready = true;
                for (IceCandidate candidate : queued) peer.addIceCandidate(candidate);
                queued.clear();
                if (type == SessionDescription.Type.OFFER) peer.createAnswer(observer(this::local, null), constraints());
            }), new SessionDescription(type, signal.optString("sdp")));
        }
        /**
         * Wraps SDP callbacks so they run on main and only for a still-valid link. A create or set
         * failure triggers recover().
         */
        SdpObserver observer(Consumer<SessionDescription> created, Runnable done) {
            return new SdpObserver() {
                @Override public void onCreateSuccess(SessionDescription description) {
                    main.post(() -> {
                        if (valid() && created != null) created.accept(description);
                    });
                }
                @Override public void onSetSuccess() {
                    main.post(() -> {
                        if (valid() && done != null) done.run();
                    });
                }
                @Override public void onCreateFailure(String error) {
                    failed();
                }
                @Override public void onSetFailure(String error) {
                    failed();
                }
                void failed() {
                    main.post(() -> {
                        if (valid()) recover();
                    });
                }
            };
        }
    }

    /**
     * Shows the incoming-call notice and restarts polling, so the invitation's state keeps being
     * followed.
     */
    static void notifyIncoming(Context context, String id) {
        IncomingCallNotifications.show(context, id, false, true);
        GroupCalls.get(context).foreground();
    }
}
