/*
 * Coordinates history-feed transfers for the saved account, only while primary() holds. Discovery
 * fetches job ids through a transport on a worker thread and posts them to the main handler. There
 * each id goes to start, which creates a Run that repeatedly advances a ComputerLink coordinator
 * and reports Progress to observers. Worker results are posted back to the main handler before
 * shared maps change. A persisted JobScheduler job resumes transfers after the process ends, and
 * an account change wipes all state.
 */
package am.iri.next;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceHistoryTransfers {
    /**
     * A second schedule call is skipped while a job with this id is still pending.
     */
    static final int JOB = 458;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Idle threads, core ones included, time out after 20 seconds (set in the constructor), so the
     * pool holds no threads between transfers.
     */
    private final ScheduledThreadPoolExecutor workers = new ScheduledThreadPoolExecutor(3);
    /**
     * Maps a feed id to its live Run; next() compares itself against this entry to stop runs that
     * were forgotten or replaced.
     */
    private final Map<String, Run> active = new HashMap<>();
    /**
     * Latest Progress per feed in insertion order; entries stay after completion or pause until
     * forget or an owner change.
     */
    private final Map<String, Progress> progress = new LinkedHashMap<>();
    private final Set<Runnable> observers = new LinkedHashSet<>();
    private String owner = "";
    /**
     * elapsedRealtime of the last scan, with 0 meaning none; it throttles discover.
     */
    private long lastScan;

    DeviceHistoryTransfers(Context context) {
        this.context = context;
        workers.setKeepAliveTime(20, TimeUnit.SECONDS);
        workers.allowCoreThreadTimeOut(true);
    }

    void observe(Runnable callback) { observers.add(callback); }
    void unobserve(Runnable callback) { observers.remove(callback); }
    /**
     * Returns a copy so callers can iterate while updates continue.
     */
    Map<String, Progress> progress() { return new LinkedHashMap<>(progress); }

    private void update(String feedId, Progress value) {
        progress.put(feedId, value);
        // Iterates a copy so an observer may unobserve itself during the callback.
        for (Runnable observer : new ArrayList<>(observers)) observer.run();
    }

    private boolean primary() {
        return StageSession.present(context)
                && !context.getSharedPreferences("next-signal-session", Context.MODE_PRIVATE)
                .contains("phoneLink402");
    }

    private boolean adoptOwner() {
        String account = null;
        // A failed read counts as no account, which also resets state if an account was set.
        try { account = StageSession.savedAccount(context); } catch (Exception ignored) {}
        // Reset all transfer state when the saved account changes.
        if (!Objects.equals(owner, account)) {
            owner = account;
            active.clear();
            progress.clear();
            lastScan = 0;
        }
        // Even after a reset, transfers proceed only on a primary session with a non-empty
        // account.
        return primary() && account != null && !account.isEmpty();
    }

    void discover(boolean force) {
        if (!adoptOwner()) return;
        long now = SystemClock.elapsedRealtime();
        // Unforced scans within 15 seconds are skipped: after a scan at 10,000 ms, unforced calls
        // do nothing until 25,000 ms.
        if (!force && lastScan != 0 && now - lastScan < 15_000) return;
        lastScan = now;
        // Owner and token are captured now, so the result can be dropped if the account switches
        // while the request runs; start also rejects a token that no longer matches the session.
        String ownerAtStart = owner;
        String tokenAtStart;
        try { tokenAtStart = StageSession.load(context); } catch (Exception ignored) { return; }
        workers.execute(() -> {
            try (SignalTransport transport = new SignalTransport(context, true)) {
                JSONArray jobs = transport.historyJobs();
                main.post(() -> {
                    // Re-checked on the main thread because the account may have changed during
                    // the request.
                    if (!adoptOwner() || !ownerAtStart.equals(owner)) return;
                    for (int i = 0; i < jobs.length(); i++) start(jobs.optString(i), tokenAtStart);
                });
            } catch (Exception ignored) {}
        });
    }

    void start(String feedId, String token) {
        // Rejects an accountless or non-primary state, ids that HistoryExport.uuid refuses, and
        // feeds already running, so repeated discoveries start one Run per feed.
        if (!adoptOwner() || !HistoryExport.uuid(feedId) || active.containsKey(feedId)) return;
        try { if (!token.equals(StageSession.load(context))) return; }
        catch (Exception ignored) { return; }
        Run run = new Run(feedId, token);
        active.put(feedId, run);
        update(feedId, new Progress("Подготавливаем историю…", 0, 0, false));
        workers.execute(run);
        // Ensures a resume job exists in case the process dies mid-transfer.
        scheduleResume();
    }

    /**
     * Called from the resume job; finished reaches the main thread on the not-primary, failure and
     * success paths.
     */
    void resumeInBackground(Runnable finished) {
        workers.execute(() -> {
            try {
                if (!primary()) {
                    main.post(finished);
                    return;
                }
                String token = StageSession.load(context);
                JSONArray jobs;
                try (SignalTransport transport = new SignalTransport(context, true)) {
                    jobs = transport.historyJobs();
                }
                main.post(() -> {
                    for (int i = 0; i < jobs.length(); i++) start(jobs.optString(i), token);
                    // When jobs were started, finished waits 25 seconds, giving runs time before
                    // the job ends and scheduleResumeIfNeeded reschedules for feeds still active.
                    if (jobs.length() == 0) finished.run();
                    else main.postDelayed(finished, 25_000);
                });
            } catch (Exception ignored) {
                main.post(finished);
            }
        });
    }

    /**
     * A Run still in flight for this feed later finds itself absent from active and stops in
     * next().
     */
    void forget(String feedId) {
        active.remove(feedId);
        progress.remove(feedId);
        for (Runnable observer : new ArrayList<>(observers)) observer.run();
    }

    void scheduleResumeIfNeeded() { if (!active.isEmpty()) scheduleResume(); }

    private void scheduleResume() {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        // Keeps one pending job, so repeated starts do not push its latency back.
        if (scheduler.getPendingJob(JOB) != null) return;
        scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, DeviceHistoryResumeJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(45_000)
                .setPersisted(true)
                .build());
    }

    /**
     * One feed's transfer loop: run() performs one advance step on a worker thread, and next()
     * interprets it on the main thread and reschedules the same instance.
     */
    private final class Run implements Runnable {
        final String id, token;
        /**
         * Start of the one-hour retry window; it is not reset between steps.
         */
        final long started = SystemClock.elapsedRealtime();
        int failures, received, total;

        Run(String id, String token) { this.id = id; this.token = token; }

        @Override public void run() {
            JSONObject result = null;
            Exception error = null;
            try (SignalTransport transport = new SignalTransport(context, true)) {
                // The SecurityException makes next() pause the transfer instead of retrying.
                if (!token.equals(StageSession.load(context))) {
                    throw new SecurityException("Account changed");
                }
                ComputerLinkPort port = new ComputerLinkPort(transport, id);
                // Without saved port state nothing is advanced; result and error stay null and
                // next() forgets the feed.
                ComputerLink coordinator = port.load() == null
                        ? null : new ComputerLink(port, new HistoryAgreement());
                if (coordinator != null) result = coordinator.advance(System.currentTimeMillis());
            } catch (Exception e) {
                error = e;
            }
            JSONObject completed = result;
            Exception failure = error;
            main.post(() -> next(completed, failure));
        }

        void next(JSONObject result, Exception error) {
            // Drops results after an account change or when this run was forgotten or replaced.
            if (!adoptOwner() || active.get(id) != this) return;
            // Keep retrying for up to an hour; account changes, invalid jobs and
            // authorisation failures pause the transfer below.
            if (SystemClock.elapsedRealtime() - started < 60 * 60_000L
                    && !(error instanceof SecurityException)
                    && !(error instanceof IllegalArgumentException)
                    && !(error instanceof StageSession.AuthFailure auth
                    && (auth.status == 401 || auth.status == 403 || auth.status == 404))) {
                if (result == null && error == null) { forget(id); return; }
                if (error != null) {
                    update(id, new Progress("Ожидаем сеть. Перенос продолжится автоматически",
                            received, total, false));
                    // Backoff is min(60, 3 << min(5, failures)) seconds: 3, 6, 12, 24, 48, then 60
                    // for every later failure until a successful step resets failures.
                    workers.schedule(this, Math.min(60, 3L << Math.min(5, failures++)),
                            TimeUnit.SECONDS);
                    return;
                }
                failures = 0;
                // Counts change only when the result reports them; otherwise earlier values carry
                // over.
                if (result.has("totalChunks")) {
                    received = result.optInt("receivedChunks");
                    total = result.optInt("totalChunks");
                }
                if (result.optBoolean("complete")) {
                    active.remove(id);
                    update(id, new Progress("Данные перенесены", received, total, true));
                    return;
                }
                // A known state takes precedence over phase when choosing the message.
                String status = switch (result.optString("state")) {
                    case "preparing-accounting" -> "Готовим учёты…";
                    case "preparing-files" -> "Готовим файлы…";
                    case "waiting" -> "Ожидаем устройство";
                    default -> switch (result.optString("phase")) {
                        case "accounting" -> "Передаём учёты";
                        case "files" -> "Передаём файлы";
                        case "text" -> "Передаём сообщения";
                        default -> "Перенос истории";
                    };
                };
                update(id, new Progress(status, received, total, false));
                // Successful, unfinished steps poll again after 2 seconds.
                workers.schedule(this, 2, TimeUnit.SECONDS);
                return;
            }
            // Reached once the hour has passed (even after a successful step), or on a
            // SecurityException, an IllegalArgumentException or a 401, 403 or 404 auth failure;
            // the paused Progress stays visible to observers.
            active.remove(id);
            update(id, new Progress("Перенос приостановлен", received, total, false));
        }
    }

    record Progress(String message, int received, int total, boolean complete) {
    }
}
