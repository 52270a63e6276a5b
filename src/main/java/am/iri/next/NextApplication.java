/*
 * Tracks how many activities are resumed and, while any are, runs two loops scheduled on the main
 * thread: an accounting poll and a session renewal. Each loop keeps one request in flight through
 * a flag, does its network work on its own single-thread executor, then clears the flag and
 * reschedules from the main handler. Both loops stop when the last activity pauses, and neither
 * runs without a session or once the phoneLink402 preference exists. It also records the visible
 * activity and forwards lifecycle events to the privacy and call helpers.
 */
package am.iri.next;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class NextApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private final Handler sessionTimer = new Handler(Looper.getMainLooper());
    private final ExecutorService sessionWorker = Executors.newSingleThreadExecutor();
    private final Runnable renewSession = this::renewSessionIfDue;
    private final ExecutorService accountingWorker = Executors.newSingleThreadExecutor();
    private final Runnable accountingPoll = this::pollAccounting;
    /**
     * An elapsedRealtime deadline that starts at 0, so the first resume renews at once.
     */
    private long nextRenewal;
    /**
     * Read and written only on the main thread, so at most one renewal and one poll run at a time.
     */
    private boolean renewing, pollingAccounting;
    DeviceHistoryTransfers historyTransfers;
    // Number of currently resumed activities across the application.
    static volatile int resumed;
    /**
     * Held weakly so a recorded activity is not kept alive, and cleared when that activity pauses.
     */
    static volatile WeakReference<Activity> visibleActivity = new WeakReference<>(null);
    final CompactCall compactCall = new CompactCall();

    private void pollAccounting() {
        if (pollingAccounting || resumed == 0 || !StageSession.present(this) ||
                getSharedPreferences("next-signal-session", MODE_PRIVATE).contains("phoneLink402")) return;
        pollingAccounting = true;
        accountingWorker.execute(() -> {
            // Any exception leaves 15 s; a completed attempt, including one skipped for lack of a
            // saved account, schedules the next poll after 5 s.
            long nextDelay = 15_000L;
            try {
                if (StageSession.savedAccount(this) != null) {
                    try (SignalTransport transport = new SignalTransport(this, true)) {
                        DesktopAccountingSync.poll(transport);
                    }
                }
                nextDelay = 5_000L;
            } catch (Exception ignored) {}
            final long finalDelay = nextDelay;
            // The flag is cleared on the main thread, and the poll is rescheduled only if an
            // activity is still resumed.
            sessionTimer.post(() -> {
                pollingAccounting = false;
                if (resumed > 0) sessionTimer.postDelayed(accountingPoll, finalDelay);
            });
        });
    }

    private void renewSessionIfDue() {
        if (resumed == 0 || renewing || !StageSession.present(this) || getSharedPreferences(
                "next-signal-session", MODE_PRIVATE).contains("phoneLink402")) return;
        long untilDue = nextRenewal - SystemClock.elapsedRealtime();
        // If the deadline is 90 s away, the check is simply re-posted for 90 s later.
        if (untilDue > 0) { sessionTimer.postDelayed(renewSession, untilDue); return; }
        renewing = true;
        sessionWorker.execute(() -> {
            long nextDelay = 60_000L;
            try {
                StageSession.api(this, "/api/auth/renew", new org.json.JSONObject());
                // A successful renewal schedules the next one six hours later.
                nextDelay = 6L * 60L * 60L * 1000L;
            } catch (StageSession.AuthFailure failure) {
                // Explicit account rejection waits for the regular interval; other
                // failures retry after a minute.
                if (failure.status == 401 || failure.status == 403 || failure.status == 404)
                    nextDelay = 6L * 60L * 60L * 1000L;
            } catch (Exception ignored) {}
            final long finalDelay = nextDelay;
            sessionTimer.post(() -> {
                renewing = false;
                nextRenewal = SystemClock.elapsedRealtime() + finalDelay;
                if (resumed > 0) sessionTimer.postDelayed(renewSession, finalDelay);
            });
        });
    }

    @Override public void onCreate() {
        super.onCreate();
        historyTransfers = new DeviceHistoryTransfers(this);
        StageSession.finishDeletions(this);
        registerActivityLifecycleCallbacks(this);
        PushNotifications.channels(this);
        CallNetworks.watch(this);
    }

    @Override public void onActivityResumed(Activity activity) {
        resumed++;
        // Pending runs are removed before calling directly, so each loop keeps at most one
        // scheduled run.
        sessionTimer.removeCallbacks(accountingPoll);
        pollAccounting();
        historyTransfers.discover(false);
        visibleActivity = new WeakReference<>(activity);
        sessionTimer.removeCallbacks(renewSession);
        renewSessionIfDue();
        AppPrivacy.resume(activity);
        compactCall.resume(activity);
        PersonalCalls.get(this).foreground();
        GroupCalls.get(this).foreground();
    }
    @Override public void onActivityPaused(Activity activity) {
        compactCall.pause();
        // Clamped so an unmatched pause cannot make the count negative.
        resumed = Math.max(0, resumed - 1);
        if (resumed == 0) {
            sessionTimer.removeCallbacks(renewSession);
            sessionTimer.removeCallbacks(accountingPoll);
        }
        // Cleared only when the paused activity is the one recorded, so a newer resumed activity
        // is kept.
        if (visibleActivity.get() == activity)
            visibleActivity = new WeakReference<>(null);
    }
    @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
    @Override public void onActivityStarted(Activity activity) { AppPrivacy.started++; }
    @Override public void onActivityStopped(Activity activity) { AppPrivacy.stopped(activity); }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
