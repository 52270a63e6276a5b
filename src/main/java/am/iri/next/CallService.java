package am.iri.next;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

/**
 * Keeps the process in the foreground with the microphone, and the camera while video is on, for
 * the length of a call. PersonalCalls and GroupCalls start it (extra "group" for a group call),
 * start it again before the camera opens, and stop it when the call ends.
 */
public final class CallService extends Service {
    static final String CHANNEL = "ongoing-calls";
    /** Not 22, 24 (incoming calls) or 340 (screen sharing). */
    static final int NOTIFICATION = 23;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        boolean group = intent != null && intent.getBooleanExtra("group", false);
        boolean video = group ? GroupCalls.get(this).video : PersonalCalls.get(this).video;
        NotificationManager notifications = getSystemService(NotificationManager.class);
        // Not "calls": IncomingCallNotifications copies that legacy channel's importance and sound.
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL, "Текущий звонок",
                NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION,
                new Intent(this, group ? GroupCallActivity.class : CallActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notice = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle("ИРИ — звонок")
                .setContentText(group ? "Идёт групповой звонок" : "Идёт звонок")
                .setCategory(Notification.CATEGORY_CALL)
                .setContentIntent(open)
                .setOngoing(true).build();
        // The camera type is claimed only with video on and the permission granted; without it
        // the system refuses the whole start.
        int types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        if (video && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
        startForeground(NOTIFICATION, notice, types);
        return START_NOT_STICKY;
    }
}
