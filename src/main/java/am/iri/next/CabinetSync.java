/*
 * Polls the signal transport on a single worker thread when a stage session exists at
 * construction. Each round receives packets, applies and flushes shared accounting, then retries
 * pending sends. Rounds never overlap: the running flag drops extra ticks, and the next round is
 * scheduled 3 s after the previous one ends, though LiveWake can start one sooner. changed runs on
 * the main thread after any round that received accounting packets.
 */
package am.iri.next;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

final class CabinetSync implements AutoCloseable {
    final Context context;
    final Runnable changed;
    final Handler ui = new Handler(Looper.getMainLooper());
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    LiveWake wake;
    boolean running, closed;

    CabinetSync(Context context, Runnable changed) {
        // The background rounds use the application context, not the caller's.
        this.context = context.getApplicationContext();
        this.changed = changed;
        if (StageSession.present(context)) {
            wake = new LiveWake(context, this::tick);
            ui.post(this::tick);
        }
    }

    void tick() {
        if (closed || running) return;
        running = true;
        worker.execute(() -> {
            boolean accounting = false;
            try (SignalTransport transport = new SignalTransport(context, true)) {
                JSONArray packets = transport.receive();
                for (int index = 0; index < packets.length(); index++)
                    accounting |= packets.getJSONObject(index).has("accountingShare")
                            || packets.getJSONObject(index).has("accounting");
                try {
                    // Shared-accounting messages just received are applied before the flush.
                    new AccountingShare(transport).sync();
                    new AccountingShare(transport).flush();
                } catch (Exception ignored) {
                }
                try {
                    transport.retryAllPending();
                } catch (Exception ignored) {
                }
            } catch (Exception ignored) {
            }
            // Exceptions above are swallowed, so the completion below is still posted after a
            // failed round and polling goes on.
            boolean updated = accounting;
            ui.post(() -> {
                running = false;
                // After close, no further round is scheduled.
                if (closed) return;
                if (updated) changed.run();
                ui.postDelayed(this::tick, 3000);
            });
        });
    }

    @Override
    public void close() {
        closed = true;
        // Drops the pending delayed tick; a round already running finishes but sees closed and
        // stops.
        ui.removeCallbacksAndMessages(null);
        if (wake != null) wake.close();
        worker.shutdownNow();
    }
}
