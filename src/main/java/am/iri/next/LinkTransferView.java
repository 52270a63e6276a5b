/*
 * Draws a decorative, accessibility-hidden animation: five dots travel in an arc from a tall
 * rounded outline on the left to a wide one on the right. The dots loop every 1.8 s while the view
 * is active and attached. active may be called before attaching, because onAttachedToWindow
 * replays the stored flag and detaching cancels the animator.
 */
package am.iri.next;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class LinkTransferView extends View {
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private boolean active;
    private float phase;

    LinkTransferView(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Runs the animator only when active, attached and system animations are enabled; otherwise
     * the dots freeze at phase 0. A call while already running keeps the current animator.
     */
    void active(boolean value) {
        active = value;
        if (!value || !isAttachedToWindow() || !ValueAnimator.areAnimatorsEnabled()) {
            stop();
            return;
        }
        if (animator != null) return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1800);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(value1 -> {
            phase = (float) value1.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        phase = 0f;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        active(active);
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fits the 280×94 drawing into the view and centres it; a 560×94 view gives scale 1 with a
        // 140 px left offset.
        float scale = Math.min(getWidth() / 280f, getHeight() / 94f);
        canvas.save();
        canvas.translate((getWidth() - 280f * scale) / 2f, (getHeight() - 94f * scale) / 2f);
        canvas.scale(scale, scale);
        pen.setColor(DirectoryStyle.ink(getContext()));
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(2.5f);
        canvas.drawRoundRect(25, 12, 64, 80, 7, 7, pen);
        canvas.drawLine(39, 18, 50, 18, pen);
        canvas.drawLine(39, 73, 50, 73, pen);
        canvas.drawRoundRect(184, 19, 259, 69, 5, 5, pen);
        canvas.drawLine(221, 70, 221, 79, pen);
        canvas.drawLine(202, 80, 240, 80, pen);
        pen.setColor(0xff008a75);
        pen.setStyle(Paint.Style.FILL);
        // The dots are a fifth of a cycle apart. Each moves x from 82 to 167 and rises up to 14
        // units at mid-path via a sine, drawn larger while active.
        for (int i = 0; i < 5; i++) {
            float p = (phase + i / 5f) % 1f;
            float x = 82 + p * 85;
            float y = 47 - (float) Math.sin(p * Math.PI) * 14f;
            canvas.drawCircle(x, y, active ? 3.5f : 2.5f, pen);
        }
        canvas.restore();
    }
}
