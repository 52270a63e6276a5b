/*
 * Shrinks large photos, returning meta unchanged whenever shrinking does not apply or does not pay
 * off. Only JPEG, HEIC and HEIF files larger than 1 MiB whose longer side exceeds 4096 pixels are
 * decoded. They are scaled so the longer side becomes 4096 and re-encoded as JPEG at quality 90
 * into a file named by the original's hash. The result is kept only if it is at least 20% smaller.
 */
package am.iri.next;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.json.JSONObject;

final class CabinetPhoto {
    static JSONObject prepare(Context context, JSONObject meta) throws Exception {
        String type = meta.optString("mime");
        if (!Arrays.asList("image/jpeg", "image/heic", "image/heif").contains(type))
            return meta;
        File original = ConversationFiles.file(context, meta);
        if (original.length() <= 1024 * 1024) return meta;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(original.getPath(), bounds);
        // Only bounds are decoded here, so no pixels are loaded for images already small enough.
        if (Math.max(bounds.outWidth, bounds.outHeight) <= 4096) return meta;
        Bitmap bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(original),
                (decoder, info, source) -> {
                    int width = info.getSize().getWidth(), height = info.getSize().getHeight();
                    // Example: 6000×4000 gives scale about 0.683 and a 4096×2731 target; Math.max
                    // keeps each side at least 1.
                    double scale = Math.min(1, 4096D / Math.max(width, height));
                    decoder.setTargetSize(Math.max(1, (int) Math.round(width * scale)),
                            Math.max(1, (int) Math.round(height * scale)));
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                });
        File output = new File(MediaTransfer.root(context),
                "cabinet-photo-" + CabinetDocuments.hash(original) + ".jpg");
        try {
            // Images with alpha keep the original meta; the finally block still recycles the
            // bitmap.
            if (bitmap.hasAlpha()) return meta;
            try (OutputStream stream = new FileOutputStream(output)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream))
                    throw new IOException("Encode failed");
            }
            // Example: a 3,000,000-byte original needs output under 2,400,000 bytes, otherwise the
            // new file is deleted.
            if (output.length() >= original.length() * 0.8) {
                output.delete();
                return meta;
            }
            // A new JSONObject is parsed from meta's text, so the caller's meta keeps its values.
            // The last extension of the name is replaced, turning "IMG_1.heic" into "IMG_1.jpg",
            // and a missing name becomes "Фото.jpg".
            return new JSONObject(meta.toString()).put("localFile", output.getName())
                    .put("mime", "image/jpeg")
                    .put("name", meta.optString("name", "Фото").replaceFirst("\\.[^.]+$", "")
                            + ".jpg");
        } finally {
            bitmap.recycle();
        }
    }
}
