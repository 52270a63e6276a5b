/*
 * Draws small line-art icons as an Android Drawable. The kind string picks one shape from a
 * switch, and the shapes are drawn on a 24 by 24 grid that is scaled to fill the bounds. A kind
 * ending in "-off" draws its base shape with a diagonal strike over it. The colour's own alpha is
 * multiplied by the alpha set through setAlpha. A single Paint is reused, and draw sets its
 * colour, stroke and style again on every call.
 */
package am.iri.next;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class LineIcon extends Drawable {
    /**
     * Must not be null, because draw calls endsWith on it; any name the switch does not know draws
     * a plus sign.
     */
    final String kind;
    final int color;
    /**
     * Filled cases switch this paint to FILL and leave it there, which is why draw resets the
     * style before every switch.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Drawable-level alpha from 0 to 255, kept separately so draw can scale the colour's own alpha
     * by it.
     */
    private int alpha = 255;
    LineIcon(String kind, int color) {
        this.kind = kind;
        this.color = color;
    }
    @Override public void draw(Canvas canvas) {
        // Paired with the restore at the end, so the translate and scale below do not reach the
        // caller's canvas.
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Maps the 24-unit design grid onto the bounds, for example 48x48 bounds give a scale of
        // 2. The scale also applies to the stroke, so its 1.8 units become 3.6 pixels.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        paint.setColor(color);
        // Combines both alphas with integer maths: a colour alpha of 128 with a drawable alpha of
        // 128 gives 128*128/255 = 64.
        paint.setAlpha(Color.alpha(color) * alpha / 255);
        paint.setStrokeWidth(1.8f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        boolean muted = kind.endsWith("-off");
        // Strips the four-character suffix, so "mic-off" draws the "mic" shape and gets its strike
        // after the switch.
        String shape = muted ? kind.substring(0, kind.length() - 4) : kind;
        switch (shape) {
            case "search": canvas.drawCircle(10, 10, 6.5f, paint); canvas.drawLine(15, 15, 22, 22, paint); break;
            case "back": canvas.drawLine(15, 4, 7, 12, paint); canvas.drawLine(7, 12, 15, 20, paint); break;
            // filled handset, falls through to the phone outline
            case "nav-phone": paint.setStyle(Paint.Style.FILL);
            // Reached stroked from "phone", or filled when it falls through from "nav-phone"; both
            // use the same outline.
            case "phone": {
                Path handset = new Path();
                handset.moveTo(5, 3);
                handset.lineTo(8, 3);
                handset.lineTo(10, 8);
                handset.lineTo(7, 10);
                handset.cubicTo(8, 14, 10, 16, 14, 17);
                handset.lineTo(16, 14);
                handset.lineTo(21, 17);
                handset.lineTo(21, 20);
                handset.cubicTo(13, 25, 0, 11, 3, 4);
                handset.close();
                canvas.drawPath(handset, paint);
                break;
            }
            case "video": canvas.drawRoundRect(2,5,16,19,3,3,paint); Path p = new Path(); p.moveTo(16,10); p.lineTo(22,6); p.lineTo(22,18); p.lineTo(16,14); canvas.drawPath(p,paint); break;
            case "chat": canvas.drawRoundRect(3,3,21,18,5,5,paint); canvas.drawLine(7,18,5,22,paint); canvas.drawLine(5,22,12,18,paint); break;
            case "people": canvas.drawCircle(8,7,3,paint); canvas.drawCircle(17,8,2.5f,paint); canvas.drawArc(2,13,14,23,180,180,false,paint); canvas.drawArc(13,14,23,23,190,160,false,paint); break;
            case "bell": canvas.drawArc(5,3,19,20,180,180,false,paint); canvas.drawLine(5,10,4,19,paint); canvas.drawLine(19,10,20,19,paint); canvas.drawLine(4,19,20,19,paint); canvas.drawArc(9,18,15,24,0,180,false,paint); break;
            // Each tick is drawn inside its own save and restore, so the eight 45-degree rotations
            // about the centre do not add up.
            case "settings": canvas.drawCircle(12,12,7,paint); canvas.drawCircle(12,12,3,paint); for(int i=0;i<8;i++){canvas.save();canvas.rotate(i*45,12,12);canvas.drawLine(12,2,12,5,paint);canvas.restore();} break;
            case "folder": canvas.drawRoundRect(2,6,22,21,3,3,paint); canvas.drawLine(3,6,3,3,paint); canvas.drawLine(3,3,10,3,paint); canvas.drawLine(10,3,14,6,paint); break;
            case "minimize": canvas.drawLine(3,3,9,9,paint); canvas.drawLine(9,9,9,3,paint); canvas.drawLine(9,9,3,9,paint); canvas.drawLine(21,21,15,15,paint); canvas.drawLine(15,15,21,15,paint); canvas.drawLine(15,15,15,21,paint); break;
            case "flip": canvas.drawArc(3,3,21,21,30,280,false,paint); canvas.drawLine(20,5,20,11,paint); canvas.drawLine(20,11,14,9,paint); break;
            case "close": canvas.drawLine(5,5,19,19,paint); canvas.drawLine(19,5,5,19,paint); break;
            case "send": Path s=new Path(); s.moveTo(3,3); s.lineTo(22,12); s.lineTo(3,21); s.lineTo(7,12); s.close(); canvas.drawPath(s,paint); canvas.drawLine(7,12,21,12,paint); break;
            case "camera": canvas.drawRoundRect(2,6,22,21,3,3,paint); canvas.drawCircle(12,13,4,paint); canvas.drawLine(7,6,9,3,paint); canvas.drawLine(9,3,15,3,paint); canvas.drawLine(15,3,17,6,paint); break;
            // Has no break: it draws its slash first and then falls into "mic", so the microphone
            // is drawn over it.
            case "micOff": canvas.drawLine(3,3,21,21,paint);
            case "mic": canvas.drawRoundRect(9,2,15,15,3,3,paint); canvas.drawArc(6,6,18,19,0,180,false,paint); canvas.drawLine(12,19,12,22,paint); break;
            case "speaker": Path sp=new Path(); sp.moveTo(3,9); sp.lineTo(7,9); sp.lineTo(12,5); sp.lineTo(12,19); sp.lineTo(7,15); sp.lineTo(3,15); sp.close(); canvas.drawPath(sp,paint); canvas.drawArc(10,4,23,20,-60,120,false,paint); break;
            case "hangup": Path h=new Path(); h.moveTo(3,15); h.cubicTo(3,6,21,6,21,15); h.lineTo(16,15); h.lineTo(16,12); h.cubicTo(13,11,11,11,8,12); h.lineTo(8,15); h.close(); canvas.drawPath(h,paint); break;
            case "desktop": canvas.drawRoundRect(2,3,22,17,2,2,paint); canvas.drawLine(12,17,12,22,paint); canvas.drawLine(7,22,17,22,paint); break;
            case "refresh": canvas.drawArc(3,3,21,21,40,285,false,paint); canvas.drawLine(20,3,20,9,paint); canvas.drawLine(20,9,14,9,paint); break;
            case "nav-chat": paint.setStyle(Paint.Style.FILL); canvas.drawOval(2,2,22,19,paint); Path tail=new Path(); tail.moveTo(6,15); tail.lineTo(4,23); tail.quadTo(11,21,13,17); tail.close(); canvas.drawPath(tail,paint); break;
            case "nav-settings": {
                paint.setStyle(Paint.Style.FILL);
                Path rim = new Path();
                // With EVEN_ODD, the area inside the inner circle counts twice and is left empty.
                // The result is a filled ring from radius 3.3 to radius 8.
                rim.setFillType(Path.FillType.EVEN_ODD);
                rim.addCircle(12, 12, 8.0f, Path.Direction.CW);
                rim.addCircle(12, 12, 3.3f, Path.Direction.CCW);
                canvas.drawPath(rim, paint);
                for (int i = 0; i < 8; i++) {
                    canvas.save();
                    canvas.rotate(i * 45, 12, 12);
                    // Each tooth reaches from y 0.7 to 5.2, past the ring's outer edge at y 4 (12
                    // minus 8), so the tooth joins the rim.
                    canvas.drawRoundRect(10, 0.7f, 14, 5.2f, 1, 1, paint);
                    canvas.restore();
                }
                break;
            }
            case "person": canvas.drawCircle(12,12,10,paint); canvas.drawCircle(12,8,3,paint); canvas.drawArc(6,13,18,23,180,180,false,paint); break;
            case "briefcase": canvas.drawRoundRect(2,7,22,21,3,3,paint); canvas.drawRoundRect(8,3,16,7,2,2,paint); canvas.drawLine(2,12,22,12,paint); canvas.drawLine(10,12,14,12,paint); break;
            case "check": canvas.drawLine(5,12,10,17,paint); canvas.drawLine(10,17,20,6,paint); break;
            case "lock": canvas.drawRoundRect(5,10,19,22,3,3,paint); canvas.drawArc(7,1,17,15,180,180,false,paint); break;
            case "info": canvas.drawCircle(12,12,10,paint); canvas.drawLine(12,10,12,17,paint); canvas.drawCircle(12,6,0.8f,paint); break;
            case "trash": canvas.drawLine(3,5,21,5,paint); canvas.drawRoundRect(6,5,18,22,2,2,paint); canvas.drawLine(9,2,15,2,paint); break;
            case "compose": canvas.drawLine(4,4,12,4,paint); canvas.drawLine(4,4,4,21,paint); canvas.drawLine(4,21,21,21,paint); canvas.drawLine(21,21,21,13,paint); canvas.drawLine(10,14,20,4,paint); canvas.drawLine(20,4,23,7,paint); canvas.drawLine(23,7,13,17,paint); canvas.drawLine(13,17,9,18,paint); canvas.drawLine(9,18,10,14,paint); break;
            // The loop places three dots, at y 5, 12 and 19.
            case "more": paint.setStyle(Paint.Style.FILL); for(int y=5;y<22;y+=7) canvas.drawCircle(12,y,1.5f,paint); break;
            // As the last case it needs no break. Unknown kinds, and suffixes other than "-off",
            // end up here.
            default: canvas.drawLine(12,3,12,21,paint); canvas.drawLine(3,12,21,12,paint);
        }
        if (muted) {
            // Puts the style back to STROKE, since filled cases such as "nav-chat" or "more" leave
            // the paint in FILL.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(3, 3, 21, 21, paint);
        }
        canvas.restore();
    }
    /**
     * The paint alpha set here is replaced on the next draw by the combined value. The alpha field
     * is what lasts.
     */
    @Override public void setAlpha(int alpha) { this.alpha = alpha; paint.setAlpha(alpha); }
    /**
     * The filter stays on the shared paint, because draw never clears or resets it.
     */
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    /**
     * Reported as translucent because the shapes cover only part of the bounds, and their alpha
     * can be reduced.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
