/*
 * LinearLayout that takes over horizontal swipes from its children: once a sideways drag is
 * recognized it intercepts the touch, follows the finger, and on release past 72 dp runs reply
 * (rightward) or left (leftward). It can also cap its measured width at maximumWidth. touching,
 * completedSwipes and lastDistance record touch state and results as gestures proceed.
 */
package am.iri.next;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

final class SwipeReplyLayout extends LinearLayout {
    final float slop;
    final float threshold;
    /**
     * Integer.MAX_VALUE means no cap, and the parent's spec is passed through unchanged.
     */
    int maximumWidth = Integer.MAX_VALUE;
    Runnable reply;
    Runnable left;
    float x;
    float y;
    boolean drag;
    boolean vertical;
    boolean touching = false;
    int completedSwipes = 0;
    float lastDistance = 0f;

    SwipeReplyLayout(Context context) {
        super(context);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = 72 * context.getResources().getDisplayMetrics().density;
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        if (maximumWidth == Integer.MAX_VALUE) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        // With a cap, the width spec becomes AT_MOST min(size, cap), even when the parent asked
        // for EXACTLY; e.g. 1080 and 800 give AT_MOST 800.
        var size = View.MeasureSpec.getSize(widthSpec);
        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(
                        Math.min(size, maximumWidth), View.MeasureSpec.AT_MOST),
                heightSpec);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // True from DOWN until UP or CANCEL. It is cleared in finally, after the children and this
        // view have handled the event.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) touching = true;
        try {
            return super.dispatchTouchEvent(event);
        } finally {
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                touching = false;
            }
        }
    }

    /**
     * Called from both onInterceptTouchEvent and onTouchEvent, whichever receives DOWN.
     */
    void begin(MotionEvent event) {
        x = event.getRawX();
        y = event.getRawY();
        drag = false;
        vertical = false;
    }

    boolean moving(MotionEvent event) {
        var deltaX = event.getRawX() - x;
        var deltaY = event.getRawY() - y;
        // Once set, vertical stays true for the rest of the gesture and stops any drag from
        // starting.
        if (!drag && Math.abs(deltaY) > slop && Math.abs(deltaY) > Math.abs(deltaX)) vertical = true;
        // A drag starts only toward a side that has an action; with left null, a leftward swipe
        // never drags and the child keeps the touch.
        if (!vertical && Math.abs(deltaX) > slop * 2 && Math.abs(deltaX) > Math.abs(deltaY) * 1.5
                && ((deltaX > 0 && reply != null) || (deltaX < 0 && left != null))) {
            drag = true;
            cancelLongPress();
            setPressed(false);
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return drag;
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) begin(event);
        // Returning true takes the stream from the child, which receives CANCEL; later moves
        // arrive at onTouchEvent.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && moving(event)) return true;
        return super.onInterceptTouchEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) begin(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            moving(event);
            if (drag) {
                setTranslationX(Math.max(-threshold * 1.3f,
                        Math.min(threshold * 1.3f, event.getRawX() - x)));
                return true;
            }
        }
        // Events outside a drag, and drag events other than UP or CANCEL, go to the default
        // handling.
        if (!drag || (event.getActionMasked() != MotionEvent.ACTION_UP
                && event.getActionMasked() != MotionEvent.ACTION_CANCEL)) {
            return super.onTouchEvent(event);
        }
        var deltaX = event.getRawX() - x;
        // Recorded at the end of every drag, including cancelled and short ones.
        lastDistance = deltaX;
        animate().translationX(0).setDuration(140).start();
        getParent().requestDisallowInterceptTouchEvent(false);
        drag = false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(deltaX) >= threshold) {
            var action = deltaX > 0 ? reply : left;
            if (action != null) {
                performHapticFeedback(android.view.HapticFeedbackConstants.CONFIRM);
                // Counts only swipes whose action exists and actually ran.
                completedSwipes++;
                action.run();
            }
        }
        return true;
    }
}
