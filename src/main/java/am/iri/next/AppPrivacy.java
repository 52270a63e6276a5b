/*
 * Hides app content behind a lock screen, with all state held in static fields shared by every
 * activity. On resume, when the lock is enabled and not yet unlocked, the activity gets
 * FLAG_SECURE and an opaque cover over its decor view, and AppLockActivity is started once.
 * `reveal` removes every cover after unlocking. `stopped` decrements the started count and, when
 * it reaches zero outside an authentication, clears `unlocked` and covers the activity again.
 * `settings` opens a dialog that starts AppLockActivity in configure mode to toggle the
 * preference.
 */
package am.iri.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

/** Covers activities with a lock screen while the app lock is enabled. */
final class AppPrivacy {
  static int started;
  static boolean showing;
  static boolean authenticating;
  static boolean unlocked;
  /**
   * Weak keys let covered activities be garbage-collected. The stored view is what `reveal` later
   * detaches from its parent.
   */
  static final WeakHashMap<Activity, View> covers = new WeakHashMap<>();

  static boolean enabled(Context c) { return c.getSharedPreferences("app-privacy", 0).getBoolean("enabled", false); }
  static boolean exempt(Activity a) {
    return a instanceof AppLockActivity
        || (a instanceof CallActivity && PersonalCalls.get(a).active)
        || (a instanceof GroupCallActivity && GroupCalls.get(a).active);
  }

  static void cover(Activity a) {
    if (!enabled(a) || exempt(a)) return;
    a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    // FLAG_SECURE is re-applied on every call, but the cover view is added at most once per
    // activity.
    if (covers.containsKey(a)) return;
    FrameLayout cover = new FrameLayout(a);
    cover.setBackgroundColor(0xFF101D25);
    // A clickable, focusable cover takes touches and focus, so nothing reaches the activity
    // underneath.
    cover.setClickable(true);
    cover.setFocusable(true);
    TextView label = new TextView(a);
    label.setText("ИРИ заблокирована");
    label.setTextColor(0xFFFFFFFF);
    label.setTextSize(22);
    label.setGravity(Gravity.CENTER);
    cover.addView(label, new FrameLayout.LayoutParams(-1, -1));
    ((ViewGroup) a.getWindow().getDecorView()).addView(cover, new ViewGroup.LayoutParams(-1, -1));
    covers.put(a, cover);
  }

  static void reveal() {
    for (View v : covers.values())
      if (v.getParent() instanceof ViewGroup)
        ((ViewGroup) v.getParent()).removeView(v);
    covers.clear();
  }

  static void resume(Activity a) {
    // When the lock is off, every cover is removed and FLAG_SECURE is cleared, except on
    // AdminActivity, which keeps it.
    if (!enabled(a)) { reveal(); if (!(a instanceof AdminActivity)) a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE); return; }
    a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    if (unlocked) { reveal(); return; }
    if (exempt(a)) return;
    cover(a);
    // Without this guard, each activity resumed while locked would start another lock screen.
    // Nothing here resets `showing`.
    if (!showing) {
      showing = true;
      a.startActivity(new Intent(a, AppLockActivity.class));
    }
  }

  // Once no activity remains started, the lock is re-armed unless an authentication is in progress.
  static void stopped(Activity a) {
    // Clamped at zero, so an unmatched stop cannot make the count negative and delay re-locking.
    started = Math.max(0, started - 1);
    if (started == 0 && !authenticating) {
      unlocked = false;
      cover(a);
    }
  }

  static void settings(Activity a) {
    boolean on = enabled(a);
    new AlertDialog.Builder(a)
        .setTitle("Безопасность")
        .setMessage("Блокировка ИРИ: " + (on ? "включена" : "выключена")
            + "\n\nПри открытии используются отпечаток, поддерживаемая биометрия или код блокировки телефона. Отдельный код для ИРИ не создаётся. Вход в аккаунт сохраняется.")
        .setNegativeButton("Назад", null)
        .setPositiveButton(on ? "Отключить" : "Включить", (d, w) ->
            a.startActivity(new Intent(a, AppLockActivity.class)
                .putExtra("configure", true).putExtra("enable", !on)))
        .show();
  }
}
