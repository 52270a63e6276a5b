/*
 * Draws a chat background that scales a wallpaper bitmap to cover the view plus a margin, shifting
 * it by a parallax offset from the gravity sensor. The image is a base64 picture from the
 * appearance theme when it decodes within size limits. Otherwise it is a bundled dark or light
 * resource chosen by night mode and cached in static fields. Attaching registers focus, preference
 * and animator-scale listeners, each of which calls reconcile. Reconcile registers the sensor only
 * when every condition holds; otherwise it stops the sensor and recentres. pause and resume let
 * callers suspend motion by reaching the drawable through the view's background.
 */
package am.iri.next;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Switch;

final class ChatWallpaper extends Drawable implements SensorEventListener, View.OnAttachStateChangeListener {
    private static final String PREFS = "chat-wallpaper";
    /**
     * Static, so each bundled image is decoded at most once for all instances while the cache
     * lives.
     */
    private static Bitmap darkImage;
    private static Bitmap lightImage;

    private final Activity activity;
    private final View view;
    private final SharedPreferences preferences;
    private final SharedPreferences appearance;
    private final SensorManager sensors;
    private final Sensor gravity;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF imageBounds = new RectF();
    /**
     * Largest parallax shift in pixels, 12 dp; at density 3 it is 36 px.
     */
    private final float limit;
    private Bitmap sharedImage;
    /**
     * Last theme string seen, so reload decodes again only when the string changes.
     */
    private String sharedSource;
    private Bitmap bitmap;
    private boolean dark;
    private float x;
    private float y;
    private boolean registered;
    private boolean attached;
    private boolean paused;
    /**
     * Display rotation seen when the neutral reading was taken; a change forces recalibration.
     */
    private int rotation = -1;
    /**
     * The gravity reading treated as no tilt, taken from the first sample after a start or a
     * rotation change.
     */
    private boolean neutralKnown;
    private float neutralX;
    private float neutralY;
    /**
     * Sensor timestamp in nanoseconds of the last accepted event; 0 means none since the last
     * stop.
     */
    private long lastSample;

    private final ViewTreeObserver.OnWindowFocusChangeListener focus =
            hasFocus -> reconcile();
    /**
     * A change to either preference file reloads the image and rechecks whether motion should run.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changes =
            (sharedPreferences, key) -> {
                reload();
                reconcile();
            };
    /**
     * Watches the animator duration scale; the main-looper handler makes reconcile run on the UI
     * thread.
     */
    private final ContentObserver animationScale = new ContentObserver(
            new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) { reconcile(); }
    };

    static void install(Activity activity, View view) {
        view.setBackground(new ChatWallpaper(activity, view));
    }

    private ChatWallpaper(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
        preferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        appearance = activity.getSharedPreferences("appearance040", Context.MODE_PRIVATE);
        sensors = activity.getSystemService(SensorManager.class);
        gravity = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_GRAVITY);
        limit = 12f * activity.getResources().getDisplayMetrics().density;
        reload();
        view.addOnAttachStateChangeListener(this);
        // The attach callback does not fire for an attachment that already happened, so it is
        // handled here.
        if (view.isAttachedToWindow()) onViewAttachedToWindow(view);
    }

    private void reload() {
        dark = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        String source = AppAppearance.theme(activity).optString("wallpaper");
        // Only decodes when the theme string differs from the last one; an unchanged string keeps
        // the cached image.
        if (!source.equals(sharedSource)) {
            sharedSource = source;
            sharedImage = null;
            // Strings over 240,000 characters are skipped. Base64.decode throws
            // IllegalArgumentException on malformed input, and the catch below leaves sharedImage
            // null.
            if (!source.isEmpty() && source.length() <= 240_000) try {
                byte[] bytes = Base64.decode(source, Base64.DEFAULT);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // Reads only the dimensions first; undecodable data reports a width of -1. Images
                // over 1280 px on either side are rejected before any pixels are allocated.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                if (bounds.outWidth > 0 && bounds.outWidth <= 1_280
                        && bounds.outHeight > 0 && bounds.outHeight <= 1_280)
                    sharedImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IllegalArgumentException ignored) {}
        }
        if (dark && darkImage == null)
            darkImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.chat_wallpaper_dark);
        if (!dark && lightImage == null)
            lightImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.chat_wallpaper_light);
        // A theme image wins over the bundled one for the current mode.
        bitmap = sharedImage != null ? sharedImage : dark ? darkImage : lightImage;
        invalidateSelf();
    }

    @Override
    public void onViewAttachedToWindow(View attachedView) {
        // The flag keeps a repeated attach from registering listeners twice.
        if (attached) return;
        attached = true;
        view.getViewTreeObserver().addOnWindowFocusChangeListener(focus);
        preferences.registerOnSharedPreferenceChangeListener(changes);
        appearance.registerOnSharedPreferenceChangeListener(changes);
        activity.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                false, animationScale);
        reconcile();
    }

    @Override
    public void onViewDetachedFromWindow(View detachedView) {
        if (!attached) return;
        attached = false;
        ViewTreeObserver observer = view.getViewTreeObserver();
        // Removing a listener from a dead ViewTreeObserver throws, so the call is guarded.
        if (observer.isAlive()) observer.removeOnWindowFocusChangeListener(focus);
        preferences.unregisterOnSharedPreferenceChangeListener(changes);
        appearance.unregisterOnSharedPreferenceChangeListener(changes);
        activity.getContentResolver().unregisterContentObserver(animationScale);
        stop();
    }

    void reconcile() {
        // The depth preference defaults to on, and areAnimatorsEnabled is false when the animator
        // duration scale is 0.
        boolean shouldRegister = !paused && attached && gravity != null && bitmap != null
                && view.hasWindowFocus() && view.getWindowVisibility() == View.VISIBLE
                && preferences.getBoolean("depth", true)
                && ValueAnimator.areAnimatorsEnabled();
        if (!shouldRegister) {
            stop();
            return;
        }
        // sampling period in microseconds (about 30 Hz)
        if (!registered)
            registered = sensors.registerListener(this, gravity, 33333);
    }

    private void stop() {
        if (registered) sensors.unregisterListener(this);
        registered = false;
        // Clearing the neutral reading and last timestamp makes the next registration recalibrate
        // from its first sample.
        neutralKnown = false;
        lastSample = 0L;
        // Recentres and redraws only when the image was actually offset.
        if (x != 0f || y != 0f) { x = 0f; y = 0f; invalidateSelf(); }
    }

    static void pause(View target) {
        if (target == null) return;
        Drawable drawable = target.getBackground();
        if (drawable instanceof ChatWallpaper) {
            ChatWallpaper wallpaper = (ChatWallpaper) drawable;
            // paused keeps reconcile from registering the sensor again until resume clears it.
            wallpaper.paused = true;
            wallpaper.stop();
        }
    }

    static void resume(View target) {
        if (target == null) return;
        Drawable drawable = target.getBackground();
        if (drawable instanceof ChatWallpaper) {
            ChatWallpaper wallpaper = (ChatWallpaper) drawable;
            wallpaper.paused = false;
            wallpaper.reconcile();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Drops events less than 28 ms apart, capping the rate at about 35 samples per second.
        if (!registered || lastSample != 0L
                && event.timestamp - lastSample < 28_000_000L) return;
        lastSample = event.timestamp;
        // Readings are scaled into units of g, with x negated.
        float rawX = -event.values[0] / SensorManager.GRAVITY_EARTH;
        float rawY = event.values[1] / SensorManager.GRAVITY_EARTH;
        if (!Float.isFinite(rawX) || !Float.isFinite(rawY)) return;
        int orientation = view.getDisplay() == null ? Surface.ROTATION_0
                : view.getDisplay().getRotation();
        // Rotates the readings into screen axes; at ROTATION_90 the pair (x, y) becomes (y, -x).
        if (orientation == Surface.ROTATION_90) { float swap = -rawX; rawX = rawY; rawY = swap; }
        else if (orientation == Surface.ROTATION_180) { rawX = -rawX; rawY = -rawY; }
        else if (orientation == Surface.ROTATION_270) { float swap = rawX; rawX = -rawY; rawY = swap; }
        // The first sample, and any sample after a rotation change, becomes the neutral reading
        // and recentres the image without moving it.
        if (!neutralKnown || orientation != rotation) {
            rotation = orientation; neutralKnown = true;
            neutralX = rawX; neutralY = rawY; x = 0f; y = 0f;
            invalidateSelf(); return;
        }
        x = filter(rawX - neutralX, x);
        y = filter(rawY - neutralY, y);
        invalidateSelf();
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    private float filter(float delta, float current) {
        // Dead zone of 0.012 g, then a gain of limit·32/12 pixels per g, clamped to ±limit, then a
        // 16% step toward that target. With limit 24, a delta of 0.1 aims at -6.4, so from 0 the
        // offset becomes -1.024; the full limit is reached at 0.375 g.
        float clean = Math.abs(delta) < 0.012f ? 0f
                : Math.max(-limit, Math.min(limit, -delta * limit * 32f / 12f));
        return current + (clean - current) * 0.16f;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The opaque fill shows wherever no bitmap is drawn or it has transparent pixels, and it
        // backs getOpacity's OPAQUE answer.
        paint.setColor(dark ? 0xFF242222 : 0xFFF2E1CC);
        canvas.drawRect(bounds, paint);
        if (bitmap == null || bounds.isEmpty()) return;
        // Scales to cover the bounds grown by limit + 2 on every side, so shifting by up to limit
        // never exposes an edge. Bounds of 1080x2000 with a 1000x1000 bitmap and limit 36 give a
        // scale of 2.076, so the image is 2076x2076.
        float padding = limit + 2f;
        float scale = Math.max((bounds.width() + padding * 2f) / bitmap.getWidth(),
                (bounds.height() + padding * 2f) / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        float left = bounds.exactCenterX() - width / 2f + x;
        float top = bounds.exactCenterY() - height / 2f + y;
        imageBounds.set(left, top, left + width, top + height);
        int save = canvas.save();
        // The scaled image overhangs the bounds, so drawing is clipped to them.
        canvas.clipRect(bounds);
        canvas.drawBitmap(bitmap, null, imageBounds, paint);
        canvas.restoreToCount(save);
    }

    @Override
    public void setAlpha(int value) {}
    @Override
    public void setColorFilter(ColorFilter filter) {}
    @Override
    public int getOpacity() { return PixelFormat.OPAQUE; }

    /**
     * Shows a dialog whose single switch writes the depth preference. Attached wallpapers listen
     * to this preference file, so the change takes effect through their reconcile.
     */
    static void settings(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int margin = CabinetStyle.dp(activity, 20);
        layout.setPadding(margin, 0, margin, 0);
        Switch depth = new Switch(activity);
        depth.setText("Эффект глубины");
        depth.setMinHeight(CabinetStyle.dp(activity, 48));
        depth.setChecked(preferences.getBoolean("depth", true));
        depth.setOnCheckedChangeListener((buttonView, checked) ->
                preferences.edit().putBoolean("depth", checked).apply());
        layout.addView(depth);
        new AlertDialog.Builder(activity)
                .setTitle("Настройки чата")
                .setView(layout)
                .setPositiveButton("Готово", null)
                .show();
    }
}
