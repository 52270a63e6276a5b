/*
 * Builds a group-call screen in code (a header, a participant video grid and rows of control
 * buttons) over the shared GroupCalls state. render() rebuilds the buttons from that state and
 * calls tiles(), which rebuilds the grid only when a key made from the active members, their
 * states, the focused id and the screen-share flag changes, then rebinds each participant's video
 * track to its renderer. Two Runnables on the main-thread Handler run only while the activity is
 * started: tick refreshes the elapsed time each second, and speakerTick polls WebRTC stats every
 * 400 ms to highlight speakers. The maps keyed by participant id are filled together by makeCell
 * and emptied together by detach. Permission, camera and screen-capture flows return through
 * request codes that onRequestPermissionsResult and onActivityResult route back into the same
 * methods.
 */
package am.iri.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.RTCStats;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public final class GroupCallActivity extends Activity {
    GroupCalls calls;
    CallChrome chrome;
    TextView title, status;
    LinearLayout buttons, grid;
    /**
     * One renderer per participant id, paired with the track currently feeding it, so tiles()
     * swaps sinks only when the track object for an id actually changes.
     */
    final Map<String, SurfaceViewRenderer> surfaces = new HashMap<>();
    final Map<String, VideoTrack> tracks = new HashMap<>();
    /**
     * layoutKey is the signature of the last grid built, and an empty value forces a rebuild;
     * pinned is the id chosen by long-press, with empty meaning no pin.
     */
    String layoutKey = "", pinned = "";
    /**
     * Set on the first start so that a second pass through permissions(false), after a grant,
     * cannot start the call twice.
     */
    boolean started;

    /**
     * Frame cell and avatar tile per id, filled in makeCell and cleared in detach; paintSpeakers
     * walks cells.
     */
    final Map<String, View> cells = new HashMap<>(), audioTiles = new HashMap<>();
    /**
     * Deadline on the elapsedRealtime clock until which an id counts as speaking; entries are
     * overwritten, never removed, and simply expire.
     */
    final Map<String, Long> speakingUntil = new HashMap<>();
    /**
     * Last highlight state drawn per id, so a cell's background is replaced only when the state
     * flips.
     */
    final Map<String, Boolean> speakerPainted = new HashMap<>();
    /**
     * Remote ids with a stats request in flight; add() returns false for an id already waiting, so
     * slow replies do not pile up requests.
     */
    final Set<String> statsPending = new HashSet<>();

    final Runnable speakerTick = new Runnable() {
        @Override
        public void run() {
            // Stops without reposting while hidden; onStart posts the Runnable again.
            if (!visibleScreen) return;
            if (calls.joined) {
                // Iterates over a snapshot of the links rather than the live map.
                for (GroupCalls.Link link : new ArrayList<>(calls.links.values())) {
                    if (!link.connected || link.peer == null || !statsPending.add(link.remote)) continue;
                    // The generation is captured so that a reply arriving after the call changed
                    // can be recognised and dropped.
                    int g = calls.generation;
                    // The stats reply is moved onto the UI thread, where all of these maps are
                    // read and written.
                    link.peer.getStats(report -> runOnUiThread(() -> {
                        // Cleared before the staleness checks, so a discarded reply still frees
                        // the slot for the next poll.
                        statsPending.remove(link.remote);
                        // Drops the reply if the screen is hidden, the generation moved on, or a
                        // different link object now holds this remote id.
                        if (!visibleScreen || g != calls.generation || calls.links.get(link.remote) != link) return;
                        for (RTCStats sample : report.getStatsMap().values()) {
                            Map<String, Object> m = sample.getMembers();
                            Object level = m.get("audioLevel");
                            // Reads the media type from "kind" when a sample has that key,
                            // otherwise from "mediaType".
                            String kind = m.containsKey("kind") ? "kind" : "mediaType";
                            // Only audio samples with a numeric level above 0.035 count; a level
                            // of exactly 0.035 or a missing level is ignored.
                            if (!"audio".equals(m.get(kind)) || !(level instanceof Number) || ((Number) level).doubleValue() <= 0.035) continue;
                            // A received stream marks the remote side for 800 ms: a sample at
                            // 10000 lights the tile until 10800, and with 400 ms polling a steady
                            // speaker stays lit without gaps.
                            if (sample.getType().equals("inbound-rtp")) speakingUntil.put(link.remote, SystemClock.elapsedRealtime() + 800);
                            // A local media source marks this user as speaking, but only while
                            // unmuted; any link's report can contribute it.
                            if (sample.getType().equals("media-source") && !calls.muted) speakingUntil.put(calls.self, SystemClock.elapsedRealtime() + 800);
                        }
                        paintSpeakers();
                    }));
                }
            }
            // Painted on every tick, even when not joined, so expired highlights are cleared.
            paintSpeakers();
            // Reposts itself, giving a 400 ms period until onStop removes it.
            clock.postDelayed(this, 400);
        }
    };
    /**
     * visibleScreen is true between onStart and onStop; awaitingScreenConsent is true while the
     * capture consent screen is open, so that onUserLeaveHint does not minimize the call.
     */
    boolean visibleScreen, awaitingScreenConsent;
    /**
     * Call generation and id captured when capture consent is requested, compared again when the
     * result returns.
     */
    int shareGeneration;
    String shareCall = "";
    /**
     * Acts as a toggle: a running share is stopped, otherwise consent is requested, but only once
     * the call is joined.
     */
    void shareScreen() {
        if (ScreenShareService.active()) { ScreenShareService.stop(this); return; }
        if (!calls.joined) { Toast.makeText(this, "Дождитесь подключения звонка", 0).show(); return; }
        awaitingScreenConsent = true;
        shareGeneration = calls.generation; shareCall = calls.id;
        // The request code is matched in onActivityResult to pick up the consent result.
        startActivityForResult(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), 884);
    }
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The consent flag is cleared for any result, including refusal.
        if (request == 884) awaitingScreenConsent = false;
        // Sharing starts only if consent was granted and the same call is still active; if the
        // call ended and another began meanwhile, the generation or id differs and the grant is
        // dropped.
        if (request == 884 && result == RESULT_OK && data != null && calls.active && shareGeneration == calls.generation && shareCall.equals(calls.id)) {
            // The consent Intent travels as an extra to the foreground service, together with the
            // call identity it was granted for.
            startForegroundService(new Intent(this, ScreenShareService.class).putExtra("group", true)
                .putExtra("generation", shareGeneration).putExtra("call", shareCall).putExtra("permission", data));
        }
    }

    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A zero connectedAt means not yet connected, and the status text set by render() is
            // left alone.
            if (calls.connectedAt > 0) {
                // Example: 125000 ms elapsed gives 125 s and shows "02:05"; minutes are not
                // wrapped, so 3700 s shows "61:40".
                long seconds = (System.currentTimeMillis() - calls.connectedAt) / 1000;
                status.setText(calls.status + " · " + String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60));
            }
            clock.postDelayed(this, 1000);
        }
    };
    /**
     * Both Runnables and all delayed posts run on the main looper.
     */
    final Handler clock = new Handler(Looper.getMainLooper());
    /**
     * Converts dp to pixels with rounding; for example 12 dp at density 2.75 becomes 33 px.
     */
    int dp(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Keep the incoming-call UI visible above the lock screen and keep the screen awake.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // This activity registers itself as the call's screen; onDestroy clears the field only if
        // it still points here.
        calls = GroupCalls.get(this);
        calls.screen = this;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(16), dp(12), dp(16));
        root.setBackgroundColor(0xFF101B22);
        // On each insets pass the padding becomes 12 dp plus the cutout inset on every side,
        // replacing the initial 16 dp top and bottom.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            Rect cut = SafeInsets.read(insets, false);
            v.setPadding(dp(12) + cut.left, dp(12) + cut.top, dp(12) + cut.right, dp(12) + cut.bottom);
            return insets;
        });
        setContentView(root);
        title = text("Групповой звонок", 24);
        status = text("", 14);
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView info = text("ⓘ", 26);
        info.setContentDescription("Информация о звонке");
        info.setOnClickListener(v -> participants());
        header.addView(info, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(header);
        root.addView(status);
        grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 gives the grid all the space the header, status and buttons
        // leave over.
        root.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        root.addView(buttons);
        // CallChrome receives the header views, grid and button area, plus callbacks for the
        // participant list and camera flip.
        chrome = new CallChrome(this, grid, title, status, buttons, this::participants, calls::flip);
        chrome.addScreenShare(this::shareScreen);
        // The current state is rendered before any start or rejoin, so the screen shows something
        // straight away.
        calls.foreground();
        render();
        // A rejoin extra takes precedence over a group id; with neither, the activity only shows
        // the existing call, for example an incoming one.
        if (getIntent().hasExtra("rejoinRoom")) calls.rejoinFromHistory(getIntent().getStringExtra("rejoinRoom"));
        else if (getIntent().hasExtra("groupId")) permissions(false);
    }

    TextView text(String value, int size) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(size);
        t.setGravity(Gravity.CENTER);
        t.setPadding(4, 6, 4, 6);
        return t;
    }

    void button(LinearLayout row, String label, Runnable action) {
        // The icon kind and colouring are derived from the label text alone: "Отклонить" is both
        // danger and incoming, which gives "close".
        boolean danger = label.equals("Выйти") || label.equals("Отклонить");
        boolean incoming = label.equals("Ответить") || label.equals("Отклонить");
        String kind = incoming ? (danger ? "close" : "check")
            : (danger ? "hangup" : label.equals("Звук") ? "speaker"
            : label.contains("микрофон") || label.equals("Микрофон") ? "mic" : "video");
        // Highlighted when video is on, the microphone is muted, or audio is routed to the
        // speaker.
        boolean active = kind.equals("video") ? calls.video
            : kind.equals("mic") ? calls.muted
            : kind.equals("speaker") && CallAudio.isSpeaker(calls.sound);
        View button = CallControls266.button(row, label, kind, active, incoming, danger, action);
        // Long-pressing the speaker button opens the output-device picker.
        if (kind.equals("speaker")) button.setOnLongClickListener(v -> { routes(); return true; });
    }
    LinearLayout row() {
        LinearLayout r = new LinearLayout(this);
        buttons.addView(r);
        return r;
    }

    /**
     * Request code 1 is used for answering an incoming call and 2 for starting an outgoing one;
     * the grant result routes back here with the same flag.
     */
    void permissions(boolean incoming) {
        ArrayList<String> missing = new ArrayList<>();
        if (checkSelfPermission("android.permission.RECORD_AUDIO") != 0) missing.add("android.permission.RECORD_AUDIO");
        // An incoming call takes its video choice from the call state, an outgoing one from the
        // launching Intent.
        boolean video = incoming ? calls.video : getIntent().getBooleanExtra("video", false);
        if (video && checkSelfPermission("android.permission.CAMERA") != 0) missing.add("android.permission.CAMERA");
        // Returns after asking; onRequestPermissionsResult calls this method again once everything
        // is granted.
        if (!missing.isEmpty()) { requestPermissions(missing.toArray(new String[0]), incoming ? 1 : 2); return; }
        if (incoming) calls.join();
        else if (!started) {
            started = true;
            // A missing previousRoom extra becomes an empty string; any exception from parsing the
            // members JSON or from start() only shows the failure text, and started stays true.
            try { calls.start(getIntent().getStringExtra("groupId"), getIntent().getStringExtra("name"), video, new JSONArray(getIntent().getStringExtra("members")), getIntent().getStringExtra("previousRoom") == null ? "" : getIntent().getStringExtra("previousRoom")); }
            catch (Exception e) { status.setText("Не удалось начать звонок"); }
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] names, int[] grants) {
        super.onRequestPermissionsResult(request, names, grants);
        // A single denial stops the flow with a message and no retry.
        for (int grant : grants) if (grant != 0) { status.setText("Разрешите микрофон и камеру в настройках"); return; }
        // Code 3 resumes the camera toggle, 4 the route picker, and 1 or 2 the call permissions.
        if (request == 3) calls.toggleVideo();
        else if (request == 4) routes();
        else permissions(request == 1);
    }

    void render() {
        // Does nothing until onCreate has built the views.
        if (title == null) return;
        // Volume keys control call volume once joined or during a change, and ring volume
        // otherwise.
        setVolumeControlStream(calls.joined || calls.changing ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING);
        title.setText(calls.name);
        status.setText(calls.status);
        buttons.removeAllViews();
        chrome.allowHide = calls.joined;
        chrome.setIncoming(!calls.joined);
        // With no active call the buttons stay cleared and the grid is left as it was.
        if (!calls.active) { return; }
        // Before joining, only the decline and answer buttons are shown and no tiles are built.
        if (!calls.joined) {
            LinearLayout r = row();
            button(r, "Отклонить", () -> calls.leave(false));
            button(r, "Ответить", () -> permissions(true));
            return;
        }
        LinearLayout r = row();
        button(r, calls.video ? "Камера выкл." : "Видео", () -> {
            // Camera permission is requested on demand with code 3, which resumes the toggle after
            // the grant.
            if (checkSelfPermission("android.permission.CAMERA") != 0) { requestPermissions(new String[]{"android.permission.CAMERA"}, 3); return; }
            calls.toggleVideo();
        });
        button(r, "Звук", () -> calls.route(!CallAudio.isSpeaker(calls.sound)));
        button(r, calls.muted ? "Включить микрофон" : "Микрофон", calls::mute);
        button(r, "Выйти", () -> calls.leave(false));
        tiles();
    }

    void tiles() {
        // Renderers need the shared EGL context, so no tiles are built until it exists.
        if (calls.egl == null) return;
        JSONArray arr = calls.room.optJSONArray("members");
        java.util.ArrayList<org.json.JSONObject> active = new java.util.ArrayList<>();
        StringBuilder key = new StringBuilder();
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            org.json.JSONObject member = arr.optJSONObject(i);
            // Only joined, invited and reconnecting members get tiles; other states are skipped.
            if (member != null && java.util.Arrays.asList("joined", "invited", "reconnecting").contains(member.optString("state"))) {
                // Builds the layout signature, for example "a1joinedb2invited", to which the focus
                // id and share flag are appended below.
                active.add(member); key.append(member.optString("id")).append(member.optString("state"));
            }
        }
        // A pin on a member who is no longer active is dropped.
        if (active.stream().noneMatch(member -> member.optString("id").equals(pinned))) pinned = "";
        String screen = "";
        // The first link flagged as sharing its screen wins; iteration order of the map decides if
        // there are several.
        for (GroupCalls.Link link : calls.links.values()) if (link.remoteScreen) { screen = link.remote; break; }
        // A remote screen share takes the main slot without changing the user's own pin.
        String focus = screen.isEmpty() ? pinned : screen;
        key.append(focus).append(ScreenShareService.active());
        // The grid is rebuilt only when the signature changes; otherwise existing cells and
        // renderers are reused and only the track bindings below are refreshed.
        if (!key.toString().equals(layoutKey)) {
            // Existing renderers are released before the new cells create fresh ones.
            detachAll(); layoutKey = key.toString(); grid.removeAllViews();
            grid.setPadding(0, 0, 0, 0);
            // While this device shares its screen, a text note replaces all tiles, so surfaces is
            // empty and the binding loop does nothing.
            if (ScreenShareService.active()) {
                TextView note = text("Вы показываете экран", 20);
                note.setGravity(Gravity.CENTER);
                grid.addView(note, new LinearLayout.LayoutParams(-1, -1));
            } else if (!focus.isEmpty()) {
                for (org.json.JSONObject member : active) if (member.optString("id").equals(focus))
                    grid.addView(makeCell(member), new LinearLayout.LayoutParams(-1, 0, 1));
                if (screen.isEmpty()) {
                    HorizontalScrollView strip = new HorizontalScrollView(this);
                    LinearLayout row = new LinearLayout(this); strip.addView(row);
                    for (org.json.JSONObject member : active) if (!member.optString("id").equals(focus)) {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(96), dp(112));
                        lp.setMargins(dp(3), dp(3), dp(3), dp(3)); row.addView(makeCell(member), lp);
                    }
                    grid.addView(strip, new LinearLayout.LayoutParams(-1, dp(118)));
                }
            } else for (int i = 0; i < active.size(); i += 2) {
                LinearLayout row = new LinearLayout(this); grid.addView(row, new LinearLayout.LayoutParams(-1, 0, 1));
                for (int j = i; j < Math.min(i + 2, active.size()); j++) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
                    lp.setMargins(dp(3), dp(3), dp(3), dp(3)); row.addView(makeCell(active.get(j)), lp);
                }
            }
        }
        // Runs on every call, rebuild or not, so track changes reach existing renderers.
        for (String id : surfaces.keySet()) {
            GroupCalls.Link link = calls.links.get(id);
            // Screen shares are fitted whole; camera video fills and crops.
            surfaces.get(id).setScalingType(link != null && link.remoteScreen ? RendererCommon.ScalingType.SCALE_ASPECT_FIT : RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            // Own tile shows the camera unless this device is sharing its screen; a remote id with
            // no link gets no track.
            VideoTrack track = id.equals(calls.self) ? (ScreenShareService.active() ? null : calls.camera) : link == null ? null : link.remoteVideo;
            VideoTrack old = tracks.get(id);
            // Compared by reference: the old track loses this sink before the new one gains it.
            if (track != old) {
                if (old != null) old.removeSink(surfaces.get(id));
                if (track != null) track.addSink(surfaces.get(id));
                tracks.put(id, track);
            }
            // An absent or disabled track hides the video and reveals the avatar tile underneath.
            boolean enabled = track != null && track.enabled();
            surfaces.get(id).setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
            View audioTile = audioTiles.get(id); if (audioTile != null) audioTile.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
            // Only the own tile is mirrored, and only with the front camera.
            surfaces.get(id).setMirror(id.equals(calls.self) && calls.front);
        }
        paintSpeakers();
    }

    /**
     * Creates one participant cell with the renderer stacked over the avatar tile, registering it
     * in cells, audioTiles and surfaces; tiles() then binds the track.
     */
    View makeCell(org.json.JSONObject member) {
        String id = member.optString("id"), name = member.optString("name", "Участник");
        FrameLayout cell = new FrameLayout(this);
        cell.setPadding(dp(3), dp(3), dp(3), dp(3));
        cells.put(id, cell);
        LinearLayout avatarTile = new LinearLayout(this); avatarTile.setOrientation(LinearLayout.VERTICAL);
        avatarTile.setGravity(Gravity.CENTER);
        avatarTile.addView(ParticipantPhoto.create(this, id, name, 48), new LinearLayout.LayoutParams(dp(48), dp(48)));
        avatarTile.addView(text(name, 13));
        if (member.optString("state").equals("invited"))
            avatarTile.addView(text("Приглашён", 12));
        cell.addView(avatarTile, new FrameLayout.LayoutParams(-1, -1));
        audioTiles.put(id, avatarTile);
        SurfaceViewRenderer renderer = new SurfaceViewRenderer(this);
        // Every renderer is initialised on the call's shared EGL context.
        renderer.init(calls.egl.getEglBaseContext(), null);
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        cell.addView(renderer, new FrameLayout.LayoutParams(-1, -1));
        surfaces.put(id, renderer);
        cell.setContentDescription(name);
        renderer.setOnClickListener(v -> chrome.toggle()); cell.setOnClickListener(v -> chrome.toggle());
        // Long-press offers pin or unpin; changing pinned alters the layout key, so tiles()
        // rebuilds the grid.
        View.OnLongClickListener pin = v -> {
            new AlertDialog.Builder(this).setTitle(name)
                .setItems(new String[]{pinned.equals(id) ? "Показать всех" : "Сделать основным"}, (d, w) -> {
                    pinned = pinned.equals(id) ? "" : id;
                    tiles();
                }).show();
            return true;
        };
        renderer.setOnLongClickListener(pin); cell.setOnLongClickListener(pin);
        return cell;
    }

    void paintSpeakers() {
        long now = SystemClock.elapsedRealtime();
        for (String id : cells.keySet()) {
            // Every speaking state has an expiry; no tile can remain highlighted forever.
            boolean speaking = speakingUntil.getOrDefault(id, 0L) > now;
            // Skips ids whose drawn state already matches, avoiding a new drawable every 400 ms.
            if (speakerPainted.containsKey(id) && speakerPainted.get(id) == speaking) continue;
            speakerPainted.put(id, speaking);
            GradientDrawable border = new GradientDrawable();
            border.setColor(0xFF20333D); border.setCornerRadius(dp(12));
            // A transparent stroke keeps the border width constant, so cells do not shift when
            // highlighting toggles.
            border.setStroke(dp(3), speaking ? 0xFF32C978 : 0x00000000);
            cells.get(id).setBackground(border);
        }
    }

    /** Opens the account page of a participant other than oneself. */
    void participantInfo(String id) {
        // Own id has no account page to open.
        if (id.equals(calls.self)) return;
        startActivity(new Intent(this, AccountActivity.class).putExtra("peerId", id));
    }

    /** Shows the participant list with invite and, for managers, end-for-all actions. */
    void participants() {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), dp(8));
        JSONArray arr = calls.room.optJSONArray("members");
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            // Lists only joined, invited and reconnecting members, the same filter tiles() uses.
            org.json.JSONObject member = arr.optJSONObject(i); if (member == null ||
                !java.util.Arrays.asList("joined", "invited", "reconnecting").contains(member.optString("state"))) continue;
            String id = member.optString("id"), name = member.optString("name", "Участник");
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(8), 0, dp(8));
            row.addView(ParticipantPhoto.create(this, id, name, 40), new LinearLayout.LayoutParams(dp(40), dp(40)));
            LinearLayout texts = new LinearLayout(this); texts.setOrientation(LinearLayout.VERTICAL); texts.setPadding(dp(12), 0, dp(8), 0);
            TextView label = new TextView(this); label.setText(name + (id.equals(calls.self) ? " · Вы" : "")); label.setTextSize(16); texts.addView(label);
            String state = member.optString("state"); TextView connection = new TextView(this);
            connection.setText(state.equals("invited") ? "Приглашён" : state.equals("reconnecting") ? "Восстанавливаем связь" : "В звонке");
            connection.setTextSize(12); texts.addView(connection);
            row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
            // No actions button on one's own row.
            if (!id.equals(calls.self)) {
                Button info = new Button(this); info.setText("ⓘ"); info.setContentDescription("Информация об участнике");
                info.setOnClickListener(v -> participantActions(member));
                row.addView(info, new LinearLayout.LayoutParams(dp(48), dp(48)));
            }
            box.addView(row);
        }
        Button add = new Button(this); add.setText("Добавить участника"); add.setAllCaps(false);
        add.setOnClickListener(v -> invite()); box.addView(add);
        // The end-for-all button appears only when the room JSON grants management.
        if (calls.room.optBoolean("canManage")) {
            Button end = new Button(this); end.setText("Завершить для всех"); end.setAllCaps(false); end.setTextColor(0xFFD84343);
            end.setOnClickListener(v -> new AlertDialog.Builder(this).setMessage("Завершить звонок для всех?")
                .setNegativeButton("Отмена", null).setPositiveButton("Завершить", (d, w) -> calls.leave(true)).show());
            box.addView(end);
        }
        ScrollView scroll = new ScrollView(this); scroll.addView(box);
        new AlertDialog.Builder(this).setTitle("Участники · до 4 человек").setView(scroll).setPositiveButton("Готово", null).show();
    }
    void participantActions(org.json.JSONObject member) {
        String id = member.optString("id");
        // Labels and actions are parallel lists: the dialog's selected index runs the action at
        // the same position.
        ArrayList<String> labels = new ArrayList<>(); ArrayList<Runnable> actions = new ArrayList<>();
        labels.add("Информация об участнике"); actions.add(() -> participantInfo(id));
        GroupCalls.Link link = calls.links.get(id);
        if (link != null && link.peer != null) {
            labels.add("Не слышать у себя / вернуть звук");
            actions.add(() -> {
                // Flips every received audio track on this peer locally, muting or restoring this
                // participant for this device only.
                for (org.webrtc.RtpReceiver receiver : link.peer.getReceivers())
                    if (receiver.track() instanceof org.webrtc.AudioTrack) {
                        org.webrtc.AudioTrack track = (org.webrtc.AudioTrack) receiver.track();
                        track.setEnabled(!track.enabled());
                    }
            });
        }
        // Removal is offered only to managers, and never for the host.
        if (calls.room.optBoolean("canManage") && !id.equals(calls.room.optString("host"))) {
            labels.add("Удалить из звонка");
            actions.add(() -> new AlertDialog.Builder(this).setMessage("Удалить участника из звонка?")
                .setNegativeButton("Отмена", null).setPositiveButton("Удалить", (d, w) -> calls.change("remove", id, false)).show());
        }
        new AlertDialog.Builder(this).setTitle(member.optString("name", "Участник"))
            .setItems(labels.toArray(new String[0]), (d, which) -> actions.get(which).run()).show();
    }
    void invite() {
        // Counts active members, the same three states as elsewhere, to enforce a cap of four.
        HashSet<String> members = new HashSet<>(); JSONArray arr = calls.room.optJSONArray("members");
        if (arr != null) for (int i = 0; i < arr.length(); i++) { org.json.JSONObject m = arr.optJSONObject(i);
            if (m != null && java.util.Arrays.asList("joined","invited","reconnecting").contains(m.optString("state"))) members.add(m.optString("id")); }
        // Example: two joined and two invited already make four, so no picker opens.
        if (members.size() >= 4) { Toast.makeText(this, "В звонке уже четыре участника", Toast.LENGTH_LONG).show(); return; }
        // Call id and generation are captured so a late reply from the server cannot overwrite a
        // newer call's room.
        String call = calls.id; int g = calls.generation;
        MemberPicker.show(this, members, false, id -> {
            // Sends an invite change with a random request id and takes the updated room from the
            // response.
            JSONObject room = StageSession.api(this, "/api/calls/rooms/change",
                new JSONObject().put("id", java.util.UUID.randomUUID().toString()).put("call", call).put("op", "invite").put("target", id)).getJSONObject("room");
            // The new room is applied on the UI thread, and only if the same call is still
            // current.
            runOnUiThread(() -> { if (g == calls.generation && call.equals(calls.id)) { calls.room = room; calls.reconcile(); calls.render(); } });
        });
    }

    void routes() {
        // Communication-device routing needs API 31, so older devices get no picker.
        if (Build.VERSION.SDK_INT < 31) return;
        // The Bluetooth permission is requested with code 4, which reopens this picker after a
        // grant.
        if (checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != 0) { requestPermissions(new String[]{"android.permission.BLUETOOTH_CONNECT"}, 4); return; }
        List<AudioDeviceInfo> devices = calls.sound.getAvailableCommunicationDevices();
        String[] labels = new String[devices.size()];
        // Built-in speaker and earpiece get fixed names; every other device shows its product
        // name.
        for (int i = 0; i < devices.size(); i++) labels[i] = devices.get(i).getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ? "Громкая связь" : devices.get(i).getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE ? "Телефон" : devices.get(i).getProductName().toString();
        // A refused switch shows a toast; render() then refreshes the speaker button highlight
        // either way.
        new AlertDialog.Builder(this).setTitle("Звук").setItems(labels, (d, which) -> { if (!calls.sound.setCommunicationDevice(devices.get(which))) Toast.makeText(this, "Не удалось переключить звук", 0).show(); render(); }).show();
    }

    /**
     * Both tickers start when the screen becomes visible and are removed in onStop, so no stats
     * are polled in the background.
     */
    @Override protected void onStart() { super.onStart(); visibleScreen = true; clock.post(tick); clock.post(speakerTick); }
    @Override protected void onStop() { visibleScreen = false; clock.removeCallbacks(tick); clock.removeCallbacks(speakerTick); super.onStop(); }
    @Override public void onPictureInPictureModeChanged(boolean entered, android.content.res.Configuration configuration) { super.onPictureInPictureModeChanged(entered, configuration); chrome.visibility(); }
    /**
     * Leaving the app minimizes the call unless it is not joined, the capture consent screen is
     * pending, or sharing is running.
     */
    @Override protected void onUserLeaveHint() { super.onUserLeaveHint(); if (calls.joined && !awaitingScreenConsent && !ScreenShareService.active()) chrome.minimize(); }
    /**
     * Removes every map entry for one id and releases its renderer, keeping the per-id maps in
     * sync.
     */
    void detach(String id) {
        speakerPainted.remove(id); cells.remove(id); audioTiles.remove(id);
        VideoTrack track = tracks.remove(id); SurfaceViewRenderer renderer = surfaces.remove(id);
        if (renderer != null) {
            // Detach the sink before releasing the renderer.
            if (track != null) track.removeSink(renderer); renderer.release();
        }
        // Clearing the key forces the next tiles() call to rebuild the grid.
        layoutKey = "";
    }
    void detachAll() {
        // Iterates over a copy of the keys because detach removes entries from surfaces.
        for (String id : new java.util.ArrayList<>(surfaces.keySet())) detach(id); layoutKey = "";
    }
    @Override protected void onDestroy() {
        detachAll();
        // Clears the registration only if a newer instance has not already replaced it.
        if (calls.screen == this) calls.screen = null;
        super.onDestroy();
    }
}
