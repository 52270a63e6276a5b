/*
 * Returns a window's system bar insets as a Rect, adding the keyboard area on Android 11 and later
 * when asked.
 */
package am.iri.next;

import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.WindowInsets;

final class SafeInsets {
    private SafeInsets() { }

    static Rect read(WindowInsets insets, boolean includeKeyboard) {
        // On older versions the keyboard flag is not used, and the deprecated system window insets
        // are read instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int sides = WindowInsets.Type.systemBars()
                    | (includeKeyboard ? WindowInsets.Type.ime() : 0);
            Insets value = insets.getInsets(sides);
            return new Rect(value.left, value.top, value.right, value.bottom);
        }
        @SuppressWarnings("deprecation")
        Rect legacy = new Rect(
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom());
        return legacy;
    }
}
