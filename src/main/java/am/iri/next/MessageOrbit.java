/*
 * Wraps a message view in a padded frame that paints a tail in the bubble's colour and, for
 * bubbles marked as arriving, grows the content in from a bottom corner after each attach. The
 * constructor derives the colour, the read and pending flags and an accessibility label from the
 * status string. onAttachedToWindow stamps the start time and checks whether animators are
 * enabled, and dispatchDraw turns those into the current frame, re-posting itself until the window
 * ends. readyForRead lets callers wait for those windows to pass, while tail and Arrivals work on
 * the JSON message list.
 */
package am.iri.next;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps a message bubble, draws its bottom corner tail and scales newly arrived bubbles in from
 * the bubble's bottom edge. Also reports whether any entrance animation is still running.
 */
final class MessageOrbit extends FrameLayout {
  final View content;
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  final boolean arriving;
  final boolean own;
  final boolean read;
  final boolean pending;
  final float density;
  final int bubbleColor;
  /**
   * Defaults to showing the tail; wrap overwrites it with the caller's choice right after
   * construction.
   */
  boolean tail = true;
  /**
   * Set on attach and cleared on detach; together with start it drives both dispatchDraw and
   * readyForRead.
   */
  boolean animate;
  long start;

  MessageOrbit(View content, boolean own, String status, boolean arriving) {
    super(content.getContext());
    this.content = content;
    this.own = own;
    // Night mode only selects the fallback colour, which is used when the content has no
    // solid-colour gradient background.
    int mode =
        getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
    int fallback =
        own
            ? (mode == android.content.res.Configuration.UI_MODE_NIGHT_YES
                ? 0xFF005C4B
                : AppAppearance.outgoing(content.getContext()))
            : (mode == android.content.res.Configuration.UI_MODE_NIGHT_YES
                ? 0xFF202C33
                : 0xFFFFFFFF);
    // Reading the GradientDrawable fill keeps the painted tail the same colour as the bubble body;
    // any other background falls back to the mode colour.
    Drawable background = content.getBackground();
    ColorStateList colors =
        background instanceof GradientDrawable ? ((GradientDrawable) background).getColor() : null;
    bubbleColor = colors == null ? fallback : colors.getDefaultColor();
    read = status.equals("read");
    // Pending is true only for own messages whose status is outside the four listed, e.g.
    // "accepted" or any unknown value; incoming messages are never pending.
    pending =
        own && !java.util.Set.of("delivered", "read", "failed", "cancelled").contains(status);
    this.arriving = arriving;
    density = getResources().getDisplayMetrics().density;
    // Clears the flag a ViewGroup sets by default, so the frame is not treated as drawing nothing
    // of its own.
    setWillNotDraw(false);
    setClipChildren(false);
    // The 6 dp side padding leaves room for the tail, whose path reaches 18 dp from an anchor 12
    // dp inside the content edge, i.e. 6 dp beyond it.
    setPadding(Math.round(6 * density), 0, Math.round(6 * density), 0);
    addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    setTag(content.getTag());
    // Own messages get a label per status, with any unlisted status falling to the last,
    // in-progress label; incoming ones always get one fixed label.
    setContentDescription(
        own
            ? (read
                ? "Прочитано"
                : status.equals("delivered")
                    ? "Получено устройством"
                    : status.equals("accepted")
                        ? "Отправлено"
                        : status.equals("failed")
                            ? "Ошибка отправки"
                            : status.equals("cancelled")
                                ? "Отменено"
                                : "Отправляется")
            : "Входящее сообщение");
  }

  /** True when no arriving bubble in the view tree is still within its entrance animation. */
  static boolean readyForRead(View view) {
    // 400 ms is a little longer than the 360 ms drawing window in dispatchDraw, so a bubble counts
    // as ready only after its last animated frame; non-arriving or non-animating bubbles are ready
    // at once.
    if (view instanceof MessageOrbit bubble
        && bubble.arriving
        && bubble.animate
        && SystemClock.uptimeMillis() - bubble.start < 400) {
      return false;
    }
    if (view instanceof ViewGroup group) {
      // Depth-first walk: the first unfinished bubble anywhere below stops it with false.
      for (int i = 0; i < group.getChildCount(); i++) {
        if (!readyForRead(group.getChildAt(i))) return false;
      }
    }
    return true;
  }

  /** A bubble owns the tail on the last member of its sender/day group. */
  static boolean tail(JSONArray messages, int start, int rendered) {
    // Math.max treats rendered 0 as 1, so current is the last message of the rendered run and next
    // the one after it; e.g. start 10, rendered 3 gives current 12 and next 13.
    JSONObject current = messages.optJSONObject(start + Math.max(1, rendered) - 1);
    JSONObject next = messages.optJSONObject(start + Math.max(1, rendered));
    // A missing neighbour, or a next item that is a call, assistant or business record, ends the
    // group, so this bubble keeps its tail.
    if (current == null
        || next == null
        || next.has("_call")
        || next.optBoolean("assistant")
        || next.has("businessEntry")
        || next.has("businessContract"))
      return true;
    // Days are compared as yyyy-MM-dd strings in the formatter's default time zone, reading
    // created as epoch milliseconds; a change of direction, sender or day gives the tail.
    SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
    return current.optBoolean("outgoing") != next.optBoolean("outgoing")
        || !current.optString("sender").equals(next.optString("sender"))
        || !day.format(new Date(current.optLong("created"))).equals(
            day.format(new Date(next.optLong("created"))));
  }

  /** Remembers seen message keys and reports incoming ids that are new after the first update. */
  static final class Arrivals {
    final java.util.Set<String> known = new java.util.HashSet<>();
    boolean initialized;

    java.util.Set<String> update(JSONArray messages) {
      java.util.Set<String> arrived = new java.util.HashSet<>();
      for (int i = 0; i < messages.length(); i++) {
        JSONObject message = messages.optJSONObject(i);
        if (message == null) continue;
        // Keys pair sender and id, so equal ids from different senders are tracked apart, while
        // the returned set holds bare ids.
        String key = message.optString("sender") + ":" + message.optString("id");
        // known.add runs first, so every key is recorded even on the first call; that call reports
        // nothing because initialized is still false, and outgoing or call items are never
        // reported.
        if (known.add(key)
            && initialized
            && !message.optBoolean("outgoing")
            && !message.has("_call")) arrived.add(message.optString("id"));
      }
      initialized = true;
      return arrived;
    }
  }

  static View wrap(View content, boolean own, String status, boolean arriving, boolean tail) {
    MessageOrbit bubble = new MessageOrbit(content, own, status, arriving);
    bubble.tail = tail;
    return bubble;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Each attach restarts the clock, so a reattached arriving bubble plays its entrance again.
    start = android.os.SystemClock.uptimeMillis();
    // With animators disabled system-wide, animate stays false and dispatchDraw paints the
    // full-size bubble at once.
    animate = android.animation.ValueAnimator.areAnimatorsEnabled();
    invalidate();
  }

  @Override
  protected void onDetachedFromWindow() {
    animate = false;
    super.onDetachedFromWindow();
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    long elapsed = android.os.SystemClock.uptimeMillis() - start;
    // Example: at elapsed 200 ms progress is (200-60)/280 = 0.5, eased becomes 0.75 and scale 0.04
    // + 0.96*0.75 = 0.76; from 340 ms on, progress is clamped to 1.
    boolean growing = arriving && animate && elapsed < 360;
    // After a short delay the bubble scales up with an ease-out curve from its bottom corner.
    float progress = growing ? Math.max(0f, Math.min(1f, (elapsed - 60L) / 280f)) : 1f;
    float bottom = content.getHeight();
    paint.setColor(bubbleColor);
    paint.setStyle(Paint.Style.FILL);
    paint.setAlpha(255);
    if (progress > 0f) {
      canvas.save();
      float eased = 1f - (1f - progress) * (1f - progress);
      float scale = .04f + .96f * eased;
      // Pivoting on the bottom corner of the sender's side makes own bubbles grow from the right
      // and incoming ones from the left.
      canvas.scale(scale, scale, own ? content.getRight() : content.getLeft(), bottom);
      super.dispatchDraw(canvas);
      if (tail) {
        canvas.save();
        // The tail is drawn inside the scaled canvas so it grows with the bubble; its origin sits
        // 12 dp in from the side edge and 18 dp above the bottom.
        canvas.translate(
            own ? content.getRight() - 12 * density : content.getLeft() + 12 * density,
            bottom - 18 * density);
        // Path units become dp; the negative x scale mirrors the same path for incoming bubbles so
        // it points left.
        canvas.scale(own ? density : -density, density);
        Path path = new Path();
        path.moveTo(0, 0);
        path.quadTo(12, 1, 12, 8);
        path.quadTo(12, 14, 18, 18);
        path.quadTo(7, 19, 0, 14);
        path.close();
        canvas.drawPath(path, paint);
        canvas.restore();
      }
      canvas.restore();
    } else {
      // Reached only during the first 60 ms, when progress is still 0: a small dot at the
      // content's lower left stands in for the content.
      canvas.drawCircle(
          content.getLeft() + 4 * density, bottom - 4 * density, 4.5f * density, paint);
    }
    // Frames are requested only while growing and shown; once 360 ms pass, no further frames are
    // scheduled.
    if (growing && isShown()) postInvalidateOnAnimation();
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    // Regaining focus forces a redraw, so a bubble whose frames stopped while it was not shown is
    // painted in its current state.
    if (hasWindowFocus) invalidate();
  }

}
