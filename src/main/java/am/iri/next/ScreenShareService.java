/*
 * Runs a foreground service that, once given the screen-capture consent intent, swaps the active
 * call's camera track for a screen-capture track on every peer connection and later swaps the
 * camera back. onStartCommand checks that the call (group or personal, matched by generation and
 * id) is still current, starts in the foreground and stops the call's camera. It then builds a
 * source, track and capturer on the call's own factory and EGL context and publishes the track
 * through replace and the call state. stopMedia is the single teardown path, guarded so it runs
 * once, and it restores the original track only while the call is still current.
 */
package am.iri.next;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpSender;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/** Owns the Android projection token after consent and tears it down without rebuilding the call. */
public final class ScreenShareService extends Service {
    /**
     * Set only after startForeground succeeds and cleared in stopMedia; the static helpers reach
     * the running service through it.
     */
    static ScreenShareService instance;
    private ScreenCapturerAndroid capture; private SurfaceTextureHelper texture;
    /**
     * original holds the call's pre-share camera track and wasVideo its video flag, both put back
     * on stop; stopping makes stopMedia run once and makes active() report false during teardown.
     */
    private VideoSource source; private VideoTrack track, original; private boolean group, wasVideo, stopping;
    /**
     * generation and call identify the call this share belongs to, so current() can tell it from a
     * later call.
     */
    private int generation; private String call = "";

    /**
     * True only between a successful start and the beginning of teardown.
     */
    static boolean active() { return instance != null && !instance.stopping; }
    /**
     * A user-requested stop passes true so the camera is restarted if it was on before sharing.
     */
    static void stop(Context c) { ScreenShareService share = instance; if (share != null) { share.stopMedia(true); share.stopSelf(); } }
    /**
     * Acts only if the share belongs to the same kind of call that is ending, and passes false
     * because there is no call left to restart the camera for.
     */
    static void endCall(boolean group) {
        ScreenShareService share = instance; if (share != null && share.group == group) { share.stopMedia(false); share.stopSelf(); }
    }
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Compares against the call singleton: active, same generation and same id; once the call ends
     * or a newer call replaces it this is false, so stale starts and teardown leave the newer call
     * alone.
     */
    boolean current() {
        if (group) return GroupCalls.get(this).active && GroupCalls.get(this).generation == generation && GroupCalls.get(this).id.equals(call);
        return PersonalCalls.get(this).active && PersonalCalls.get(this).generation == generation && PersonalCalls.get(this).id.equals(call);
    }
    /**
     * A group call contributes each link's non-null peer; a personal call contributes at most one.
     */
    List<PeerConnection> peers() {
        ArrayList<PeerConnection> list = new ArrayList<>();
        if (group) { for (GroupCalls.Link l : GroupCalls.get(this).links.values()) if (l.peer != null) list.add(l.peer); }
        else if (PersonalCalls.get(this).peer != null) list.add(PersonalCalls.get(this).peer);
        return list;
    }
    /**
     * Replaces whichever sender currently carries a video track, so the same method serves
     * camera-to-screen and screen-to-camera; next == track tells the quality settings that screen
     * content is being sent.
     */
    void replace(VideoTrack next) {
        for (PeerConnection p : peers()) {
            for (RtpSender sender : p.getSenders()) {
                if (sender.track() instanceof VideoTrack) sender.setTrack(next, false);
            }
            CallVideoQuality.configure(p, group, next == track);
        }
    }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated like the notification's stop action.
        if (intent == null || "stop".equals(intent.getAction())) { stopMedia(true); stopSelf(); return START_NOT_STICKY; }
        // A second start while already capturing is ignored instead of creating another capturer.
        if (capture != null) return START_NOT_STICKY;
        group = intent.getBooleanExtra("group", false);
        generation = intent.getIntExtra("generation", -1);
        call = intent.getStringExtra("call");
        // The call may have ended between consent and this command, so it is checked before going
        // foreground.
        if (!current()) { stopSelf(); return START_NOT_STICKY; }
        Intent permission = intent.getParcelableExtra("permission");
        if (permission == null) { stopSelf(); return START_NOT_STICKY; }
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel("screen-share", "Демонстрация экрана", NotificationManager.IMPORTANCE_LOW));
            PendingIntent stop = PendingIntent.getService(this, 340, new Intent(this, ScreenShareService.class).setAction("stop"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notice = new Notification.Builder(this, "screen-share")
                    .setSmallIcon(android.R.drawable.ic_menu_slideshow).setContentTitle("ИРИ — показ экрана")
                    .setContentText("Участники звонка видят ваш экран").setOngoing(true)
                    .addAction(new Notification.Action.Builder(null, "Остановить", stop).build()).build();
            // On API 29 and later the media-projection foreground type is passed with the
            // notification.
            if (Build.VERSION.SDK_INT >= 29) startForeground(340, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            else startForeground(340, notice);
            instance = this;
            PeerConnectionFactory factory; EglBase egl;
            if (group) {
                GroupCalls calls = GroupCalls.get(this); wasVideo = calls.video; original = calls.camera;
                // The group call stops its camera itself; the personal call's capturer and texture
                // are disposed here and nulled so call code does not reuse them.
                factory = calls.factory; egl = calls.egl; calls.stopCamera();
            } else {
                PersonalCalls calls = PersonalCalls.get(this); wasVideo = calls.video; original = calls.camera;
                factory = calls.factory; egl = calls.egl;
                if (calls.capture != null) { calls.capture.stopCapture(); calls.capture.dispose(); calls.capture = null; }
                if (calls.texture != null) { calls.texture.dispose(); calls.texture = null; }
            }
            // Throwing lands in the catch below, which tears down and shows a toast.
            if (factory == null || egl == null || original == null) throw new IllegalStateException();
            // The camera track is only disabled, not disposed, so it can be sent again after
            // sharing.
            original.setEnabled(false);
            source = factory.createVideoSource(true);
            track = factory.createVideoTrack("screen", source);
            texture = SurfaceTextureHelper.create("iri-screen", egl.getEglBaseContext());
            capture = new ScreenCapturerAndroid(permission, new android.media.projection.MediaProjection.Callback() {
                public void onCapturedContentResize(int width, int height) {
                    // Posting to the main looper makes resize and teardown run on the same thread
                    // as onStartCommand.
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> resize(width, height));
                }
                public void onStop() {
                    // When projection ends from outside the app, teardown runs as a user stop and
                    // restores the camera.
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> { stopMedia(true); stopSelf(); });
                }
            });
            capture.initialize(texture, this, source.getCapturerObserver());
            android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Capture starts at the scaled display size; later content resizes go through resize.
            int[] size = size(metrics.widthPixels, metrics.heightPixels);
            source.adaptOutputFormat(size[0], size[1], 15);
            capture.startCapture(size[0], size[1], 15);
            // The call state is updated only after the senders carry the screen track.
            replace(track);
            if (group) {
                GroupCalls calls = GroupCalls.get(this); calls.camera = track; calls.video = true;
                calls.announceScreen(true); calls.render();
            } else {
                PersonalCalls calls = PersonalCalls.get(this); calls.camera = track; calls.video = true;
                calls.announceScreen(true); calls.render();
            }
        } catch (Exception e) {
            stopMedia(true); stopSelf();
            Toast.makeText(this, "Не удалось начать показ экрана", Toast.LENGTH_LONG).show();
        }
        return START_NOT_STICKY;
    }
    /**
     * Fits the longer side into 1600 and the shorter into 900 without upscaling, then rounds each
     * side down to even with a floor of 2. Example: 1440x3200 gives scale min(0.5, 0.625) = 0.5,
     * so 720x1600; 720x1280 gives scale 1 and stays 720x1280; an odd 1081 becomes 1080.
     */
    static int[] size(int width, int height) {
        double scale = Math.min(1, Math.min(1600 / (double) Math.max(width, height), 900 / (double) Math.min(width, height)));
        return new int[]{Math.max(2, ((int) (width * scale)) / 2 * 2), Math.max(2, ((int) (height * scale)) / 2 * 2)};
    }
    void resize(int width, int height) {
        // Drops events before start, during teardown, or with non-positive sizes.
        if (capture == null || stopping || width <= 0 || height <= 0) return;
        int[] size = size(width, height);
        source.adaptOutputFormat(size[0], size[1], 15);
        capture.changeCaptureFormat(size[0], size[1], 15);
    }
    void stopMedia(boolean restoreVideo) {
        if (stopping) return; stopping = true;
        // Call state is touched only if the share still belongs to the current call.
        if (current() && original != null) {
            if (group) GroupCalls.get(this).announceScreen(false); else PersonalCalls.get(this).announceScreen(false);
            // Senders are switched back before the screen track is disposed below.
            replace(original);
            if (group) { GroupCalls calls = GroupCalls.get(this); calls.camera = original; calls.video = wasVideo; calls.render(); }
            else { PersonalCalls calls = PersonalCalls.get(this); calls.camera = original; calls.video = wasVideo; calls.render(); }
        }
        if (capture != null) {
            // A failing stopCapture is ignored so the remaining objects are still disposed.
            try { capture.stopCapture(); } catch (Exception ignored) {}
            capture.dispose(); capture = null;
        }
        if (track != null) { track.dispose(); track = null; }
        if (source != null) { source.dispose(); source = null; }
        if (texture != null) { texture.dispose(); texture = null; }
        instance = null;
        // The camera is restarted only for a restoring stop, only if it was on before, and only
        // after the capture objects are released.
        if (restoreVideo && current() && original != null) {
            if (group) { GroupCalls calls = GroupCalls.get(this); if (wasVideo) calls.startCamera(); calls.render(); }
            else { PersonalCalls calls = PersonalCalls.get(this); if (wasVideo) calls.startCamera(); calls.render(); }
        }
    }
    /**
     * After an earlier stop, the stopping guard makes this call do nothing.
     */
    @Override public void onDestroy() { stopMedia(true); super.onDestroy(); }
}
