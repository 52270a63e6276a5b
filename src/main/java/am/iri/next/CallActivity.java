/*
 * Runs the screen of a one-to-one call. It builds its views in code and reads everything it shows
 * from the shared PersonalCalls object. It registers itself as calls.screen and clears that in
 * onDestroy only if it still owns it. Every call to render rebuilds the buttons and status and
 * rebinds video tracks to the two renderers. Permissions, screen-share consent and audio routing
 * go through the system and come back through request codes handled in onRequestPermissionsResult
 * and onActivityResult. A main-thread handler refreshes the elapsed time every second between
 * onStart and onStop.
 */
package am.iri.next;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public final class CallActivity extends Activity {
    PersonalCalls calls;
    SurfaceViewRenderer near;
    SurfaceViewRenderer far;
    TextView title;
    TextView status;
    FrameLayout videos;
    FrameLayout avatar;
    LinearLayout buttons;
    /**
     * Remote id plus name of the avatar now drawn; empty until the first one, so render rebuilds
     * the photo only when this pair changes.
     */
    String avatarKey = "";
    /**
     * Tracks now feeding the renderers, kept so render can remove the old sink before adding a new
     * one.
     */
    VideoTrack boundNear;
    VideoTrack boundFar;
    /**
     * Guards calls.start, so calling permissions(false) again after a grant cannot start a second
     * outgoing call.
     */
    boolean launched;
    /**
     * True while the consent dialog is up; onUserLeaveHint checks it so leaving for that dialog
     * does not minimize the call.
     */
    boolean awaitingScreenConsent;
    /**
     * Generation and id of the call when consent was asked; onActivityResult compares them with
     * the current call.
     */
    int shareGeneration;
    String shareCall = "";
    TextView sharingNotice;
    final Handler clock = new Handler(Looper.getMainLooper());
    final Runnable clockTick = new Runnable() {
        public void run() {
            // Before the call connects, the status text is left as render set it.
            if (calls != null && calls.connectedAt > 0) {
                // Elapsed seconds, clamped at zero if the clock reads before connectedAt. For 125
                // s the status ends in "02:05". Minutes are not wrapped, so 3700 s shows "61:40".
                long s = Math.max(0, (System.currentTimeMillis() - calls.connectedAt) / 1000);
                status.setText(calls.status + " · " +
                        String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60));
            }
            // Reschedules itself, so only removeCallbacks in onStop ends the loop.
            clock.postDelayed(this, 1000);
        }
    };

    @Override protected void onStart() { super.onStart(); clock.post(clockTick); }
    @Override protected void onStop() { clock.removeCallbacks(clockTick); super.onStop(); }

    void shareScreen() {
        // The same control toggles: if a share is running, it is stopped instead of asking again.
        if (ScreenShareService.active()) {
            ScreenShareService.stop(this);
            return;
        }
        if (!calls.answered) {
            Toast.makeText(this, "Дождитесь подключения звонка", Toast.LENGTH_SHORT).show();
            return;
        }
        awaitingScreenConsent = true;
        shareGeneration = calls.generation;
        shareCall = calls.id;
        // 884 is the request code that onActivityResult matches.
        startActivityForResult(getSystemService(MediaProjectionManager.class)
                .createScreenCaptureIntent(), 884);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cleared for any result, including a cancelled dialog.
        if (request == 884) awaitingScreenConsent = false;
        // The service starts only with granted consent and only while the same call, by id and
        // generation, is still active. A result arriving after the call ended or was replaced is
        // dropped. The consent Intent is forwarded as the "permission" extra.
        if (request == 884 && result == RESULT_OK && data != null && calls.active
                && shareGeneration == calls.generation && shareCall.equals(calls.id)) {
            startForegroundService(new Intent(this, ScreenShareService.class)
                    .putExtra("group", false).putExtra("generation", shareGeneration)
                    .putExtra("call", shareCall).putExtra("permission", data));
        }
    }

    /**
     * Converts dp to pixels. For example, at density 2.75, 128 dp is 352 px.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    CallChrome chrome;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Volume keys drive the call stream; render switches to the ring stream while an incoming
        // call rings.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // Lets an incoming call show and wake the device over the lock screen.
        setShowWhenLocked(true); setTurnScreenOn(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        calls = PersonalCalls.get(this); calls.screen = this;
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER); root.setPadding(18, 24, 18, 24); root.setBackgroundColor(0xFF101B22);
        // Adds display-cutout insets to the base 18/24 padding, so controls stay clear of notches;
        // the insets are passed on unchanged.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            Rect cutouts = SafeInsets.read(insets, false);
            v.setPadding(cutouts.left + 18, cutouts.top + 24, cutouts.right + 18, cutouts.bottom + 24);
            return insets;
        });
        setContentView(root);
        title = new TextView(this); title.setTextColor(0xFFFFFFFF); title.setTextSize(26); title.setGravity(Gravity.CENTER); root.addView(title);
        status = new TextView(this); status.setTextColor(0xFFAEBAC1); status.setTextSize(16); status.setGravity(Gravity.CENTER); root.addView(status);
        // Zero height with weight 1 makes the video area fill the space between the texts and the
        // buttons.
        videos = new FrameLayout(this); root.addView(videos, new LinearLayout.LayoutParams(-1, 0, 1));
        // The avatar fills the video area until remote video renders.
        avatar = new FrameLayout(this); videos.addView(avatar, new FrameLayout.LayoutParams(-1, -1));
        buttons = new LinearLayout(this); buttons.setOrientation(LinearLayout.VERTICAL);
        root.addView(buttons);
        chrome = new CallChrome(this, videos, title, status, buttons, this::invite, calls::flip);
        chrome.addScreenShare(this::shareScreen);
        sharingNotice = new TextView(this);
        sharingNotice.setText("Вы показываете экран");
        sharingNotice.setTextColor(0xFFFFFFFF);
        sharingNotice.setTextSize(20); sharingNotice.setGravity(Gravity.CENTER);
        sharingNotice.setBackgroundColor(0xFF101B22); sharingNotice.setVisibility(View.GONE);
        // Covers the video area; hidden until render sees a screen share running.
        videos.addView(sharingNotice, new FrameLayout.LayoutParams(-1, -1));
        render();
        calls.foreground();
        // Only an intent carrying "remote", an outgoing call, checks permissions and starts the
        // call here; an incoming call waits for its answer button.
        if (getIntent().hasExtra("remote")) permissions(false);
    }

    void permissions(boolean accepting) {
        ArrayList<String> missing = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.RECORD_AUDIO);
        // When answering, video comes from the call state; when starting, it comes from the
        // intent's "video" extra.
        boolean video = accepting ? calls.video : getIntent().getBooleanExtra("video", false);
        if (video && checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.CAMERA);
        if (!missing.isEmpty()) {
            // Code 31 for answering and 30 for starting, so onRequestPermissionsResult can
            // re-enter this method in the same mode.
            requestPermissions(missing.toArray(new String[0]), accepting ? 31 : 30);
            return;
        }
        if (accepting) calls.accept();
        else if (!launched) {
            launched = true;
            calls.start(getIntent().getStringExtra("remote"),
                    getIntent().getStringExtra("name"), video);
        }
    }

    @Override public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        // A single denial aborts the whole request with one toast.
        for (int result : results) if (result != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Разрешите микрофон и камеру в настройках телефона",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // 32 comes from the video button and 33 from routes; each retries its own action.
        if (request == 32) { calls.toggleVideo(); return; }
        if (request == 33) { routes(); return; }
        // Codes 30 and 31 return to permissions, which checks again before accepting or starting.
        permissions(request == 31);
    }

    /**
     * Icon kind and state are derived from the label text, so labels must match exactly.
     * "Отклонить" is danger and primary, giving "close". "Ответить" is only primary, giving
     * "check". "Завершить" gives "hangup". "Включить микрофон" contains "микрофон", so it gives
     * "mic". Any other label gives "video".
     */
    void button(LinearLayout row, String label, Runnable action) {
        boolean danger = label.equals("Завершить") || label.equals("Отклонить");
        boolean primary = label.equals("Ответить") || label.equals("Отклонить");
        String kind = primary ? (danger ? "close" : "check")
            : danger ? "hangup"
            : label.equals("Звук") ? "speaker"
            : label.contains("микрофон") || label.equals("Микрофон") ? "mic" : "video";
        // Highlight state: video on, microphone muted, or audio on the loudspeaker.
        boolean on = kind.equals("video") ? calls.video : kind.equals("mic") ? calls.muted
            : kind.equals("speaker") && CallAudio.isSpeaker(calls.sound);
        View control = CallControls.button(row, label, kind, on, primary, danger, action);
        // A long press on the sound button opens the device picker instead of toggling.
        if (kind.equals("speaker")) control.setOnLongClickListener(v -> { routes(); return true; });
    }

    void render() {
        // Uses the ring stream only while an incoming call is unanswered and not waiting on the
        // answer.
        setVolumeControlStream(calls.incoming && !calls.answered && !calls.waitingAnswer
            ? AudioManager.STREAM_RING : AudioManager.STREAM_VOICE_CALL);
        if (!calls.remote.isEmpty() && !avatarKey.equals(calls.remote + calls.name)) {
            avatarKey = calls.remote + calls.name;
            avatar.removeAllViews();
            avatar.addView(ParticipantPhoto.create(this, calls.remote, calls.name, 128),
                    new FrameLayout.LayoutParams(dp(128), dp(128), Gravity.CENTER));
        }
        title.setText(calls.name);
        status.setText(calls.status.isEmpty() ? "Подключение…" : calls.status);
        // Buttons are recreated from current state each time, so no old button survives a state
        // change.
        buttons.removeAllViews();
        // The spinner shows only for an outgoing call that is not yet answered.
        chrome.spinner.setVisibility(calls.active && !calls.incoming && !calls.answered
                ? View.VISIBLE : View.GONE);
        chrome.allowHide = calls.answered;
        chrome.setIncoming(calls.incoming && !calls.answered);
        // For an ended call, only the title, status and avatar are updated, and no buttons are
        // shown.
        if (!calls.active) return;
        if (calls.incoming && !calls.answered) {
            LinearLayout row = new LinearLayout(this); buttons.addView(row);
            button(row, "Отклонить", calls::end);
            button(row, "Ответить", () -> permissions(true));
        } else {
            LinearLayout row = new LinearLayout(this); buttons.addView(row);
            button(row, calls.video ? "Выключить видео" : "Видео", () -> {
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] { Manifest.permission.CAMERA }, 32);
                } else calls.toggleVideo();
            });
            button(row, "Звук", () -> calls.route(!CallAudio.isSpeaker(calls.sound)));
            button(row, calls.muted ? "Включить микрофон" : "Микрофон", calls::mute);
            button(row, "Завершить", calls::end);
            // Renderers are created once, when the EGL context exists. Remote video goes in at
            // index 0, beneath the avatar, which is hidden on its first frame.
            if (calls.egl != null && near == null) {
                far = new SurfaceViewRenderer(this);
                far.init(calls.egl.getEglBaseContext(), new RendererCommon.RendererEvents() {
                    public void onFirstFrameRendered() {
                        // Hide the avatar once remote video shows.
                        runOnUiThread(() -> avatar.setVisibility(View.GONE));
                    }
                    public void onFrameResolutionChanged(int width, int height, int rotation) {}
                });
                far.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                videos.addView(far, 0, new FrameLayout.LayoutParams(-1, -1));
                near = new SurfaceViewRenderer(this); near.init(calls.egl.getEglBaseContext(), null);
                // Puts the local preview surface above the remote surface, which would otherwise
                // cover it.
                near.setZOrderMediaOverlay(true);
                near.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL); near.setMirror(calls.front);
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(dp(120), dp(160), Gravity.TOP | Gravity.END);
                p.topMargin = dp(130); p.rightMargin = dp(16);
                videos.addView(near, p);
                chrome.draggable(near);
                far.setOnClickListener(view -> chrome.toggle());
            }
            if (sharingNotice != null) {
                sharingNotice.setVisibility(ScreenShareService.active()
                        ? View.VISIBLE : View.GONE);
                if (ScreenShareService.active()) sharingNotice.bringToFront();
            }
            if (near != null) {
                // While sharing the screen, remote video is made INVISIBLE rather than GONE, so
                // its layout is kept under the notice.
                far.setVisibility(ScreenShareService.active()
                        ? View.INVISIBLE : View.VISIBLE);
                // A shared remote screen is fitted whole instead of cropped.
                far.setScalingType(calls.remoteScreen
                        ? RendererCommon.ScalingType.SCALE_ASPECT_FIT
                        : RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                chrome.previewVisibility(calls.video && !calls.remoteScreen
                        && !ScreenShareService.active() && !isInPictureInPictureMode());
                // The preview hides for audio-only calls, remote screen share, own screen share or
                // picture-in-picture; onPictureInPictureModeChanged applies the same rule.
                near.setVisibility(!calls.video || calls.remoteScreen
                        || ScreenShareService.active() || isInPictureInPictureMode()
                        ? View.INVISIBLE : View.VISIBLE);
                near.setMirror(calls.front);
                // Tracks are compared by reference. A changed or null track is detached first, so
                // a renderer never takes frames from two tracks.
                if (boundNear != calls.camera) {
                    if (boundNear != null) boundNear.removeSink(near);
                    boundNear = calls.camera;
                    if (boundNear != null) boundNear.addSink(near);
                }
                if (boundFar != calls.remoteCamera) {
                    if (boundFar != null) boundFar.removeSink(far);
                    boundFar = calls.remoteCamera;
                    if (boundFar != null) boundFar.addSink(far);
                }
            }
        }
    }

    void invite() {
        // Adding a participant upgrades the private call to a group call.
        if (!calls.answered || calls.connectedAt == 0) {
            Toast.makeText(this, "Дождитесь ответа собеседника", Toast.LENGTH_SHORT).show();
            return;
        }
        // The current remote is passed to the picker as the existing member.
        Set<String> already = new HashSet<>();
        already.add(calls.remote);
        MemberPicker.show(this, already, false, chosen -> calls.upgrade(chosen));
    }

    @Override
    public void onPictureInPictureModeChanged(boolean active, Configuration config) {
        super.onPictureInPictureModeChanged(active, config);
        chrome.visibility();
        // Uses the new mode from the argument to apply render's preview rules.
        chrome.previewVisibility(!active && calls.video && !calls.remoteScreen
                && !ScreenShareService.active());
        if (near != null) near.setVisibility(active || !calls.video
                || calls.remoteScreen || ScreenShareService.active()
                ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the app during an answered call minimizes it, but not while the consent dialog
        // is up or the screen is being shared.
        if (calls.active && calls.answered && !awaitingScreenConsent && !ScreenShareService.active()) chrome.minimize();
    }

    void routes() {
        // Below Android S there is no device list, so the loudspeaker is simply toggled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            calls.route(!calls.speaker); return;
        }
        // On S and later, listing devices first needs BLUETOOTH_CONNECT; request code 33 brings
        // the flow back here once granted.
        if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.BLUETOOTH_CONNECT }, 33);
            return;
        }
        List<AudioDeviceInfo> devices =
                calls.sound.getAvailableCommunicationDevices();
        String[] labels = new String[devices.size()];
        for (int index = 0; index < labels.length; index++) {
            AudioDeviceInfo device = devices.get(index);
            // The built-in speaker and earpiece get fixed labels; other devices show their product
            // name.
            labels[index] = device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                ? "Громкая связь" : device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                ? "Телефон" : device.getProductName().toString();
        }
        new AlertDialog.Builder(this).setTitle("Звук").setItems(labels, (dialog, choice) -> {
            // On failure a toast is shown; render runs either way so the sound button reflects the
            // actual route.
            if (!calls.sound.setCommunicationDevice(devices.get(choice))) {
                Toast.makeText(this, "Не удалось переключить звук", Toast.LENGTH_SHORT).show();
            }
            render();
        }).show();
    }

    void detachVideo() {
        // Nothing to release if the renderers were never created.
        if (near == null) return;
        if (boundNear != null) boundNear.removeSink(near);
        if (boundFar != null) boundFar.removeSink(far);
        // Sinks are removed before release, so tracks stop delivering to released renderers.
        near.release(); far.release(); near = far = null; boundNear = boundFar = null;
        // All children are removed, then only the avatar is added back and made visible.
        videos.removeAllViews(); avatar.setVisibility(View.VISIBLE);
        videos.addView(avatar, new FrameLayout.LayoutParams(-1, -1));
    }

    @Override protected void onDestroy() {
        detachVideo();
        // A newer instance may already have registered itself, so the reference is cleared only if
        // it is still this one.
        if (calls.screen == this) calls.screen = null;
        super.onDestroy();
    }
}
