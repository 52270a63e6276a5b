/*
 * Shows the ringing notification for an incoming personal or group call. The channel is created
 * once and, when an older "calls" channel exists, takes its importance, sound and vibration. show
 * does its checks and posts the notification on the main thread, skipping calls that have ended,
 * been answered or been joined.
 */
package am.iri.next;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

final class IncomingCallNotifications {
    static final String CHANNEL = "incoming-calls";
    static NotificationChannel channel(NotificationManager notifications) {
        // An existing channel is returned as it stands, so the settings below apply only when it
        // is first created.
        NotificationChannel existing = notifications.getNotificationChannel(CHANNEL);
        if (existing != null) return existing;
        NotificationChannel old = notifications.getNotificationChannel("calls");
        NotificationChannel created = new NotificationChannel(
                CHANNEL, "Входящие звонки", old == null ? NotificationManager.IMPORTANCE_HIGH : old.getImportance());
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // The old channel's sound is kept if it was silent, was not the default notification
        // sound, or on Android 11+ was chosen by the user. Only the stock notification sound is
        // replaced by the default ringtone.
        created.setSound(old != null && (old.getSound() == null
                || !Settings.System.DEFAULT_NOTIFICATION_URI.equals(old.getSound())
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && old.hasUserSetSound()) ? old.getSound() : ringtone,
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        created.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        if (old != null) {
            created.setVibrationPattern(old.getVibrationPattern());
            created.enableVibration(old.shouldVibrate());
        }
        notifications.createNotificationChannel(created);
        return created;
    }

    static void show(Context context, String call, boolean video, boolean group) {
        Context app = context.getApplicationContext();
        // The state checks run when the posted task runs on the main thread, not at the moment
        // show is called.
        new Handler(Looper.getMainLooper()).post(() -> {
            PersonalCalls personal = PersonalCalls.instance;
            GroupCalls callGroup = GroupCalls.instance;
            // Skips a call already in personal.ended, any ring while a personal call is answered
            // or awaiting an answer, and any ring while a group call is joined or changing.
            if (personal != null && (personal.ended.contains(call)
                    || personal.active && (personal.answered || personal.waitingAnswer))
                    || callGroup != null && (callGroup.joined || callGroup.changing)) return;

            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            channel(notifications);
            // Each kind has a fixed tag and id, so a new call replaces the earlier notification of
            // its kind. The request code also keeps the two PendingIntents apart, and
            // FLAG_UPDATE_CURRENT puts the new call id into the existing one.
            String tag = group ? "group-call" : "call";
            int request = group ? 24 : 22;
            Intent open = new Intent(app, group ? GroupCallActivity.class : CallActivity.class)
                    .setData(Uri.parse((group ? "iri://group-call/" : "iri://call/") + call))
                    .putExtra("call", call)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent destination = PendingIntent.getActivity(
                    app, request, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(app, CHANNEL)
                    .setSmallIcon(android.R.drawable.sym_call_incoming)
                    .setContentTitle("iRi")
                    .setContentText(group ? "Групповой звонок"
                            : video ? "Входящий видеозвонок" : "Входящий звонок")
                    .setCategory(Notification.CATEGORY_CALL)
                    .setContentIntent(destination)
                    .setFullScreenIntent(destination, true)
                    .setTimeoutAfter(45000)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE).build();
            // FLAG_INSISTENT repeats the sound until the notification is cancelled or the
            // notification shade is opened, and setTimeoutAfter cancels it after 45 seconds.
            notification.flags |= Notification.FLAG_INSISTENT;
            notifications.notify(tag, request, notification);
        });
    }
}
