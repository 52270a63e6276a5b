/*
 * Stand-in for a device's PDF writer (android.graphics.pdf.PdfDocument, native on a device;
 * Robolectric never makes its native document). Each page's canvas draws into a bitmap of the page
 * size (one pixel a point) within the page's content area; finishing the page puts that picture,
 * unchanged, on a pdfbox page of that size, and writeTo saves the pages as one PDF. What a canvas
 * draws reaches the bitmap in Robolectric's native graphics mode. Named in robolectric.properties,
 * so every run has it.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class PdfDocumentStandIn {
    private final PDDocument written = new PDDocument();
    private Bitmap drawn;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        drawn = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(drawn);
        Rect content = info.getContentRect();
        canvas.clipRect(content);
        canvas.translate(content.left, content.top);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) throws IOException {
        int w = drawn.getWidth(), h = drawn.getHeight();
        int[] pixels = new int[w * h];
        drawn.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        picture.setRGB(0, 0, w, h, pixels, 0, w);
        PDPage target = new PDPage(new PDRectangle(w, h));
        written.addPage(target);
        PDImageXObject image = LosslessFactory.createFromImage(written, picture);
        try (PDPageContentStream out = new PDPageContentStream(written, target)) {
            out.drawImage(image, 0, 0, w, h);
        }
        ReflectionHelpers.callInstanceMethod(page, "finish");
        drawn.recycle();
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        written.save(out);
    }

    @Implementation
    protected void close() throws IOException {
        written.close();
    }
}
