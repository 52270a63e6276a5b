package am.iri.next;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The round control buttons of the one-to-one call screen: a circle with a line icon and the
 * label under it, sharing the row equally with its neighbours.
 */
final class CallControls {
    /**
     * Adds the control to row and returns it. kind names the icon ("check", "close", "hangup",
     * "speaker", "mic", "video"); on marks a muted microphone, an enabled camera or an active
     * speaker. primary controls (answer, decline) are larger; danger ones are red.
     */
    static View button(LinearLayout row, String label, String kind, boolean on, boolean primary,
            boolean danger, Runnable action) {
        float density = row.getResources().getDisplayMetrics().density;
        int size = Math.round((primary ? 72 : 56) * density);
        LinearLayout control = new LinearLayout(row.getContext());
        control.setOrientation(LinearLayout.VERTICAL);
        control.setGravity(Gravity.CENTER_HORIZONTAL);
        control.setPadding(0, Math.round(8 * density), 0, Math.round(8 * density));
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        // Answer is green and decline or hang-up red; a switched-on toggle turns white.
        circle.setColor(danger ? 0xFFD84343 : primary ? 0xFF32C978 : on ? 0xFFFFFFFF : 0x33FFFFFF);
        ImageView icon = new ImageView(row.getContext());
        icon.setBackground(circle);
        icon.setImageDrawable(new LineIcon(kind.equals("mic") && on ? "micOff" : kind,
                on && !danger && !primary ? 0xFF101B22 : 0xFFFFFFFF));
        int inset = Math.round(size * 0.27f);
        icon.setPadding(inset, inset, inset, inset);
        control.addView(icon, new LinearLayout.LayoutParams(size, size));
        TextView caption = new TextView(row.getContext());
        caption.setText(label);
        caption.setTextColor(0xFFFFFFFF);
        caption.setTextSize(12);
        caption.setGravity(Gravity.CENTER);
        caption.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        caption.setPadding(0, Math.round(6 * density), 0, 0);
        control.addView(caption);
        control.setContentDescription(label);
        control.setOnClickListener(v -> action.run());
        row.setGravity(Gravity.CENTER);
        row.addView(control, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return control;
    }
}
