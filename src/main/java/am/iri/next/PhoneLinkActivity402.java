/*
 * Shows a screen that links this phone to an account: the other phone scans a QR code here, and
 * the screen then follows the link's phases until history transfer ends. Lifecycle drives the
 * work. onResume calls begin(), which runs a PhoneLinkCoordinator's start() on a single background
 * thread. The coordinator's snapshots are posted back to the main thread and drawn by render().
 * Once start succeeds, a polling runnable runs tick() on the worker about two seconds after each
 * tick ends, or ten seconds once the phase is complete. A generation counter, bumped by begin()
 * and stop(), lets late results from a torn-down coordinator be dropped.
 */
package am.iri.next;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.widget.LinearLayout.VERTICAL;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public final class PhoneLinkActivity402 extends Activity {
    /**
     * Worker tasks reach the views and the fields below only by posting to this main-thread
     * handler, never directly.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs start, tick and close in submission order, so a close queued by stop()
     * cannot overlap a start or tick of the same coordinator that is still running.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LinearLayout root, content;
    private ImageView code;
    private TextView status, detail;
    private ProgressBar progress;
    private Button retryButton, continueButton;
    private TransferView illustration;
    private PhoneLinkCoordinator coordinator;
    /**
     * Most recently submitted start or tick task; stop() cancels it with interruption.
     */
    private Future<?> pending;
    /**
     * Incremented by begin() and stop(). A posted result is applied only if the number it captured
     * still matches, so callbacks from a stopped coordinator are ignored.
     */
    private int generation;
    /**
     * visible is true between onResume and onStop. ready caches coordinator.ready() for the
     * continue button. busy stops a second tick from being scheduled while a start or tick is in
     * flight.
     */
    private boolean visible, ready, busy;
    /**
     * Latest phase from a snapshot, or "error" after a failure; polling reads it to choose its
     * delay.
     */
    private String phase = "creating";
    private Throwable lastFailure;
    private int ink, muted, accent, paper;
    /**
     * QR bitmap currently shown, kept so it can be recycled when replaced or on destroy.
     */
    private Bitmap bitmap;
    private boolean dark;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the window, including the QR code, out of screenshots and screen
        // recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Night mode is read once here, so the palette chosen below stays fixed for this activity
        // instance.
        dark = (getResources().getConfiguration().uiMode &
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        ink = dark ? 0xFFF6F6F8 : 0xFF172921;
        muted = dark ? 0xFFADAFB8 : 0xFF747D79;
        accent = AppAppearance.accent(this); paper = dark ? 0xFF202824 : 0xFFFFFFFF;
        layout();
    }

    /**
     * Runs on the main thread. It returns early when hidden or when a task is already in flight,
     * then captures the coordinator and generation and runs tick() on the worker. On success it
     * clears busy and schedules itself again. If the generation changed in the meantime, nothing
     * is scheduled, which ends the loop for that coordinator. Errors go to failure().
     */
    private final Runnable polling = new Runnable() { @Override public void run() {
        if (!visible || busy) return;
        PhoneLinkCoordinator active = coordinator;
        int current = generation;
        if (active == null) return;
        busy = true;
        pending = worker.submit(() -> {
            try { active.tick();
                ui.post(() -> { if (current == generation && visible) {
                    busy = false; ui.postDelayed(polling, phase.equals("complete") ? 10_000L : 2_000L); } });
            } catch (Throwable error) { failure(current, error); }
        });
    }};

    /**
     * Converts dp to whole pixels by display density; for example, 24 dp at density 2.75 gives
     * round(66.0) = 66 px.
     */
    private int dp(float values) {
        return Math.round(values * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable background(int colour, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(colour); drawable.setCornerRadius(dp(radius)); return drawable;
    }

    /**
     * Builds a centred text view; size is in sp and lines get 3 dp of extra spacing.
     */
    private TextView text(String value, int size, int colour) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size);
        view.setTextColor(colour); view.setGravity(Gravity.CENTER);
        view.setLineSpacing(dp(3), 1f); return view;
    }

    /**
     * Adds the view at full parent width (-1 is MATCH_PARENT) and wrapped height (-2 is
     * WRAP_CONTENT), with a bottom margin given in dp.
     */
    private void add(LinearLayout parent, View view, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(bottom); parent.addView(view, params);
    }

    /**
     * Filled buttons get an accent background with white text; outlined ones get a paper
     * background with accent text. Clearing the state list animator drops the default press
     * elevation.
     */
    private Button button(String value, boolean filled, Runnable click) {
        Button button = new Button(this); button.setAllCaps(false); button.setText(value);
        button.setTextSize(16); button.setTypeface(null, Typeface.BOLD);
        button.setMinHeight(dp(54)); button.setTextColor(filled ? 0xFFFFFFFF : accent);
        button.setBackground(background(filled ? accent : paper, 25));
        button.setStateListAnimator(null); button.setOnClickListener(v -> click.run()); return button;
    }

    /**
     * Builds the whole view tree in code: a scroll view holding a centred column with a header
     * row, headings, a card (content) with the animation, QR image, status, detail and progress
     * bar, then the continue and retry buttons and a hint. The QR, continue and retry views start
     * hidden, and render() and failure() toggle them.
     */
    private void layout() {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        scroll.setBackgroundColor(dark ? 0xFF111813 : 0xFFF3F5F2);
        root = new LinearLayout(this); root.setOrientation(VERTICAL); root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(24), dp(12), dp(24), dp(24)); scroll.addView(root); setContentView(scroll);
        // The insets returned by SafeInsets.read become the scroll view's padding;
        // requestApplyInsets forces a first pass so padding is set before any later inset change.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> {
            Rect area = SafeInsets.read(insets, true);
            v.setPadding(area.left, area.top, area.right, area.bottom); return insets; });
        scroll.requestApplyInsets();
        // Dark status and navigation bar icons are requested only in light mode.
        getWindow().getDecorView().setSystemUiVisibility(dark ? 0 :
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        LinearLayout top = new LinearLayout(this);
        top.addView(button("‹ Назад", false, this::leave), new LinearLayout.LayoutParams(dp(110), dp(48)));
        TextView logo = text("iRi", 30, accent); logo.setTypeface(null, Typeface.BOLD);
        top.addView(logo, new LinearLayout.LayoutParams(0, dp(48), 1));
        // An empty view as wide as the back button keeps the logo centred in the row.
        top.addView(new View(this), new LinearLayout.LayoutParams(dp(110), dp(48)));
        add(root, top, 28);
        TextView heading = text("Ваш аккаунт.\nЕщё один телефон.", 28, ink);
        heading.setTypeface(null, Typeface.BOLD); add(root, heading, 12);
        add(root, text("Свяжите устройства через основной телефон.\n" +
            "Он останется подключённым.", 15, muted), 24);
        content = new LinearLayout(this); content.setOrientation(VERTICAL); content.setGravity(Gravity.CENTER);
        content.setPadding(dp(22), dp(24), dp(22), dp(24));
        content.setBackground(background(paper, 30)); content.setElevation(dp(2));
        add(root, content, 20);
        illustration = new TransferView();
        content.addView(illustration, new LinearLayout.LayoutParams(-1, dp(112)));

        code = new ImageView(this); code.setContentDescription("QR-код для привязки этого телефона");
        code.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(dp(230), dp(230));
        codeParams.gravity = Gravity.CENTER; codeParams.bottomMargin = dp(20);
        content.addView(code, codeParams); code.setVisibility(GONE);
        status = text("Подготавливаем защищённый код", 19, ink); status.setTypeface(null, Typeface.BOLD);
        add(content, status, 10);
        detail = text("Новый ключ создаётся только для этого устройства.", 14, muted);
        add(content, detail, 16);
        // The bar starts indeterminate until a transferring or finishing phase supplies a real
        // percent.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100); progress.setProgressTintList(ColorStateList.valueOf(accent));
        progress.setIndeterminateTintList(ColorStateList.valueOf(accent));
        content.addView(progress, new LinearLayout.LayoutParams(-1, dp(6))); progress.setIndeterminate(true);
        continueButton = button("Открыть ИРИ", true, this::leave); continueButton.setVisibility(GONE);
        add(root, continueButton, 12);
        retryButton = button("Повторить", false, this::restart); retryButton.setVisibility(GONE);
        add(root, retryButton, 12);
        add(root, text("На основном телефоне: Настройки →\nСвязанные устройства → Сканировать QR-код",
            14, muted), 10);
    }

    /**
     * Starts a new coordinator under a fresh generation. busy is set first so polling cannot tick
     * before start finishes. Snapshot callbacks are posted to the main thread and rendered only
     * while visible and still current. When start() returns, readiness is cached and polling
     * begins after 500 ms; an exception goes to failure().
     */
    private void begin() {
        int current = ++generation; busy = true;
        PhoneLinkCoordinator active = new PhoneLinkCoordinator(this,
            snapshot -> ui.post(() -> { if (visible && current == generation) render(snapshot); }));
        coordinator = active;
        pending = worker.submit(() -> {
            try { active.start();
                ui.post(() -> { if (visible && current == generation) {
                    busy = false; ready = active.ready(); ui.postDelayed(polling, 500); } });
            } catch (Throwable error) { failure(current, error); }
        });
    }

    /**
     * Can be called from any thread because the work is posted to the main thread. Errors from an
     * old generation, errors while hidden and cancellations caused by stop() are dropped.
     * Otherwise the card shows an error state with the coordinator's friendly message, and retry
     * appears. Continue stays available if the coordinator reports ready. Polling is not
     * rescheduled, so it stays stopped until restart().
     */
    private void failure(int current, Throwable error) {
        ui.post(() -> { if (current != generation || !visible
            || error instanceof CancellationException) return;
            lastFailure = error;
            busy = false; ready = coordinator != null && coordinator.ready();
            phase = "error"; code.setVisibility(GONE); illustration.setRunning(false);
            status.setText("Подключение приостановлено");
            detail.setText(PhoneLinkCoordinator.friendly(error)); progress.setVisibility(GONE);
            retryButton.setVisibility(VISIBLE); continueButton.setVisibility(
                ready ? VISIBLE : GONE); });
    }

    /**
     * First resets the views to a neutral state (progress and illustration shown, QR and retry
     * hidden), then each phase case adjusts them. A missing or unknown phase falls to the default
     * preparing text. The illustration animates only while visible and while the phase is neither
     * complete nor expired.
     */
    private void render(JSONObject snapshot) {
        phase = snapshot.optString("phase", "creating");
        ready = coordinator != null && coordinator.ready(); retryButton.setVisibility(GONE);
        continueButton.setVisibility(ready ? VISIBLE : GONE); progress.setVisibility(VISIBLE);
        code.setVisibility(GONE); illustration.setVisibility(VISIBLE);
        illustration.setRunning(visible && !phase.equals("complete") && !phase.equals("expired"));
        switch (phase) {
            case "waiting" -> {
                status.setText("Сканируйте QR-код");
                detail.setText("Подтвердите привязку на основном телефоне. Код действует 2 минуты.");
                illustration.setVisibility(GONE); illustration.setRunning(false);
                progress.setVisibility(GONE); code.setVisibility(VISIBLE);
                // optString returns an empty string when "qr" is absent, and showQr treats that as
                // an error.
                showQr(snapshot.optString("qr"));
            }
            case "connecting" -> { status.setText("Устройства связаны");
                detail.setText("Подключаем чаты и создаём защищённое хранилище."); progress.setIndeterminate(true); }
            // optInt gives 0 when the key is missing, and the clamp keeps the value in 0..100; for
            // example, 137 shows 100 and -5 shows 0. The illustration receives it as a fraction,
            // so 40 becomes 0.4.
            case "transferring", "finishing" -> { int percent = Math.max(0, Math.min(100, snapshot.optInt("percent")));
                status.setText(phase.equals("finishing") ? "Проверяем полученные данные" : "Переносим вашу историю · " + percent + "%");
                detail.setText("Сообщения: " + snapshot.optLong("received") + " из " + snapshot.optLong("total") +
                    "\nФайлы: " + snapshot.optInt("filesReceived") + " из " + snapshot.optInt("filesTotal"));
                progress.setIndeterminate(false); progress.setProgress(percent, true);
                illustration.setProgress(percent / 100f); continueButton.setText("Продолжить позже"); }
            case "waitingHistory" -> { status.setText("Телефон подключён");
                detail.setText("На основном телефоне выберите историю для передачи. Можно начать общаться сейчас.");
                progress.setIndeterminate(true); continueButton.setText("Открыть ИРИ"); }
            case "complete" -> { status.setText("Всё готово");
                detail.setText("Выбранная история получена и сохранена.\nОба телефона подключены к аккаунту.");
                progress.setIndeterminate(false); progress.setProgress(100); illustration.setProgress(1);
                continueButton.setText("Открыть ИРИ"); }
            case "expired" -> { status.setText("Срок QR-кода истёк");
                detail.setText("Создайте новый код и отсканируйте его основным телефоном.");
                // Polling keeps running in this phase; the retry label changes here, and restart()
                // sets it back.
                progress.setVisibility(GONE); retryButton.setText("Обновить QR-код"); retryButton.setVisibility(VISIBLE); }
            default -> { status.setText("Подготавливаем защищённый код");
                detail.setText("Новый ключ создаётся только для этого устройства.");
                progress.setIndeterminate(true); }
        }
    }

    /**
     * Encodes the value as a 600×600 QR matrix with a 3-module quiet zone and medium error
     * correction, then paints set modules dark and the rest white. The old bitmap is recycled only
     * after the ImageView holds the new one, so a recycled bitmap is never drawn. Any error,
     * including an empty value, goes to failure() under the current generation.
     */
    private void showQr(String value) {
        try { if (value.isEmpty()) throw new IllegalArgumentException();
            Map<EncodeHintType,Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 3); hints.put(EncodeHintType.ERROR_CORRECTION,
                ErrorCorrectionLevel.M);
            BitMatrix matrix = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 600, 600, hints);
            Bitmap next = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
            int[] pixels = new int[600 * 600];
            // Fills row by row: pixel (x, y) lands at y * 600 + x, which matches the stride of 600
            // passed to setPixels.
            for (int y = 0; y < 600; y++) for (int x = 0; x < 600; x++)
                pixels[y * 600 + x] = matrix.get(x, y) ? 0xFF143B2D : 0xFFFFFFFF;
            next.setPixels(pixels, 0, 600, 0, 0, 600, 600);
            Bitmap old = bitmap; bitmap = next; code.setImageBitmap(next);
            if (old != null) old.recycle();
        } catch (Exception error) { failure(generation, error); }
    }

    /**
     * Bumps the generation first so any result still in flight is ignored, then removes the
     * scheduled poll and cancels the pending task with interruption. The coordinator is stopped on
     * the main thread, and close() is queued on the worker so it runs after any task still
     * executing there. busy is cleared so a later begin() can poll.
     */
    private void stop() {
        generation++; ui.removeCallbacks(polling);
        if (pending != null) { pending.cancel(true); pending = null; }
        PhoneLinkCoordinator active = coordinator; coordinator = null;
        if (active != null) { active.stop(); worker.execute(active::close); }
        busy = false; if (illustration != null) illustration.setRunning(false);
    }

    /**
     * Tears everything down before begin(), and also puts back the retry label changed by the
     * expired phase.
     */
    private void restart() { stop(); retryButton.setText("Повторить"); begin(); }
    /**
     * Returns RESULT_OK only when StageSession.present is true; otherwise the activity finishes
     * with the default canceled result.
     */
    private void leave() {
        if (StageSession.present(this)) setResult(RESULT_OK);
        finish();
    } @Override public void onBackPressed() { leave(); }

    /**
     * A fresh coordinator is created on resume when none exists and torn down in onStop().
     */
    @Override protected void onResume() { super.onResume(); visible = true; if (coordinator == null) begin(); }
    /**
     * visible is cleared before stop(), so callbacks already posted see the screen as hidden and
     * do nothing.
     */
    @Override protected void onStop() { visible = false; stop(); super.onStop(); }
    /**
     * Removes every posted callback and shuts the worker down. shutdown() still runs tasks already
     * queued, such as a close() queued by onStop.
     */
    @Override protected void onDestroy() {
        ui.removeCallbacksAndMessages(null); worker.shutdown();
        if (bitmap != null) { code.setImageDrawable(null); bitmap.recycle(); bitmap = null; }
        super.onDestroy();
    }

    /**
     * Draws two phone outlines with five dots travelling from the left phone to the right one
     * along an arc; the right phone's fill follows the transfer progress.
     */
    private final class TransferView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float progress, time; private ValueAnimator animator;
        TransferView() { super(PhoneLinkActivity402.this);
            setContentDescription("Защищённая передача между телефонами"); }

        void setProgress(float value) { progress = value; invalidate(); }

        /**
         * Stopping cancels and drops the animator. Starting does nothing if an animator already
         * exists or if system animations are disabled; in that case time keeps its last value and
         * the dots are drawn still. The animator loops from 0 to 1 linearly every 2 s and redraws
         * on each frame.
         */
        void setRunning(boolean running) {
            if (!running) {
                if (animator != null) { animator.cancel(); animator = null; } return; }
            if (animator != null || !ValueAnimator.areAnimatorsEnabled()) return;
            animator = ValueAnimator.ofFloat(0, 1); animator.setDuration(2_000);
            animator.setRepeatCount(ValueAnimator.INFINITE); animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(a -> { time = (float) a.getAnimatedValue(); invalidate(); });
            animator.start();
        }

        /**
         * Cancels the endless animator so it stops invalidating a view that has been detached.
         */
        @Override protected void onDetachedFromWindow() { setRunning(false); super.onDetachedFromWindow(); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); float y = getHeight() / 2f, center = getWidth() / 2f;
            float span = dp(72); float left = center - span, right = center + span;
            phone(canvas, left, y, .45f); phone(canvas, right, y, progress);
            for (int index = 0; index < 5; index++) {
                // Dots are offset by fifths of a cycle. For example, at time 0.9, dot 3 is at (0.9
                // + 0.6) % 1 = 0.5, halfway across, where the sine is 1; that gives it alpha 255
                // and the full 7 dp lift.
                float local = (time + index / 5f) % 1f;
                float x = left + dp(28) + (span * 2 - dp(56)) * local;
                paint.setColor(accent);
                // Alpha runs from 80 at either end of the path to 255 in the middle.
                paint.setAlpha((int) (80 + 175 * Math.sin(local * Math.PI)));
                canvas.drawCircle(x, y - dp(7) * (float) Math.sin(local * Math.PI), dp(2.5f), paint);
            }
            // Restores full opacity because the same paint is shared with phone() and the next
            // frame.
            paint.setAlpha(255);
        }

        /**
         * Each outline is 40 × 72 dp. The translucent fill rises from 6 dp above the bottom over
         * up to 60 dp, never below 12%, so an empty phone still shows a sliver. The left phone is
         * fixed at 45%, which is 27 dp. The small bar near the top is drawn opaque.
         */
        void phone(Canvas canvas, float x, float y, float fill) {
            RectF frame = new RectF(x - dp(20), y - dp(36), x + dp(20), y + dp(36));
            paint.setColor(accent); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2));
            canvas.drawRoundRect(frame, dp(7), dp(7), paint);
            paint.setStyle(Paint.Style.FILL); paint.setAlpha(38);
            RectF bar = new RectF(frame.left + dp(4), frame.bottom - dp(6) -
                (frame.height() - dp(12)) * Math.max(.12f, fill),
                frame.right - dp(4), frame.bottom - dp(6));
            canvas.drawRoundRect(bar, dp(3), dp(3), paint); paint.setAlpha(255);
            canvas.drawRoundRect(new RectF(x - dp(6), frame.top + dp(4), x + dp(6), frame.top + dp(6)),
                dp(1), dp(1), paint);
        }
    }
}
