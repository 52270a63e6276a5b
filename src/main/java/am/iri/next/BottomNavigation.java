/*
 * Builds the rounded bottom tab bar: one equal-width tab per title, each with an icon above its
 * caption and a hidden badge view that is registered in the caller's map by title. A stored
 * preference flag, read through enabled338, decides whether a fourth tab is shown and how wide the
 * bar may grow. Tapping an inactive tab either calls Select.choose or, for the fourth title,
 * starts BusinessActivity. The outer container checks the flag again whenever its window regains
 * focus and swaps in a rebuilt bar if the flag has changed.
 */
package am.iri.next;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

final class BottomNavigation {
  interface Select { void choose(String title); }

  /**
   * Reads the preference on every call, defaulting to false, so a change made elsewhere shows up
   * on the next build or focus check.
   */
  static boolean enabled338(Context context) {
    return context.getSharedPreferences("navigation338", Context.MODE_PRIVATE)
        .getBoolean("cabinet", false);
  }

  static View create(Activity activity, String selected, Map<String, TextView> badges, Select select) {
    int accent = AppAppearance.accent(activity);
    LinearLayout outer = new LinearLayout(activity) {
      // Flag value captured when this container was built; the focus handler compares against it
      // to detect a change.
      boolean cabinet = enabled338(activity);
      @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused && cabinet != enabled338(activity)) {
          cabinet = enabled338(activity);
          // Builds a complete new bar, detaches its inner bar (a view can have only one parent)
          // and moves it into this existing container, so the container keeps its place in the
          // layout. Calling create again also overwrites the badges map entries with the new badge
          // views.
          LinearLayout fresh = (LinearLayout) create(activity, selected, badges, select);
          View content = fresh.getChildAt(0);
          fresh.removeView(content);
          removeAllViews();
          addView(content);
        }
      }
    };
    outer.setGravity(Gravity.CENTER);
    outer.setPadding(0, CabinetStyle.dp(activity, 3), 0, CabinetStyle.dp(activity, 3));
    LinearLayout bar = new LinearLayout(activity);
    bar.setPadding(CabinetStyle.dp(activity, 3), CabinetStyle.dp(activity, 2),
        CabinetStyle.dp(activity, 3), CabinetStyle.dp(activity, 2));
    bar.setBackground(CabinetStyle.shape(activity,
        CabinetStyle.dark(activity) ? 0xFF252527 : 0xFFEEEEEF, 36));
    // Example: with the flag on, the target is 350dp, but on a screen 360dp wide the cap is 360 −
    // 40 = 320dp, so the bar is 320dp wide.
    int navigationWidth = enabled338(activity) ? 350 : 286;
    int maximumWidth = Math.min(CabinetStyle.dp(activity, navigationWidth),
        activity.getResources().getDisplayMetrics().widthPixels - CabinetStyle.dp(activity, 40));
    outer.addView(bar,
        new LinearLayout.LayoutParams(maximumWidth, CabinetStyle.dp(activity, 54)));
    // Tab order follows this array; the fourth title exists only when the flag is on.
    String[] titles = enabled338(activity)
        ? new String[]{"\u0427\u0430\u0442\u044b", "\u0417\u0432\u043e\u043d\u043a\u0438",
        "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", "\u041a\u0430\u0431\u0438\u043d\u0435\u0442"}
        : new String[]{"\u0427\u0430\u0442\u044b", "\u0417\u0432\u043e\u043d\u043a\u0438",
        "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438"};
    for (String title : titles) {
      boolean active = title.equals(selected);
      FrameLayout tab = new FrameLayout(activity);
      if (active) tab.setBackground(CabinetStyle.shape(activity,
          CabinetStyle.dark(activity) ? 0xFF3A3A3C : 0xFFDDDDDF, 30));
      TextView caption = new TextView(activity);
      caption.setText(title);
      caption.setTextSize(11);
      caption.setTextColor(active ? accent : DirectoryStyle.ink(activity));
      caption.setTypeface(null, Typeface.BOLD);
      caption.setGravity(Gravity.CENTER);
      // Any title that is not the first, second or fourth one falls back to the settings icon.
      String glyphName = title.equals("\u0427\u0430\u0442\u044b") ? "nav-chat"
          : title.equals("\u0417\u0432\u043e\u043d\u043a\u0438") ? "nav-phone"
              : title.equals("\u041a\u0430\u0431\u0438\u043d\u0435\u0442") ? "briefcase" : "nav-settings";
      LineIcon glyph = new LineIcon(glyphName, active ? accent : DirectoryStyle.ink(activity));
      int glyphSize = CabinetStyle.dp(activity, 22);
      glyph.setBounds(0, 0, glyphSize, glyphSize);
      caption.setCompoundDrawables(null, glyph, null, null);
      caption.setCompoundDrawablePadding(3);
      tab.addView(caption, new FrameLayout.LayoutParams(-1, -1));
      TextView badge = new TextView(activity);
      badge.setTextColor(0xFFFFFFFF);
      badge.setTextSize(11);
      badge.setGravity(Gravity.CENTER);
      badge.setPadding(5, 0, 5, 0);
      badge.setBackground(CabinetStyle.shape(activity, 0xFFDC3545, 12));
      badge.setVisibility(View.GONE);
      FrameLayout.LayoutParams badgeLayout = new FrameLayout.LayoutParams(-2,
          CabinetStyle.dp(activity, 19), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
      // Shifts the top-centred badge right of centre so it sits over the icon's corner.
      badgeLayout.leftMargin = CabinetStyle.dp(activity, 30);
      tab.addView(badge, badgeLayout);
      // The map may be null; entries are keyed by title, so callers can later find the live badge
      // for a tab.
      if (badges != null) badges.put(title, badge);
      tab.setContentDescription(title);
      tab.setSelected(active);
      tab.setOnClickListener(view -> {
        // Tapping the tab that is already selected does nothing.
        if (active) return;
        if (title.equals("\u041a\u0430\u0431\u0438\u043d\u0435\u0442")) {
          // With CLEAR_TOP, if BusinessActivity is already in the task, the activities above it
          // are closed rather than a second copy being stacked.
          activity.startActivity(new Intent(activity, BusinessActivity.class)
              .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else select.choose(title);
      });
      // Skips the pop-in animation when the system has turned animations off.
      if (active && ValueAnimator.areAnimatorsEnabled()) {
        caption.setScaleX(.92f);
        caption.setScaleY(.92f);
        caption.animate().scaleX(1f).scaleY(1f).setDuration(180).start();
      }
      // Zero width with weight 1 gives every tab an equal share of the bar.
      bar.addView(tab, new LinearLayout.LayoutParams(0, -1, 1));
    }
    return outer;
  }
}
