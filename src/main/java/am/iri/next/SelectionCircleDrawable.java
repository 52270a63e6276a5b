/*
 * Draws a 24dp selection circle whose look follows the drawable state: a green ring when
 * unchecked, a filled green disc with a white check mark when state_checked is present.
 * onStateChange invalidates on every change so draw reads the new state; all geometry scales from
 * the bounds.
 */
package am.iri.next;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

// Круглый индикатор выбора: контур без отметки, заливка с галочкой в состоянии state_checked.
final class SelectionCircleDrawable extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final int size;

    SelectionCircleDrawable(Context context) {
        // 24dp converted to pixels, e.g. 72 px at density 3.
        size = Math.round(24f * context.getResources().getDisplayMetrics().density);
    }

    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }
    @Override protected boolean onStateChange(int[] states) { invalidateSelf(); return true; }
    @Override public boolean isStateful() { return true; }
    /**
     * Alpha and color filters are ignored; colors are fixed in draw.
     */
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    @Override public void draw(Canvas canvas) {
        boolean checked = false;
        for (int state : getState()) if (state == android.R.attr.state_checked) checked = true;
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX(), cy = bounds.exactCenterY();
        // 40% of the shorter side leaves room for the stroke: 72 px bounds give radius 28.8 and
        // ring stroke about 3.7.
        float radius = Math.min(bounds.width(), bounds.height()) * .40f;

        paint.setColor(0xFF008069);
        paint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE);
        // The ring stroke never goes below 1 px.
        paint.setStrokeWidth(Math.max(1f, radius * .13f));
        canvas.drawCircle(cx, cy, radius, paint);
        if (!checked) return;

        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius * .17f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        Path path = new Path();
        // Check-mark points are fractions of the radius so the mark scales with the circle: left,
        // bottom, then up to the right.
        path.moveTo(cx - radius * .48f, cy);
        path.lineTo(cx - radius * .12f, cy + radius * .35f);
        path.lineTo(cx + radius * .50f, cy - radius * .36f);
        canvas.drawPath(path, paint);
    }
}
