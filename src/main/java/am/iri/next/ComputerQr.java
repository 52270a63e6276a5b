/*
 * Decodes a QR code from a grayscale luminance frame and returns its text only when that text
 * parses as a ComputerLink, otherwise null. It first tries a single-code read with TRY_HARDER. If
 * that fails or the text is not a link, a multi-code pass over the same bitmap keeps only valid
 * links and returns one only when they all carry identical text.
 */
package am.iri.next;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

public final class ComputerQr {
    private ComputerQr() { }
    public static String decode(byte[] luminance, int width, int height) {
        // A frame is rejected if it is empty, larger than 1920×1080 pixels, or if its buffer
        // length is not exactly width×height; the products are taken as long so they cannot
        // overflow int.
        if (width < 1 || height < 1 || (long) width * height > 1920L * 1080L || luminance == null || luminance.length != (long) width * height) return null;
        // The whole frame is the crop area, and this one bitmap is shared by both passes.
        BinaryBitmap source = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        QRCodeReader single = new QRCodeReader();
        try {
            String result = single.decode(source, hints).getText();
            // parse serves only as a check here: if it throws, control falls to the catch and the
            // multi-code pass.
            ComputerLink.parse(result);
            return result;
        } catch (Exception unreadOrNotALink) {
            // The code read first may be another one in view: the pass below reads each.
        } finally { single.reset(); }
        // Several codes in view: accept only if all valid ones agree.
        try {
            String selected = null;
            for (Result item : new QRCodeMultiReader().decodeMultiple(source, hints)) {
                try {
                    String text = item.getText();
                    ComputerLink.parse(text);
                    // A second valid link with different text makes the answer ambiguous, so the
                    // result is null; repeats of the same text are accepted.
                    if (selected != null && !selected.equals(text)) return null;
                    selected = text;
                } catch (Exception ignored) { }
            }
            // Stays null if no decoded item parsed as a link.
            return selected;
        } catch (ReaderException noUniqueQr) {
            return null;
        }
    }
}
