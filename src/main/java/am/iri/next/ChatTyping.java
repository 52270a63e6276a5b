/*
 * Shows a pulsing dot while the server reports someone typing in the current chat, and tells the
 * server whether this user is typing. The host calls attach to place the dot, changed on each
 * edit, start and stop to run or halt polling, arrived to hide the dot, and close at the end. tick
 * runs every two seconds on the main thread, hands one request at a time to a single background
 * thread, and posts the answer back to the main thread.
 */
package am.iri.next;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

import org.json.JSONObject;

final class ChatTyping {
    /**
     * chat is read on each tick, so a chat switch takes effect without restarting; an empty id
     * skips the request but keeps the loop going.
     */
    final Activity activity; final Supplier<String> chat; final boolean group;
    final Handler ui = new Handler(Looper.getMainLooper());
    final ScheduledExecutorService network = Executors.newSingleThreadScheduledExecutor();
    Dot dot;
    volatile boolean nonempty;
    volatile long edited;
    volatile boolean running;
    volatile boolean closed;
    volatile boolean unsupported;
    /**
     * stop bumps generation; each request captures it, and a reply whose captured value differs is
     * dropped, so an answer from before a stop never shows the dot.
     */
    volatile int generation;
    /**
     * Touched only on the main thread; it keeps at most one request outstanding, so a slow reply
     * makes later ticks skip instead of queueing requests.
     */
    boolean inFlight;

    ChatTyping(Activity activity, Supplier<String> chat, boolean group) {
        this.activity = activity; this.chat = chat; this.group = group;
    }
    void attach(FrameLayout host) {
        // A second attach moves the indicator: the old dot leaves its parent and a new one starts
        // hidden.
        if (dot != null && dot.getParent() instanceof ViewGroup)
            ((ViewGroup) dot.getParent()).removeView(dot);
        dot = new Dot(activity); dot.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(32, 32,
                Gravity.LEFT | Gravity.BOTTOM);
        // Converts dp to pixels: at density 2 the margin is 90 px for a group and 36 px otherwise.
        params.leftMargin = Math.round(activity.getResources().getDisplayMetrics().density * (group ? 45 : 18));
        params.bottomMargin = 8;
        host.addView(dot, params);
    }
    void changed(CharSequence text) {
        edited = SystemClock.elapsedRealtime();
        nonempty = text.toString().trim().length() > 0;
    }
    void arrived() { if (dot != null) dot.setVisibility(View.GONE); }
    /**
     * Removing pending ticks first keeps a repeated start from running two tick chains.
     */
    void start() { running = true; ui.removeCallbacks(tick); ui.post(tick); }
    void stop() { running = false; generation++; nonempty = false;
        ui.removeCallbacks(tick); arrived(); }
    void close() { stop(); closed = true; network.shutdownNow(); }
    final Runnable tick = new Runnable() { @Override public void run() {
        // Returning without reposting ends the loop; after a 404 sets unsupported, start cannot
        // revive it.
        if (!running || closed || unsupported) return;
        String current = chat.get(); if (!current.isEmpty() && !inFlight) {
            inFlight = true; int visit = generation;
            // Typing counts as active only if the text is non-blank and the last edit was under 3
            // s ago: an edit at 10 000 ms is active at a 12 500 ms tick but not at a 13 000 ms
            // tick.
            boolean active = nonempty && SystemClock.elapsedRealtime() - edited < 3000L;
            network.execute(() -> {
                boolean visible = false;
                try {
                    JSONObject form = new JSONObject().put("chat", current)
                            .put("group", group).put("active", active);
                    JSONObject value = StageSession.apiRaw(activity, "/api/typing", form,
                            StageSession.load(activity));
                    visible = value.optJSONArray("typers") != null
                            && value.optJSONArray("typers").length() > 0;
                } catch (StageSession.AuthFailure failure) {
                    // Any other failure leaves visible false, so the dot hides.
                    if (failure.status == 404) unsupported = true;
                } catch (Exception ignored) {}
                boolean determined = visible;
                ui.post(() -> {
                    inFlight = false;
                    // The answer applies only if polling still runs, no stop came between request
                    // and reply, and the chat is unchanged.
                    if (running && visit == generation && current.equals(chat.get()) && dot != null) {
                        dot.setVisibility(determined ? View.VISIBLE : View.GONE);
                        dot.invalidate();
                    }
                });
            });
        }
        ui.postDelayed(this, 2000L);
    }};
    static final class Dot extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Dot(Activity host) { super(host);
            setContentDescription("Собеседник печатает");
            paint.setColor(AppAppearance.accent(host)); }
        @Override protected void onDraw(Canvas canvas) {
            boolean animate = ValueAnimator.areAnimatorsEnabled();
            // Alpha swings between 100 and 255; the sine over time/200 repeats about every 1 257
            // ms.
            paint.setAlpha(animate ? (int) (100.0 + 155.0 * (Math.sin(SystemClock
                    .elapsedRealtime() / 200.0) + 1.0) / 2.0) : 255);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f,
                    4.5f * getResources().getDisplayMetrics().density, paint);
            // With animators off, or the dot hidden or unfocused, it draws once at full opacity
            // and stops redrawing.
            if (animate && isShown() && hasWindowFocus()) postInvalidateDelayed(100L);
        }
    }
}
