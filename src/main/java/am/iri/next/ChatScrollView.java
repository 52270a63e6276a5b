/*
 * Wraps a chat list so that content updates can be held back while the user touches or scrolls,
 * then applied once the list has been still for 160 ms. Touch dispatch sorts each gesture into
 * vertical or horizontal once it passes the touch slop. A downward drag hides the soft keyboard,
 * and only horizontal gestures let children block this view's interception. Size changes keep the
 * list pinned to the bottom if it was near the end, and at its old offset otherwise. Anchor
 * records the first tagged message at the scroll top so that a caller can restore the same spot
 * after rebuilding the messages.
 */
package am.iri.next;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

final class ChatScrollView extends ScrollView {
    private final int slop;
    private float downX;
    private float downY;
    private boolean keyboardDismissed;
    private boolean vertical;
    private boolean horizontal;
    private boolean finger;
    private long movedAt;
    /**
     * Holds only the latest deferred update; a newer deferUpdate call replaces it rather than
     * queueing behind it.
     */
    private Runnable pending;
    /**
     * Bumped on each touch down and each jumpToLatest call; a delayed bottom scroll runs only if
     * the value is unchanged, so a new touch or a newer jump cancels older ones.
     */
    private int tailRevision;
    private final Runnable flush = () -> {
        // While the finger is down or scrolling moved within 160 ms, the flush re-posts itself
        // through schedule, 180 ms later, rather than running the update mid-gesture.
        if (finger || SystemClock.uptimeMillis() - movedAt < 160L) { schedule(); return; }
        Runnable target = pending;
        pending = null;
        if (target != null) target.run();
    };
    ChatScrollView(Context context) {
        super(context);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        setFillViewport(true);
    }
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Reads the old scroll offset and bottom state before super applies the new size.
        int oldY = getScrollY();
        View tail = getChildCount() > 0 ? getChildAt(0) : null;
        // Counts as at the bottom within 48 dp of slack. At density 2, a viewport ending within 96
        // px of the content end plus padding qualifies.
        boolean atBottom = tail != null && oldHeight > 0
                && oldY + oldHeight >= tail.getHeight() + getPaddingTop() + getPaddingBottom()
                - Math.round(48f * getResources().getDisplayMetrics().density);
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Posted so that the scroll uses the child's height after this layout pass; skipped while
        // a finger is down so a drag is never overridden.
        if (tail != null && height != oldHeight && oldHeight > 0 && !finger)
            post(() -> { if (!finger) scrollTo(0, atBottom ? Math.max(0,
                    tail.getHeight() - getHeight() + getPaddingTop() + getPaddingBottom()) : oldY); });
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new touch resets the per-gesture flags and invalidates any pending jumpToLatest
            // scrolls.
            tailRevision++;
            finger = true;
            keyboardDismissed = false; vertical = false; horizontal = false;
            downX = event.getX(); downY = event.getY();
        }
        if (action == MotionEvent.ACTION_MOVE) {
            float dx = Math.abs(event.getX() - downX);
            float dy = Math.abs(event.getY() - downY);
            if (!horizontal && dy > slop && dy >= dx) {
                vertical = true;
                // Calls super directly, bypassing this class's override, to clear any earlier
                // child request so this view can intercept the vertical drag.
                super.requestDisallowInterceptTouchEvent(false);
                // Only a downward finger movement beyond the slop hides the keyboard, and only
                // once per gesture.
                if (!keyboardDismissed && event.getY() - downY > slop) {
                    keyboardDismissed = true;
                    InputMethodManager input = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (input != null) input.hideSoftInputFromWindow(getWindowToken(), 0);
                }
            }
            // Horizontal needs more than 1.4 times the vertical distance; dx 30 and dy 20
            // qualifies because 30 > 28.
            if (!vertical && dx > slop && dx > dy * 1.4f) horizontal = true;
        }
        try { return super.dispatchTouchEvent(event); }
        finally {
            // Runs after super has delivered UP or CANCEL, then starts the 160 ms quiet window
            // from the lift.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                finger = false; movedAt = SystemClock.uptimeMillis(); schedule();
            }
        }
    }
    @Override
    public void requestDisallowInterceptTouchEvent(boolean allow) {
        // Children may block interception only during a gesture already classified as horizontal;
        // an unclassified gesture turns every request into false.
        super.requestDisallowInterceptTouchEvent(allow && horizontal && !vertical);
    }
    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        // Every scroll movement restarts the quiet window, so deferred updates also wait for a
        // fling to settle.
        movedAt = SystemClock.uptimeMillis(); schedule();
    }
    /**
     * Returns true when the update was stored to run later. Returns false when the list is still,
     * after dropping any stored update; the caller must then apply it at once.
     */
    boolean deferUpdate(Runnable update) {
        if (finger || SystemClock.uptimeMillis() - movedAt < 160L) {
            pending = update; schedule(); return true;
        }
        pending = null; removeCallbacks(flush); return false;
    }
    void jumpToLatest() {
        int revision = ++tailRevision;
        // Repeats the bottom scroll so the view reaches the end again if the child's height still
        // grows over the next frames.
        int[] delays = {0, 80, 240};
        for (int delay : delays) postDelayed(() -> {
            if (revision == tailRevision && !finger && getChildCount() > 0)
                scrollTo(0, Math.max(0, getChildAt(0).getHeight() - getHeight()
                        + getPaddingTop() + getPaddingBottom()));
        }, delay);
    }
    /**
     * True when the view sits more than 100 dp above the bottom; at density 3 that means more than
     * 300 px. An empty view gives false.
     */
    boolean awayFromLatest() {
        if (getChildCount() <= 0) return false;
        int max = Math.max(0, getChildAt(0).getHeight() + getPaddingTop() + getPaddingBottom()
                - getHeight());
        return max - getScrollY() > Math.round(100f * getResources().getDisplayMetrics().density);
    }
    private void schedule() {
        // Removing first keeps at most one flush posted, and nothing is posted when no update
        // waits.
        removeCallbacks(flush);
        if (pending != null) postDelayed(flush, 180L);
    }
    @Override
    protected void onDetachedFromWindow() {
        // Drops the posted flush and the stored update so neither runs after detach.
        removeCallbacks(flush); pending = null;
        super.onDetachedFromWindow();
    }
    /**
     * Gives a child with no click listener, other than a SeekBar, a listener that forwards the tap
     * to the nearest ancestor that has one; the walk ends at the first parent that is not a View.
     */
    static void preserveParentTap(View child) {
        if (child.hasOnClickListeners() || child instanceof SeekBar) return;
        child.setOnClickListener(ignored -> {
            ViewParent parent = ignored.getParent();
            while (parent instanceof View) {
                View view = (View) parent;
                if (view.hasOnClickListeners()) { view.performClick(); return; }
                parent = parent.getParent();
            }
        });
    }
    /**
     * Prefers the message_id tag and falls back to the plain tag.
     */
    static Object anchorTag(View child) {
        return child.getTag(R.id.message_id) != null
                ? child.getTag(R.id.message_id) : child.getTag();
    }

    static final class Anchor {
        final int y;
        final Object tag;
        final int offset;
        /**
         * Picks the topmost row, among those with a tag, whose bottom lies below the scroll top,
         * and keeps its top relative to the viewport. With top 950 and scroll 1000, offset is -50.
         */
        Anchor(ScrollView scroll, LinearLayout messages) {
            y = scroll.getScrollY();
            View visible = null;
            for (int index = 0; index < messages.getChildCount(); index++) {
                View child = messages.getChildAt(index);
                if (child.getBottom() > y && anchorTag(child) != null) { visible = child; break; }
            }
            tag = visible == null ? null : anchorTag(visible);
            offset = visible == null ? 0 : visible.getTop() - y;
        }
        int position(LinearLayout messages) {
            // With no tagged row, or once the tag has vanished, the raw old scroll offset is
            // reused.
            if (tag == null) return y;
            for (int index = 0; index < messages.getChildCount(); index++) {
                View child = messages.getChildAt(index);
                // Keeps the row's distance from the viewport top: with a new top of 1200 and
                // offset -50, the result is 1250, clamped at 0.
                if (tag.equals(anchorTag(child)))
                    return Math.max(0, child.getTop() - offset);
            }
            return y;
        }
    }
}
