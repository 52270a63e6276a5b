/*
 * Finds a view's visible on-screen rectangle and opens a media screen without transition
 * animation, passing that rectangle as the "mediaOrigin336" extra when it is non-empty.
 */
package am.iri.next;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

final class MediaOrigin {
    static Rect bounds(View view) {
        Rect rect = new Rect();
        return view != null && view.getGlobalVisibleRect(rect) && rect.width() > 0 && rect.height() > 0 ? rect : null;
    }

    static void open(Activity activity, Intent intent, Rect rect) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (rect != null) intent.putExtra("mediaOrigin336", rect);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }
}
