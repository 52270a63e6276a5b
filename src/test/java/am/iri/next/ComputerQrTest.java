/*
 * Checks that ComputerQr.decode, given a grey-scale camera frame and its width and height, returns
 * the text of a QR code only when ComputerLink.parse accepts it as a pairing link, and null
 * otherwise. The frame helper renders the text into a 480 by 480 QR matrix. It turns each module
 * into one luminance byte, row by row, in the same y * width + x layout that decode is fed.
 */
package am.iri.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

/** The camera's frames reach ComputerQr.decode, which keeps only what ComputerLink.parse takes for a pairing code. */
public class ComputerQrTest {
    /**
     * A well-formed pairing text. The rejected variants below are made from it by changing the
     * version or dropping its last character.
     */
    static final String PAIRING = "iri://link-computer?v=1&id=6f1c2b9e-3d4a-4c5b-8e7f-0a1b2c3d4e5f&key="
            + "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08";

    /** A 480 × 480 camera frame (luminance) showing the QR code of text. */
    static byte[] frame(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480);
        byte[] luminance = new byte[480 * 480];
        // Pixel (x, y) lands at y * 480 + x, and BitMatrix.get takes x first. A set module becomes
        // black (0) and an empty one white (255).
        for (int y = 0; y < 480; y++) for (int x = 0; x < 480; x++) luminance[y * 480 + x] = (byte) (code.get(x, y) ? 0 : 255);
        return luminance;
    }

    @Test
    public void onlyAPairingCodeIsTakenFromTheCamera() throws Exception {
        assertEquals(PAIRING, ComputerQr.decode(frame(PAIRING), 480, 480));
        assertNull(ComputerQr.decode(frame("https://messenger.example/"), 480, 480));
        // A version other than 1 and a text one character short both give null, so decode does not
        // accept on the scheme alone.
        assertNull(ComputerQr.decode(frame(PAIRING.replace("v=1", "v=2")), 480, 480));
        assertNull(ComputerQr.decode(frame(PAIRING.substring(0, PAIRING.length() - 1)), 480, 480));
    }

    @Test
    public void anotherCodeAboveThePairingCodeIsSkipped() throws Exception {
        // Two frames stacked vertically: the first 480 rows hold another code and the next 480
        // hold the pairing code. This gives a frame 480 wide and 960 high in which decode still
        // has to return the pairing text.
        byte[] both = new byte[480 * 960];
        System.arraycopy(frame("https://messenger.example/"), 0, both, 0, 480 * 480);
        System.arraycopy(frame(PAIRING), 0, both, 480 * 480, 480 * 480);
        assertEquals(PAIRING, ComputerQr.decode(both, 480, 960));
    }
}
