/*
 * Shrinks JPEG and PNG photos into a smaller JPEG beside the source, or hands back the original
 * whenever a step refuses or the saving is too small. prepare reads the bounds, takes a small
 * decode to classify the image as text-like, then decodes near the target size, undoes the EXIF
 * orientation and encodes it. Away from wifi the encoder trades quality and size for a 160 KiB
 * target, while on wifi it keeps quality high and gates the result with a PSNR check. The caller's
 * BooleanSupplier is polled between costly steps, and cancellation surfaces as an IOException.
 */
package am.iri.next;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.function.BooleanSupplier;

final class NativePhotoPreparation {
private static final int MIN_LONG_EDGE = 1600;
private static final int TEXT_MIN_LONG_EDGE = 4096;
private static final int SHORT_EDGE_LIMIT = 512;
private static final long MAX_SOURCE_PIXELS = 250L * 1000 * 1000;
private static final long MAX_TEXT_SOURCE_PIXELS = 12_000_000L;
/**
 * 16 × 1024 × 1024 = 16,777,216 pixels, which is 64 MiB at the four bytes per pixel of ARGB_8888.
 */
private static final long MAX_FULL_DECODE_PIXELS = 16L * 1024 * 1024;
private static final int MAX_SOURCE_EDGE = 50_000;
private static final int TEXT_MIN_TARGET_JPEG_QUALITY = 93;
private static final int GENERAL_MIN_TARGET_JPEG_QUALITY = 82;
private static final int ABSOLUTE_MIN_JPEG_QUALITY = 42;
private static final int MAX_TARGET_JPEG_SIZE = 160 * 1024;
private static final double MAX_FULL_DECODE_PSNR_FLOOR = 35.0;
private static final double MAX_FULL_DECODE_PSNR_FLOOR_TEXT = 40.0;
/**
 * Polled between expensive steps, so a caller can stop work by flipping the supplier or
 * interrupting the thread.
 */
private static void check(BooleanSupplier active) throws IOException {
if(!active.getAsBoolean() || Thread.currentThread().isInterrupted()) {
throw new IOException("Media preparation cancelled");
}
}
static Result prepare(File source, String mime, boolean wifi, BooleanSupplier active) throws Exception {
		var started = SystemClock.elapsedRealtime();
		var size = source.length();
		check(active);
// Only JPEG and PNG are handled, and files under 163,840 bytes are returned as they are.
if((!"image/jpeg".equalsIgnoreCase(mime) && !"image/png".equalsIgnoreCase(mime)) || size < MAX_TARGET_JPEG_SIZE) return unchanged(source, started);
var search = new BitmapFactory.Options();
search.inJustDecodeBounds = true;
BitmapFactory.decodeFile(source.getPath(), search);
int width = search.outWidth, height = search.outHeight;
var textHeavy = false;
var target = wifi ? TEXT_MIN_LONG_EDGE : MIN_LONG_EDGE;
// A failed bounds decode leaves outWidth at -1, so an unreadable file also exits here.
if(width < 1 || height < 1 || width > MAX_SOURCE_EDGE || height > MAX_SOURCE_EDGE || ((long) width * height) > MAX_SOURCE_PIXELS) return unchanged(source, started);
var compressed = decode(source, SHORT_EDGE_LIMIT);
if(compressed == null) return unchanged(source, started);
try {
textHeavy = textLike(compressed);
} finally {
compressed.recycle();
}
// Text-like images on wifi keep their full long edge, so they are re-encoded without downscaling.
if(textHeavy && wifi) target = Math.max(width, height);
if(((long) width * height) > MAX_TEXT_SOURCE_PIXELS && textHeavy && wifi) return unchanged(source, started);
ExifInterface exif;
try {
exif = new ExifInterface(source.getPath());
} catch(IOException e) {
// A JPEG whose EXIF cannot be read is left alone, since its orientation would be unknown.
if(!"image/png".equalsIgnoreCase(mime)) return unchanged(source, started);
// Unreadable metadata is tolerated for PNG only; no rotation is applied then.
exif = null;
}
var orientation = exif != null ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) : ExifInterface.ORIENTATION_NORMAL;
Bitmap bitmap = null, resized = null, reference = null, restored = null;
File candidate = null;
var candidateCreated = false;
Bitmap copyTo = null;
try {
check(active);
bitmap = decode(source, target);
if(bitmap == null) return unchanged(source, started);
// JPEG cannot store transparency, so any pixel with alpha below 0xFF keeps the original; rows are
// scanned one at a time to bound memory.
if(bitmap.hasAlpha()) {
// hasAlpha() is metadata, not evidence. A PNG may advertise alpha while every sample is opaque.
var pixels = new int[bitmap.getWidth()];
for(var y = 0; y < bitmap.getHeight(); y++) {
bitmap.getPixels(pixels, 0, pixels.length, 0, y, pixels.length, 1);
for(var pixel : pixels) if((pixel >>> 24) != 0xFF) return unchanged(source, started);
}
bitmap.setHasAlpha(false);
}
if(Build.VERSION.SDK_INT >= 34 && bitmap.hasGainmap()) return unchanged(source, started);
if(bitmap.getColorSpace() != null && !bitmap.getColorSpace().isSrgb()) return unchanged(source, started);
// For a 4000×3000 source with target 1600, decode yields 2000×1500 and scale is 0.8, giving
// 1600×1200; scale never exceeds 1, so images are never enlarged.
double scale = Math.min(1d, target / (double) Math.max(bitmap.getWidth(), bitmap.getHeight()));
Bitmap source0;
if(scale < 1d) source0 = resized = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) Math.round(bitmap.getWidth() * scale)), Math.max(1, (int) Math.round(bitmap.getHeight() * scale)), true);
else source0 = bitmap;
Matrix matrix = new Matrix();
// NORMAL, UNDEFINED and unknown values leave the matrix as identity, so no rotated copy is made.
switch(orientation) {
case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270);
case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
case ExifInterface.ORIENTATION_TRANSPOSE -> {
matrix.setRotate(90);
matrix.postScale(-1, 1);
}
case ExifInterface.ORIENTATION_TRANSVERSE -> {
matrix.setRotate(270);
matrix.postScale(-1, 1);
}
}
Bitmap source1;
if(!matrix.isIdentity()) source1 = copyTo = Bitmap.createBitmap(source0, 0, 0, source0.getWidth(), source0.getHeight(), matrix, true);
else source1 = source0;
// candidateCreated stays true until success, so the finally block deletes the candidate on any
// early return or exception.
candidate = new File(source.getParentFile(), "photo-" + UUID.randomUUID() + ".jpg");
candidateCreated = true;
check(active);
var floor = wifi ? TEXT_MIN_TARGET_JPEG_QUALITY : ABSOLUTE_MIN_JPEG_QUALITY;
var quality = wifi ? 93 : 82;
byte[] encoded = null;
// Off wifi this tries qualities 82, 77, …, 42 until one fits; on wifi the single quality-93 encode
// always breaks out at once.
while(quality >= floor) {
var output = new ByteArrayOutputStream();
if(!source1.compress(Bitmap.CompressFormat.JPEG, quality, output)) return unchanged(source, started);
encoded = output.toByteArray();
if(wifi || encoded.length <= MAX_TARGET_JPEG_SIZE) break;
quality -= 5;
}
// When lowering the quality alone cannot meet the size target, encode a smaller copy instead.
if(!wifi && encoded.length > MAX_TARGET_JPEG_SIZE) {
var maxEdge = 960d;
if(Math.max(source1.getWidth(), source1.getHeight()) > maxEdge) {
var secondary = maxEdge / Math.max(source1.getWidth(), source1.getHeight());
// For 1600×1200 the factor is 0.6, giving 960×720; the truncating cast can drop a pixel.
reference = Bitmap.createScaledBitmap(source1, Math.max(1, (int) (source1.getWidth() * secondary)), Math.max(1, (int) (source1.getHeight() * secondary)), true);
var secondaryQuality = 77;
try {
while(secondaryQuality >= floor) {
check(active);
var output = new ByteArrayOutputStream();
reference.compress(Bitmap.CompressFormat.JPEG, secondaryQuality, output);
encoded = output.toByteArray();
if(encoded.length <= MAX_TARGET_JPEG_SIZE) break;
secondaryQuality -= 5;
}
} finally {
reference.recycle();
reference = null;
}
}
}
try(var output = new FileOutputStream(candidate)) {
output.write(encoded);
// Syncing makes sure the bytes are on disk before the length check and re-decode read the file
// back.
output.getFD().sync();
}
check(active);
// The candidate must be at least 20% smaller than the source, or it is discarded.
if(candidate.length() >= size * 0.80d) return unchanged(source, started);
reference = decode(candidate, SHORT_EDGE_LIMIT);
if(reference == null) return unchanged(source, started);
// Scaling the prepared bitmap to the candidate's small decode lets psnr compare images of the same
// size.
restored = Bitmap.createScaledBitmap(source1, reference.getWidth(), reference.getHeight(), true);
// Compare a small decode of the written candidate against the prepared bitmap.
var score = psnr(restored, reference);
// Only wifi output is quality-gated: 40 dB for text-like images, 35 dB otherwise.
if(wifi && score < (textHeavy ? MAX_FULL_DECODE_PSNR_FLOOR_TEXT : MAX_FULL_DECODE_PSNR_FLOOR)) return unchanged(source, started);
check(active);
var result = new Result(candidate, true, size, SystemClock.elapsedRealtime() - started, score);
candidateCreated = false;
return result;
} finally {
// The identity checks keep one object from being recycled twice in case createScaledBitmap
// returned its input unchanged.
if(restored != null && restored != copyTo && restored != resized && restored != bitmap) restored.recycle();
if(reference != null) reference.recycle();
if(copyTo != null && copyTo != resized) copyTo.recycle();
if(resized != null && resized != bitmap) resized.recycle();
if(bitmap != null) bitmap.recycle();
if(candidateCreated && candidate != null) candidate.delete();
}
}
private static Result unchanged(File source, long started) { return new Result(source, false, source.length(), SystemClock.elapsedRealtime() - started, Double.POSITIVE_INFINITY); }
/**
 * Halves the sample size while the long edge could still halve and stay at or above
 * minimumLongEdge, or while the sampled pixel count exceeds MAX_FULL_DECODE_PIXELS. A 4000×3000
 * file with minimum 512 gets sample 4 (1000×750); with minimum 1600 it gets sample 2.
 */
private static Bitmap decode(File source, int minimumLongEdge) {
var options = new BitmapFactory.Options();
options.inJustDecodeBounds = true;
BitmapFactory.decodeFile(source.getPath(), options);
var sample = 1;
while(Math.max(options.outWidth, options.outHeight) / (sample * 2) >= minimumLongEdge || (long) ((options.outWidth + sample - 1) / sample) * ((options.outHeight + sample - 1) / sample) > MAX_FULL_DECODE_PIXELS) sample *= 2;
options.inJustDecodeBounds = false;
options.inSampleSize = sample;
options.inPreferredConfig = Bitmap.Config.ARGB_8888;
return BitmapFactory.decodeFile(source.getPath(), options);
}
/**
 * Visits every other pixel on odd rows and columns and compares it with its left and upper
 * neighbours. It reports text when more than 7.5% of samples have a luma step above 65, or more
 * than 68% are near black (<45) or near white (>210).
 */
static boolean textLike(Bitmap bitmap) {
var sampled = 0;
var edge = 0;
var structured = 0;
for(var y = 1; y < bitmap.getHeight(); y += 2) for(var x = 1; x < bitmap.getWidth(); x += 2) {
var current = luma(bitmap.getPixel(x, y));
var left = luma(bitmap.getPixel(x - 1, y));
var up = luma(bitmap.getPixel(x, y - 1));
sampled++;
if(current < 45 || current > 210) structured++;
var gradient = Math.max(Math.abs(current - left), Math.abs(current - up));
if(gradient > 65) edge++;
}
return sampled > 0 && (edge > sampled * 0.075 || structured > sampled * 0.68);
}
/**
 * Mean squared error over the blue, green and red channels, with alpha ignored, sampled every
 * stride pixels; stride is 1 for images up to 1023 on the long edge. It returns 0 for mismatched
 * sizes and infinity for identical samples.
 */
static double psnr(Bitmap first, Bitmap second) {
if(first.getWidth() != second.getWidth() || first.getHeight() != second.getHeight()) return 0;
var stride = Math.max(1, Math.max(first.getWidth(), first.getHeight()) / 512);
double error = 0;
long samples = 0;
for(var y = 0; y < first.getHeight(); y += stride) for(var x = 0; x < first.getWidth(); x += stride) {
int a = first.getPixel(x, y), b = second.getPixel(x, y);
for(var shift = 0; shift <= 16; shift += 8) {
double difference = ((a >> shift) & 255) - ((b >> shift) & 255);
error += difference * difference;
samples++;
}
}
return error == 0 ? Double.POSITIVE_INFINITY : 10 * Math.log10(samples * 255d * 255d / error);
}
/**
 * Weights 77 + 150 + 29 sum to 256, so the shift by 8 gives a weighted average from 0 to 255.
 */
private static int luma(int color) { return (((color >> 16) & 255) * 77 + ((color >> 8) & 255) * 150 + (color & 255) * 29) >> 8; }
/**
 * Outcome of prepare; when changed is false the file is the source itself and psnr is infinity.
 */
static final class Result {
final File file; final boolean changed; final long before; final long after; final long millis; final double psnr;
/**
 * after is read from the file's length when the result is built, so it reflects the bytes on disk
 * at that moment.
 */
Result(File file, boolean changed, long before, long millis, double psnr) { this.file = file; this.changed = changed; this.before = before; after = file.length(); this.millis = millis; this.psnr = psnr; }
}
}
