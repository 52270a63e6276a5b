/*
 * Records diagnostic events about API calls and other app phases for the signed-in account, stores
 * them in shared preferences and uploads them in batches. request maps a path and result to an
 * area and phase. record throttles duplicates, adds network and foreground state, appends the
 * event to the account's stored list and then asks flush to upload. Storing and uploading both run
 * as tasks on one single-thread executor with a bounded queue, so they never overlap.
 * flushScheduled and lastAttempt, guarded by the class lock, allow only one pending upload.
 */
package am.iri.next;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class Technical {
    /**
     * Last store time per event key; it is read and written only by record tasks on the single
     * executor thread.
     */
    private static final Map<String, Long> lastSent = new HashMap<>();
    /**
     * One worker thread and a queue of 500. AbortPolicy makes execute throw when the queue is
     * full; callers catch that, and the event or flush is dropped.
     */
    private static final java.util.concurrent.ExecutorService executor = new java.util.concurrent.ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new java.util.concurrent.ArrayBlockingQueue<>(500), new java.util.concurrent.ThreadPoolExecutor.AbortPolicy());
    private static boolean flushScheduled;
    private static long lastAttempt;

    /**
     * Matches by path prefix, except receipts, which must match exactly. For example,
     * "/api/media/get" gives "media", and any unmatched path gives "other".
     */
    static String area(String path) {
        if (path.startsWith("/api/calls")) return "calls";
        if (path.startsWith("/api/messages") || path.equals("/api/receipts")) return "messages";
        if (path.startsWith("/api/media/")) return "media";
        if (path.startsWith("/api/groups")) return "groups";
        if (path.startsWith("/api/business/")) return "business";
        return "other";
    }

    static boolean uuid(String s) {
        // Accepts only the lowercase hyphenated 8-4-4-4-12 hex form; any other trace is stored as
        // an empty string.
        return s != null && s.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}");
    }

    // Stored events of the account that are younger than one day.
    static JSONArray rows(Context c, String account) throws Exception {
        JSONArray rows = new JSONArray();
        JSONArray source = new JSONArray(c.getSharedPreferences("diagnostics258", 0).getString(account, "[]"));
        for (int i = 0; i < source.length(); i++) if (System.currentTimeMillis() - source.getJSONObject(i).optLong("created") < 86400000L) rows.put(source.getJSONObject(i));
        return rows;
    }

    static void request(Context c, String url, JSONObject body, int code, long ms) {
        String area = area(url);
        // A code of 0 outside calls, messages, media and groups records nothing and only triggers
        // an upload attempt.
        if (code == 0 && !java.util.Arrays.asList("calls", "messages", "media", "groups").contains(area)) {
            flush(c);
            return;
        }
        // The phase comes from the exact path. Otherwise it is "send" for message or group sends
        // with a body, "fetch" without a body and "request" in other cases. The trace is the
        // body's "call", falling back to its "id". For example, "/api/media/put" with code 200
        // records area "media" and phase "upload".
        record(c, area, url.equals("/api/messages/ack") ? "ack" : url.equals("/api/messages/read") ? "read" : url.equals("/api/media/put") ? "upload" : url.equals("/api/media/get") ? "download" : url.equals("/api/media/begin") ? "prepared" : url.equals("/api/media/finish") ? "stored" : (url.equals("/api/messages") || url.equals("/api/groups/send")) && body != null ? "send" : body == null ? "fetch" : "request", code, 0, body == null ? "" : body.optString("call", body.optString("id", "")), ms);
    }

    static void record(Context c, String area, String phase, int code) {
        // No value and no trace; ms -1 leaves out elapsedMs.
        record(c, area, phase.equals("queue-end") ? "ended" : phase, code, 0, "", -1);
    }

    static void record(Context c, String area, String phase, int code, int value, String trace, long ms) {
        Context x = c.getApplicationContext();
        String account;
        try {
            account = StageSession.savedAccount(x);
            if (account == null) return;
        } catch (Exception ignored) {
            return;
        }
        try {
            executor.execute(() -> {
                try {
                    // The account may have changed while the task waited in the queue. Such an
                    // event is dropped rather than stored under the new account.
                    if (!account.equals(StageSession.savedAccount(x))) return;
                    String t = trace;
                    String key = account + area + phase + code + t;
                    long now = System.currentTimeMillis();
                    // Throttle identical events: daily for "displayed", per minute without trace, per second otherwise.
                    long window = phase.equals("displayed") ? 86400000 : t.isEmpty() ? 60000 : 1000;
                    if (now - lastSent.getOrDefault(key, 0L) < window) return;
                    // Clearing the whole map once it passes 2048 keys also resets every throttle
                    // window.
                    if (lastSent.size() > 2048) lastSent.clear();
                    lastSent.put(key, now);
                    String network = "unknown";
                    try {
                        ConnectivityManager cm = x.getSystemService(ConnectivityManager.class);
                        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
                        network = caps == null ? "offline" : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi" : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "wired" : "other";
                    } catch (Exception ignored) {}
                    String state = "unknown";
                    try {
                        ActivityManager.RunningAppProcessInfo appState = new ActivityManager.RunningAppProcessInfo();
                        ActivityManager.getMyMemoryState(appState);
                        state = appState.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ? "active" : "background";
                    } catch (Exception ignored) {}
                    // The code is clamped to ±100000 and the value to 0..1000000000. "created"
                    // duplicates "at" and drives the one-day expiry in rows; flush strips it
                    // before upload.
                    JSONObject event = new JSONObject().put("id", UUID.randomUUID().toString()).put("area", area).put("phase", phase).put("code", Math.max(-100000, Math.min(code, 100000))).put("value", Math.max(0, Math.min(value, 1000000000))).put("trace", uuid(t) ? t : "").put("network", network).put("appState", state).put("at", now).put("created", now);
                    if (ms >= 0) event.put("elapsedMs", Math.min(ms, 86400000L));
                    // Keep at most the newest 500 events.
                    JSONArray old = rows(x, account);
                    JSONArray merged = new JSONArray();
                    // rows has already dropped expired entries, and only the last 499 of the rest
                    // are kept. With 500 stored, the oldest goes and the new event makes 500
                    // again.
                    for (int i = Math.max(0, old.length() - 499); i < old.length(); i++) merged.put(old.get(i));
                    merged.put(event);
                    x.getSharedPreferences("diagnostics258", 0).edit().putString(account, merged.toString()).apply();
                    flush(x);
                } catch (Exception ignored) {}
            });
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
        }
    }

    // Uploads up to 50 stored events, at most once every 15 seconds, and drops the sent ones.
    static synchronized void flush(Context c) {
        // Returns at once when a flush is already queued or the last real upload attempt began
        // less than 15000 ms ago.
        if (flushScheduled || System.currentTimeMillis() - lastAttempt < 15000) return;
        flushScheduled = true;
        Context x = c.getApplicationContext();
        try {
            executor.execute(() -> {
                try {
                    String account = StageSession.savedAccount(x);
                    String session = StageSession.load(x);
                    if (account == null) return;
                    JSONArray rows = rows(x, account);
                    JSONArray sent = new JSONArray();
                    java.util.Set<String> ids = new java.util.HashSet<>();
                    // Rows are in insertion order, so the oldest go first. Each row is copied
                    // before "created" is removed, so the stored row is not changed.
                    for (int i = 0; i < Math.min(50, rows.length()); i++) {
                        JSONObject event = new JSONObject(rows.getJSONObject(i).toString());
                        event.remove("created");
                        sent.put(event);
                        ids.add(event.getString("id"));
                    }
                    // lastAttempt is set only when there is something to send, so an empty store
                    // does not start the 15-second wait.
                    if (sent.length() == 0) return;
                    lastAttempt = System.currentTimeMillis();
                    String build = String.valueOf(x.getPackageManager().getPackageInfo(x.getPackageName(), 0).getLongVersionCode());
                    // If this call throws, the catch skips the removal below, and the events stay
                    // stored for a later flush.
                    StageSession.apiRaw(x, "/api/diagnostics", new JSONObject().put("platform", "android").put("build", build).put("events", sent), session);
                    JSONArray remaining = new JSONArray();
                    JSONArray current = rows(x, account);
                    // The store is read again and rows are removed by id, so only events in this
                    // batch are dropped.
                    for (int i = 0; i < current.length(); i++) if (!ids.contains(current.getJSONObject(i).getString("id"))) remaining.put(current.get(i));
                    x.getSharedPreferences("diagnostics258", 0).edit().putString(account, remaining.toString()).apply();
                    x.getSharedPreferences("technical181", 0).edit().remove(account).apply();
                } catch (Exception ignored) {} finally {
                    synchronized (Technical.class) { flushScheduled = false; }
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            // The task never ran, so its finally block will not clear the flag; it is cleared here
            // instead, still under the lock that flush holds.
            flushScheduled = false;
        }
    }
}
