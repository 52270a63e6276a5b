/*
 * Touch listener that lets one view be dragged sideways and runs an action when it is released at
 * least 72 dp from where the touch began. A clear vertical move gives the gesture up so the parent
 * can scroll. A move to the right runs the open action and a move to the left runs the delete
 * action; either may be null.
 */
package am.iri.next;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

final class SwipeAction implements View.OnTouchListener {
    final Runnable left;
    final Runnable right;
    final float trigger;
    final float slop;
    float x;
    float y;
    boolean locked;
    boolean cancelled;

    SwipeAction(Context context, Runnable open, Runnable delete) {
        right = open;
        left = delete;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        trigger = 72 * context.getResources().getDisplayMetrics().density;
    }

    @Override public boolean onTouch(View view, MotionEvent event) {
        // Computed before the switch; on DOWN the values are stale but unused.
        var deltaX = event.getRawX() - x;
        var deltaY = event.getRawY() - y;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> { x = event.getRawX(); y = event.getRawY(); locked = false; cancelled = false; return false; }
            case MotionEvent.ACTION_MOVE -> {
                if (cancelled) return false;
                // A vertical move past slop that outweighs the horizontal move gives up the rest
                // of the gesture.
                if (!locked && Math.abs(deltaY) > slop && Math.abs(deltaY) > Math.abs(deltaX)) { cancelled = true; return false; }
                // Locking needs more than twice the slop and 1.5 times the vertical distance; with
                // slop 24 px, dx 50 and dy 30 locks, since 50 > 48 and 50 > 45. A synthetic CANCEL
                // then clears the view's own pressed and click state.
                if (!locked && Math.abs(deltaX) > slop * 2 && Math.abs(deltaX) > Math.abs(deltaY) * 1.5) {
                    locked = true; view.cancelLongPress(); view.getParent().requestDisallowInterceptTouchEvent(true);
                    var cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    view.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (!locked) return false;
                // Clamped to ±1.3 × trigger; at density 2, trigger is 144 px and the limit is
                // 187.2 px.
                view.setTranslationX(Math.max(-trigger * 1.3f, Math.min(trigger * 1.3f, deltaX)));
                return true;
            }
            case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The view always springs back and the parent may intercept again, even when the
                // gesture never locked.
                view.animate().translationX(0).setDuration(140).start();
                view.getParent().requestDisallowInterceptTouchEvent(false);
                if (!locked) return false;
                // Only UP can fire an action, never CANCEL, and the sign of deltaX picks the side.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(deltaX) >= trigger) {
                    var action = deltaX > 0 ? right : left;
                    if (action != null) { view.performHapticFeedback(android.view.HapticFeedbackConstants.CONFIRM); action.run(); }
                }
                return true;
            }
            default -> { return false; }
        }
    }
}
