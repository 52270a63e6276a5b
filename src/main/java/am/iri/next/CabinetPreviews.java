/*
 * Shows previews of bound documents in their ImageViews, loading at most one at a time. bind maps
 * each view to its JSON object, and pump runs before every draw of the watched root and after each
 * bind. pump clears hidden views, sets cached bitmaps and hands the first visible uncached one to
 * the worker thread. The worker's result comes back on the UI thread, which alone touches the
 * cache, the pending and failed sets and the view map, and then pumps again.
 */
package am.iri.next;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.LruCache;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class CabinetPreviews implements AutoCloseable {
    final Activity activity;
    final CabinetDocuments client;
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Sized by bitmap bytes, so 3 << 20 caps the cache at 3,145,728 bytes of pixels; the least
     * recently used previews are evicted first.
     */
    final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(3 << 20) {
        protected int sizeOf(String k, Bitmap v) {
            return v.getByteCount();
        }
    };
    final Set<String> pending = new HashSet<>(), failed = new HashSet<>();
    final LinkedHashMap<ImageView, JSONObject> views = new LinkedHashMap<>();
    View root;
    ViewTreeObserver.OnPreDrawListener listener;
    boolean closed;

    CabinetPreviews(Activity activity, CabinetDocuments client) {
        this.activity = activity;
        this.client = client;
    }

    void watch(View value) {
        root = value;
        // Returning true lets the draw go ahead, so pump runs once per frame while the root is
        // drawn.
        listener = () -> {
            pump();
            return true;
        };
        value.getViewTreeObserver().addOnPreDrawListener(listener);
    }

    void clearViews() {
        views.clear();
    }

    void bind(ImageView image, JSONObject object) {
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        views.put(image, object);
        // Posted so the check runs after the view has been laid out and its visible rectangle is
        // known.
        image.post(this::pump);
    }

    String key(JSONObject object) {
        // A new sha gives a new key, so a changed document gets a fresh preview instead of the
        // cached one.
        return object.optString("id") + ':' + object.optString("sha");
    }

    void pump() {
        if (closed || activity.isFinishing() || activity.isDestroyed()) return;
        Rect visible = new Rect();
        for (Map.Entry<ImageView, JSONObject> entry : views.entrySet()) {
            ImageView image = entry.getKey();
            JSONObject object = entry.getValue();
            String key = key(object), type = object.optString("mime");
            if (!type.equals("application/pdf") && !type.startsWith("image/")
                    && !type.startsWith("video/")) continue;
            // Off-screen views drop their bitmap; the tag records which key a view shows, and null
            // means none.
            if (!image.isShown() || !image.getGlobalVisibleRect(visible)) {
                if (image.getTag() != null) {
                    image.setImageDrawable(null);
                    image.setTag(null);
                }
                continue;
            }
            Bitmap bitmap = cache.get(key);
            if (bitmap != null) {
                // Skips setting the same bitmap again on every frame.
                if (!key.equals(image.getTag())) {
                    image.setImageBitmap(bitmap);
                    image.setTag(key);
                }
                continue;
            }
            // Only one preview is loaded at a time.
            if (!pending.isEmpty() || failed.contains(key) || !image.isShown()
                    || !image.getGlobalVisibleRect(visible)
                    || visible.width() < 8 || visible.height() < 8) continue;
            pending.add(key);
            worker.execute(() -> {
                Bitmap result = null;
                try {
                    // The download's progress callback does nothing. An empty thumbnail path, or
                    // an exception before the preview is built, leaves the result null, which
                    // marks the key failed so later pumps skip it.
                    String path = MediaTransfer.thumbnail(client.download(object, p -> {
                    }), type);
                    if (!path.isEmpty()) result = MediaTransfer.preview(path);
                    client.check();
                } catch (Exception ignored) {
                }
                Bitmap completed = result;
                activity.runOnUiThread(() -> {
                    pending.remove(key);
                    // A job that finishes after close recycles its bitmap instead of caching it.
                    if (closed) {
                        if (completed != null) completed.recycle();
                        return;
                    }
                    if (completed == null) failed.add(key);
                    else cache.put(key, completed);
                    pump();
                });
            });
            // Stops the walk, because the job just queued makes pending non-empty.
            break;
        }
    }

    @Override
    public void close() {
        // Set first so jobs still finishing after shutdownNow discard their results; isAlive
        // guards the removal, which throws on a dead observer.
        closed = true;
        if (root != null && listener != null && root.getViewTreeObserver().isAlive())
            root.getViewTreeObserver().removeOnPreDrawListener(listener);
        views.clear();
        worker.shutdownNow();
        cache.evictAll();
    }
}
