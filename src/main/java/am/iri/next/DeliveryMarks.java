/*
 * Turns a delivery status into a short text marker and draws one or two stroked ticks in place of
 * the ✓ characters. mark produces the text, and apply covers everything from the first ✓ onward
 * with this span. The span draws a second tick when the text holds "✓✓" and uses the other colour
 * when it holds the zero-width space that only "read" adds.
 */
package am.iri.next;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

/** Draws delivery status check marks in place of the ✓ glyphs. */
final class DeliveryMarks extends ReplacementSpan {
    final boolean delivered;
    final boolean read;

    DeliveryMarks(boolean delivered, boolean read) {
        this.delivered = delivered;
        this.read = read;
    }

    @Override public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The width is 0.875 of the text size, whatever characters are covered; at 16 px that is
        // 14.
        return Math.round(paint.getTextSize() * 1.25f * 0.7f);
    }

    @Override public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
                               int y, int bottom, Paint paint) {
        Paint ink = new Paint(paint);
        float size = ink.getTextSize();
        // The ticks are laid out on a 12-unit grid scaled by 0.7. At size 12 the scale is 0.7, the
        // second tick ends 9.8 px right of x, and getSize reports 11.
        float scale = size / 12f * 0.7f;
        ink.setColor(read ? 0xff34b7f1 : 0xff86968f);
        ink.setStrokeWidth(1.4f * scale);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeJoin(Paint.Join.ROUND);
        android.graphics.Path path = new android.graphics.Path();
        float bottom_line = y - scale * 4f;
        path.moveTo(x, bottom_line);
        path.lineTo(x + scale * 3f, y - scale);
        path.lineTo(x + scale * 10f, y - scale * 9f);
        if (delivered) {
            path.moveTo(x + scale * 7f, y - scale);
            path.lineTo(x + scale * 14f, y - scale * 9f);
        }
        canvas.drawPath(path, ink);
    }

    static String mark(String status) {
        return switch (status) {
            case "accepted" -> "✓";
            case "delivered" -> "✓✓";
            // The trailing zero-width space is the only thing apply uses to tell "read" from
            // "delivered".
            case "read" -> "✓✓\u200b";
            case "failed" -> "!";
            case "cancelled" -> "";
            default -> "◷";
        };
    }

    static CharSequence apply(String text) {
        SpannableString span = new SpannableString(text);
        int start = text.indexOf('✓');
        // The span runs to the end of the text, so it also covers the zero-width space. Text
        // before the first ✓ is drawn normally.
        if (start >= 0) span.setSpan(new DeliveryMarks(text.contains("✓✓"), text.contains("\u200b")), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
