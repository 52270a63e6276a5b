/*
 * Shares this device's location with groups in the background, as a foreground service. The
 * enabled groups live in private preferences as a JSON map from group id to name and expiry.
 * enable() writes to that map, and stop() removes an entry and queues a server stop request that
 * reconcile() sends later. onStartCommand shows the ongoing notification and registers for network
 * updates, plus GPS when fine permission is granted. onLocationChanged throttles fixes and uploads
 * each one to every stored group on a single background thread, while a one-minute main-thread
 * tick expires timed groups. The service stops itself whenever the map becomes empty.
 */
package am.iri.next;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GroupLocationService extends Service implements LocationListener {
    static final String PREF = "group-location";
    static final int NOTE = 380;
    // Serializes reconcile and enable; the class lock only guards the stored preferences.
    private static final Object RECONCILE = new Object();
    static final String DISCLOSURE = "Ваше местоположение будет доступно администраторам этой группы, в том числе при работе приложения в фоне, если вы разрешите такой доступ.";
    /**
     * A single thread makes reconcile and uploads run one at a time, off the main thread.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final Handler ui = new Handler(Looper.getMainLooper());
    LocationManager manager;
    /**
     * The wall-clock time of the last accepted fix, used to admit at most one upload batch per
     * minute.
     */
    long last;
    /**
     * True while an upload batch runs; it is set and cleared only on the main thread.
     */
    boolean sending;

    /**
     * Copies the keys out, so callers can remove entries from the object while looping over the
     * list.
     */
    static ArrayList<String> keys(JSONObject object) {
        ArrayList<String> out = new ArrayList<>();
        for (Iterator<String> iterator = object.keys(); iterator.hasNext(); ) out.add(iterator.next());
        return out;
    }

    /**
     * Missing or unparsable stored JSON yields an empty map, which behaves as "no groups" rather
     * than an error.
     */
    static JSONObject groups(Context context) {
        try {
            return new JSONObject(context.getSharedPreferences(PREF, MODE_PRIVATE).getString("groups", "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * commit() writes synchronously, so the next read from another synchronized call sees the
     * change.
     */
    static synchronized void save(Context context, JSONObject groups) {
        context.getSharedPreferences(PREF, MODE_PRIVATE).edit().putString("groups", groups.toString()).commit();
    }

    // Removes the group locally and queues a stop request for the server, sent by reconcile().
    static synchronized void stop(Context context, String groupId) {
        JSONObject groups = groups(context);
        groups.remove(groupId);
        save(context, groups);
        // The set is copied before it is modified, because a set returned by getStringSet must not
        // be changed in place.
        Set<String> pending = new HashSet<>(context.getSharedPreferences(PREF, MODE_PRIVATE).getStringSet("stops", Collections.emptySet()));
        pending.add(groupId);
        context.getSharedPreferences(PREF, MODE_PRIVATE).edit().putStringSet("stops", pending).commit();
        // Removing the last group ends the service, and onDestroy then unregisters the location
        // updates.
        if (groups.length() == 0) context.stopService(new Intent(context, GroupLocationService.class));
    }

    // Resets local state on device change, flushes queued stops and drops groups the server no longer shares with.
    static void reconcile(Context context) throws Exception {
        synchronized (RECONCILE) {
            JSONObject auth = StageSession.api(context, "/api/auth/me", null);
            String owner = auth.optString("deviceId");
            SharedPreferences prefs = context.getSharedPreferences(PREF, MODE_PRIVATE);
            Set<String> pending;
            synchronized (GroupLocationService.class) {
                // For example, with a stored owner of "" on first run and a deviceId of "abc", both groups
                // and queued stops are dropped and "abc" is saved. Another device identity therefore never
                // inherits this one's groups or stop queue.
                if (!owner.equals(prefs.getString("owner", ""))) {
                    save(context, new JSONObject());
                    prefs.edit().putString("owner", owner).remove("stops").commit();
                }
                pending = new HashSet<>(prefs.getStringSet("stops", Collections.emptySet()));
            }
            for (String groupId : pending) {
                StageSession.api(context, "/api/location/stop", new JSONObject().put("groupId", groupId));
                synchronized (GroupLocationService.class) {
                    Set<String> left = new HashSet<>(prefs.getStringSet("stops", Collections.emptySet()));
                    left.remove(groupId);
                    // Each stop is persisted as done only after its request returns, so an exception
                    // leaves the rest queued for the next reconcile.
                    prefs.edit().putStringSet("stops", left).commit();
                }
            }
            JSONArray sharing = StageSession.api(context, "/api/location/status", null).getJSONArray("sharing");
            HashSet<String> active = new HashSet<>();
            for (int i = 0; i < sharing.length(); i++) active.add(sharing.getJSONObject(i).getString("gid"));
            synchronized (GroupLocationService.class) {
                JSONObject groups = groups(context);
                // Groups only ever drop out here; a group the server lists but the local map lacks is not
                // added back.
                for (String groupId : new ArrayList<>(keys(groups))) if (!active.contains(groupId)) groups.remove(groupId);
                save(context, groups);
            }
        }
    }

    static void enable(Context context, String groupId, String label, int duration) throws Exception {
        synchronized (RECONCILE) {
            reconcile(context);
            // A duration of 0 means no time limit and is sent as JSON null.
            StageSession.api(context, "/api/location/consent", new JSONObject().put("groupId", groupId).put("accepted", true).put("consentVersion", 1).put("durationSeconds", duration == 0 ? JSONObject.NULL : duration));
            synchronized (GroupLocationService.class) {
                JSONObject groups = groups(context);
                // A duration of 3600 stores now + 3,600,000 ms, because multiplying by 1000L keeps the
                // arithmetic in long. A duration of 0 stores 0, which tick treats as never expiring.
                groups.put(groupId, new JSONObject().put("name", label).put("expires", duration == 0 ? 0L : System.currentTimeMillis() + duration * 1000L));
                save(context, groups);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        manager = getSystemService(LocationManager.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // This is the action sent by the notification's stop button.
        if (intent != null && "stop".equals(intent.getAction())) {
            // Queues a stop for every group, then flushes the queue on the io thread.
            for (String groupId : new ArrayList<>(keys(groups(this)))) stop(this, groupId);
            io.execute(() -> { try { reconcile(this); } catch (Exception ignored) {} });
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // With nothing to share, the service ends at once.
            if (groups(this).length() == 0) { stopSelf(); return START_NOT_STICKY; }
            // The service enters the foreground before the permission check, which can throw.
            notification();
            boolean finePermission = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;
            // At least coarse permission is required; without it the throw lands in the catch,
            // which stops the service.
            if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED && !finePermission) throw new SecurityException();
            // Updates come at most every 60 s and only after at least 75 m of movement; they are
            // delivered on this main-thread looper.
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 75, this);
            if (finePermission && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 75, this);
            ui.post(tick);
        } catch (Exception ignored) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    void notification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("group-location", "Передача геопозиции", NotificationManager.IMPORTANCE_LOW));
        ArrayList<String> names = new ArrayList<>();
        JSONObject groups = groups(this);
        // Falls back to "Группа" when a stored entry has no name.
        for (String groupId : keys(groups)) names.add(groups.optJSONObject(groupId).optString("name", "Группа"));
        Intent activity = new Intent(this, GroupLocationActivity.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent open = PendingIntent.getActivity(this, NOTE, activity, flags);
        // Same request code as the activity intent, but a service PendingIntent is a separate
        // identity, so neither replaces the other.
        PendingIntent stop = PendingIntent.getService(this, NOTE, new Intent(this, GroupLocationService.class).setAction("stop"), flags);
        Notification note = new Notification.Builder(this, "group-location")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("ИРИ · передача геопозиции")
                .setContentText(TextUtils.join(", ", names))
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "Остановить передачу", stop).build())
                .build();
        // On API 29 and later, the location foreground type must be declared when going
        // foreground.
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTE, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        else startForeground(NOTE, note);
    }

    // Runs every minute: expires timed groups, stops the service when none remain and reconciles with the server.
    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            JSONObject groups = groups(GroupLocationService.this);
            for (String groupId : new ArrayList<>(keys(groups))) {
                // An expiry of 0 never triggers; a past timestamp stops that group and queues its
                // server stop.
                long expires = groups.optJSONObject(groupId).optLong("expires");
                if (expires > 0 && expires <= System.currentTimeMillis()) stop(GroupLocationService.this, groupId);
            }
            // The map is re-read because stop() changed the stored copy, not the local groups
            // object.
            if (groups(GroupLocationService.this).length() == 0) { stopSelf(); return; }
            io.execute(() -> { try { reconcile(GroupLocationService.this); } catch (Exception ignored) {} });
            ui.postDelayed(this, 60000);
        }
    };

    @Override
    public void onLocationChanged(Location location) {
        // A fix is skipped while a batch runs, within 60 s of the last accepted fix, when it is
        // more than 60 s old, or when it has no accuracy. For example, a fix observed 90 s ago is
        // dropped even if the throttle window has passed.
        if (sending || System.currentTimeMillis() - last < 60000 || System.currentTimeMillis() - location.getTime() > 60000 || !location.hasAccuracy()) return;
        sending = true;
        last = System.currentTimeMillis();
        io.execute(() -> {
            try {
                // Reconciling first prevents updates from going to groups the server has stopped
                // sharing.
                reconcile(this);
                for (String groupId : new ArrayList<>(keys(groups(this)))) {
                    // The tick can call stop() on the main thread while this loop runs, so the
                    // live map is rechecked for each group.
                    if (!groups(this).has(groupId)) continue;
                    try {
                        StageSession.api(this, "/api/location/update", new JSONObject().put("groupId", groupId).put("latitude", location.getLatitude()).put("longitude", location.getLongitude()).put("accuracy", location.getAccuracy()).put("observedAt", location.getTime()));
                    } catch (StageSession.AuthFailure denied) {
                        // These statuses stop only this group; any other failure is ignored, and
                        // the remaining groups are still tried.
                        if (denied.status == 401 || denied.status == 403 || denied.status == 409) stop(this, groupId);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Runs even after an exception, so sending is always released on the main thread.
                ui.post(() -> {
                    sending = false;
                    if (groups(this).length() == 0) stopSelf();
                });
            }
        });
    }

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onDestroy() {
        // Cancels the pending tick and any queued main-thread posts.
        ui.removeCallbacksAndMessages(null);
        if (manager != null) manager.removeUpdates(this);
        // Accepts no new tasks; a task already queued may still run.
        io.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
