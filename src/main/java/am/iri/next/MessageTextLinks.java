/*
 * Adds links to message text in a TextView and handles taps on them itself. apply finds web, email
 * and phone links in at most the first limit characters and keeps only http, https, mailto and tel
 * ones. It copies them onto the full text, sets a link colour by night mode and installs TapLinks.
 * TapLinks remembers the link under the finger at ACTION_DOWN and opens it at ACTION_UP only for a
 * short, still tap that ends on that same link.
 */
package am.iri.next;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.BaseMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** Adds tap-only links to message text without consuming a bubble's long press. */
final class MessageTextLinks {
  static void apply(TextView text, int limit) {
    SpannableString original = new SpannableString(text.getText());
    SpannableString detected =
        new SpannableString(original.subSequence(0, Math.min(limit, original.length())));
    Linkify.addLinks(detected, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
    for (URLSpan span : detected.getSpans(0, detected.length(), URLSpan.class)) {
      String url = span.getURL();
      String scheme = Uri.parse(url).getScheme();
      if (!List.of("http", "https", "mailto", "tel").contains(scheme)) continue;
      // Phone matches with fewer than seven digits are dropped, so "12-34" keeps four digits and
      // is skipped.
      if ("tel".equals(scheme) && url.replaceAll("[^0-9]", "").length() < 7) continue;
      original.setSpan(
          new URLSpan(url),
          detected.getSpanStart(span),
          detected.getSpanEnd(span),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    text.setText(original);
    int night = android.content.res.Configuration.UI_MODE_NIGHT_YES;
    boolean dark =
        (text.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
            == night;
    text.setLinkTextColor(dark ? 0xFF75DCCB : 0xFF007F78);
    text.setMovementMethod(new TapLinks());
  }

  /**
   * Tap state lives in the instance between events, and each apply call installs a new one.
   */
  static final class TapLinks extends BaseMovementMethod {
    URLSpan pressed;
    long time;
    float x;
    float y;
    boolean moved;

    /**
     * Turns touch coordinates into layout space by removing padding and adding scroll. Returns
     * null above or below the text or beside a line's text, else the first URLSpan covering that
     * offset.
     */
    URLSpan spanAt(TextView view, Spannable spannable, MotionEvent event) {
      Layout layout = view.getLayout();
      if (layout == null) return null;
      float px = event.getX() - view.getTotalPaddingLeft() + view.getScrollX();
      float py = event.getY() - view.getTotalPaddingTop() + view.getScrollY();
      if (py < 0 || py >= layout.getHeight()) return null;
      int line = layout.getLineForVertical((int) py);
      if (px < layout.getLineLeft(line) || px > layout.getLineRight(line)) return null;
      int offset = layout.getOffsetForHorizontal(line, px);
      URLSpan[] links = spannable.getSpans(offset, offset, URLSpan.class);
      return links.length == 0 ? null : links[0];
    }

    @Override
    public boolean onTouchEvent(TextView view, Spannable spannable, MotionEvent event) {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN -> {
          pressed = spanAt(view, spannable, event);
          x = event.getX();
          y = event.getY();
          time = event.getEventTime();
          moved = false;
          // Returning false when no link is hit leaves the whole gesture to the view's other
          // handlers.
          return pressed != null;
        }
        case MotionEvent.ACTION_MOVE -> {
          // Once movement passes the touch slop, moved stays true until the next ACTION_DOWN, so
          // the release opens nothing.
          if (Math.hypot(event.getX() - x, event.getY() - y)
              > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) moved = true;
          return pressed != null;
        }
        case MotionEvent.ACTION_CANCEL -> {
          pressed = null;
          return false;
        }
        case MotionEvent.ACTION_UP -> {
          URLSpan selected = pressed;
          pressed = null;
          if (selected == null) return false;
          // Opens only if the finger never left the slop, lifted before the long-press timeout and
          // ended on the very span object found at ACTION_DOWN.
          if (!moved
              && event.getEventTime() - time < ViewConfiguration.getLongPressTimeout()
              && selected == spanAt(view, spannable, event)) {
            Uri uri = Uri.parse(selected.getURL());
            String scheme = uri.getScheme();
            // tel links open the dialer without calling, mailto opens a compose action, and http
            // or https links are viewed.
            Intent intent =
                new Intent(
                    "tel".equals(scheme)
                        ? Intent.ACTION_DIAL
                        : "mailto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW,
                    uri);
            try {
              view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException error) {
              android.widget.Toast.makeText(
                      view.getContext(), "Нет приложения для открытия", android.widget.Toast.LENGTH_SHORT)
                  .show();
            }
          }
          // Returns true for every release of a gesture that began on a link, even when nothing is
          // opened.
          return true;
        }
        default -> {
          return false;
        }
      }
    }
  }
}
