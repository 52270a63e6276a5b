package am.iri.next;

import android.view.View;
import android.widget.LinearLayout;

/** The round control buttons of the group call screen: the same controls as the one-to-one screen. */
final class CallControls266 {
    static View button(LinearLayout row, String label, String kind, boolean on, boolean primary,
            boolean danger, Runnable action) {
        return CallControls.button(row, label, kind, on, primary, danger, action);
    }
}
