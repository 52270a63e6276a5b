/*
 * Scans a QR code with the back camera and hands its text back to the calling activity. onCreate
 * builds the screen in code and starts a background handler thread. onResume either requests
 * camera permission or calls open, which also runs once the preview texture is available; open
 * picks the camera and frame size, onOpened calls configure, and configure starts one repeating
 * request that feeds both the preview and a YUV ImageReader. decode copies the luminance of
 * throttled frames and passes it to ComputerQr.decode. State shared between the main and camera
 * threads is guarded by lock, and the epoch counter lets callbacks from an older attempt see that
 * they are stale and close what they receive.
 */
package am.iri.next;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class ComputerQrActivity399 extends Activity
        implements TextureView.SurfaceTextureListener
{
    /**
     * Request code checked in onRequestPermissionsResult so results of other requests are ignored.
     */
    private static final int PERMISSION = 399;

    /**
     * Guards camera, session, capture, reader, surface, opening, epoch, hasFlash and torch, which
     * the main thread and the camera thread both touch.
     */
    private final Object      lock    = new Object();
    private final Handler     main    = new Handler(Looper.getMainLooper());
    /**
     * Runs camera callbacks, frame decoding and torch changes off the main looper; it is created
     * in onCreate and its thread quits in onDestroy.
     */
    private       Handler     cameraHandler;
    private       HandlerThread thread;
    private TextureView    preview;
    private TextView       hint;
    private Button         flashlight;
    private CameraDevice   camera;
    private CameraCaptureSession session;
    private CaptureRequest.Builder capture;
    private Surface        surface;
    private ImageReader    reader;
    private Size           size;
    /**
     * Incremented by every open attempt and every closeCamera. Callbacks capture it as token and
     * drop their result if it moved: for example, open sets 3, onPause's closeCamera makes it 4,
     * so a late onOpened carrying 3 closes its device.
     */
    private long           epoch;
    /**
     * elapsedRealtime of the last frame decode attempts; only decode reads or writes it, always on
     * the camera thread.
     */
    private long           lastFrame;
    /**
     * Clockwise sensor orientation in degrees, used by transform; 90 until the camera reports one,
     * and again if the key is absent.
     */
    private int            sensor = 90;
    /**
     * Makes the permission prompt appear at most once per instance, because the dialog itself
     * pauses and resumes the activity and a denial would otherwise re-prompt forever.
     */
    private boolean        asked;
    /**
     * True from the start of openCamera until onOpened or a failure, so overlapping calls from
     * onResume and onSurfaceTextureAvailable start only one device.
     */
    private boolean        opening;
    private boolean        hasFlash;
    private boolean        torch;
    /**
     * Set in onResume and cleared in onPause; volatile because camera-thread callbacks read it.
     */
    private volatile boolean foreground;
    /**
     * Set once a code is decoded; after that open does nothing, decode skips frames and posted UI
     * updates are dropped.
     */
    private volatile boolean found;

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);
        thread = new HandlerThread("iri-qr-camera");
        thread.start();
        cameraHandler = new Handler(thread.getLooper());

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.rgb(12, 24, 25));
        setContentView(content);
        // Posted so the window is ready. Clearing the light-bar appearance flags, or all system UI
        // flags on older versions, gives light bar icons over the dark background.
        content.post(() -> {
            if (Build.VERSION.SDK_INT >= 30 &&
                getWindow().getInsetsController() != null)
                getWindow().getInsetsController()
                    .setSystemBarsAppearance(
                        0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS |
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            else
                getWindow().getDecorView().setSystemUiVisibility(0);
        });
        // Pads the root by the rectangle SafeInsets.read derives, and returns the insets unchanged
        // to the framework.
        content.setOnApplyWindowInsetsListener((v, inset) -> {
            Rect p = SafeInsets.read(inset, true);
            v.setPadding(p.left, p.top, p.right, p.bottom);
            return inset;
        });
        // Asks for a fresh insets dispatch so the listener runs even if insets were already
        // delivered.
        content.requestApplyInsets();

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12), dp(8), dp(12), dp(8));
        content.addView(bar);

        Button back = new Button(this);
        back.setText("‹");
        back.setContentDescription("Назад");
        back.setTextSize(34);
        back.setAllCaps(false);
        back.setTextColor(Color.WHITE);
        back.setBackgroundColor(Color.TRANSPARENT);
        back.setOnClickListener(v -> finish());
        bar.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));

        TextView title = new TextView(this);
        title.setText("Подключить устройство");
        title.setTextSize(18);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        bar.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        // An empty 48 dp view balances the back button's width, so the title, which takes weight
        // 1, sits centred.
        bar.addView(new View(this), new LinearLayout.LayoutParams(dp(48), dp(48)));

        TextView message = new TextView(this);
        message.setText("Наведите камеру на QR-код");
        message.setTextSize(22);
        message.setTypeface(null, Typeface.BOLD);
        message.setTextColor(Color.WHITE);
        message.setGravity(Gravity.CENTER);
        message.setPadding(dp(20), dp(16), dp(20), dp(16));
        content.addView(message);

        FrameLayout stack = new FrameLayout(this);
        // Height 0 with weight 1 gives the preview stack all vertical space the other rows leave.
        content.addView(stack, new LinearLayout.LayoutParams(-1, 0, 1));
        preview = new TextureView(this);
        preview.setSurfaceTextureListener(this);
        stack.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        // Finder covers the preview at the same size, drawing the dimmed frame over the camera
        // image.
        stack.addView(new Finder(this), new FrameLayout.LayoutParams(-1, -1));

        flashlight = new Button(this);
        flashlight.setText("Включить фонарик");
        flashlight.setAllCaps(false);
        flashlight.setTextColor(Color.WHITE);
        flashlight.setTextSize(15);
        flashlight.setBackground(CabinetStyle.shape(
            this, 0xFF293738, 24));
        // Hidden until open finds a flash unit and disabled until configure's session is running.
        flashlight.setVisibility(View.GONE);
        flashlight.setEnabled(false);
        flashlight.setOnClickListener(v -> toggleFlash());
        LinearLayout.LayoutParams flashParam =
            new LinearLayout.LayoutParams(dp(210), dp(48));
        flashParam.gravity = Gravity.CENTER;
        flashParam.topMargin = dp(18);
        content.addView(flashlight, flashParam);

        hint = new TextView(this);
        hint.setText("Откройте ИРИ на компьютере или " +
            "другом телефоне. Его QR-код появится на экране входа.");
        hint.setTextSize(15);
        hint.setTextColor(0xFFCAD3D1);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(dp(28), dp(20), dp(28), dp(28));
        hint.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(hint);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        foreground = true;
        // Already granted opens at once; otherwise permission is requested only on the first
        // resume.
        if (checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED) open();
        else if (!asked)
        {
            asked = true;
            requestPermissions(
                new String[] { Manifest.permission.CAMERA }, PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int code, String[] allowed, int[] result)
    {
        super.onRequestPermissionsResult(code, allowed, result);
        if (code != PERMISSION) return;
        // An empty result array, which an interrupted request yields, counts as a denial.
        if (result.length > 0 && result[0] ==
            PackageManager.PERMISSION_GRANTED) open();
        else hint.setText(
            "Разрешите ИРИ доступ к камере в настройках телефона.");
    }

    /**
     * May be called from any thread; it posts to the main thread and shows the failure hint unless
     * the activity has left the foreground or a code was already found.
     */
    private void failed()
    {
        main.post(() -> {
            if (foreground && !found)
            {
                hint.setText(
                    "Камера недоступна. Закройте сканер " +
                    "и попробуйте ещё раз.");
                flashlight.setEnabled(false);
            }
        });
    }

    /**
     * Both onResume and onSurfaceTextureAvailable call this, and only the call that finds the
     * activity visible, the texture ready and permission granted goes on.
     */
    private void open()
    {
        if (!foreground || found || !preview.isAvailable() ||
            checkSelfPermission(Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) return;
        synchronized (lock)
        {
            // A call while an attempt is running or a device is held returns without doing
            // anything.
            if (opening || camera != null) return;
            opening = true;
            // This attempt's token; any later closeCamera or open changes epoch and makes the
            // callbacks below discard their result.
            final long token = ++epoch;

            try
            {
                CameraManager manager =
                    (CameraManager) getSystemService(CAMERA_SERVICE);
                String selected = null;
                CameraCharacteristics selectedCharacteristics = null;
                // The first camera that reports back-facing wins; with none, the exception below
                // reaches the catch and calls failed.
                for (String identity : manager.getCameraIdList())
                {
                    CameraCharacteristics current =
                        manager.getCameraCharacteristics(identity);
                    if (Objects.equals(current
                        .get(CameraCharacteristics.LENS_FACING),
                        CameraCharacteristics.LENS_FACING_BACK))
                    {
                        selected = identity;
                        selectedCharacteristics = current;
                        break;
                    }
                }
                if (selected == null) throw new IllegalStateException();
                // The key may be missing; TRUE.equals turns null into false.
                hasFlash = Boolean.TRUE.equals(selectedCharacteristics
                    .get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
                torch = false;
                // Visibility is changed on the main thread, and skipped if the scanner is no
                // longer active.
                main.post(() -> {
                    if (foreground && !found)
                        flashlight.setVisibility(hasFlash ?
                            View.VISIBLE : View.GONE);
                });
                StreamConfigurationMap map = selectedCharacteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) throw new IllegalStateException();
                // Only YUV sizes the preview texture can also stream at are accepted, since one
                // request drives both outputs at one size.
                List<Size> preferred = Arrays.asList(
                    map.getOutputSizes(SurfaceTexture.class));
                // Pick the YUV size closest to 1280x720, at most 1920x1080,
                // that the preview can also use.
                Size chosen = null;
                long distance = Long.MAX_VALUE;
                for (Size candidate :
                    map.getOutputSizes(ImageFormat.YUV_420_888))
                {
                    long pixels = (long)candidate.getWidth() *
                        candidate.getHeight();
                    // 1280x720 scores 0 and wins. Without it, 640x480 (307200 pixels, score
                    // 614400) beats 1920x1080 (2073600 pixels, score 1152000), and 2560x1440 is
                    // skipped for exceeding the cap. Ties keep the earlier size because the
                    // comparison is strict.
                    if (pixels > 1920L * 1080L ||
                        !preferred.contains(candidate)) continue;
                    long score = Math.abs(pixels - 1280L * 720L);
                    if (score < distance)
                    {
                        distance = score;
                        chosen = candidate;
                    }
                }
                if (chosen == null) throw new IllegalStateException();
                size = chosen;
                Integer orientation = selectedCharacteristics
                    .get(CameraCharacteristics.SENSOR_ORIENTATION);
                sensor = orientation == null ? 90 : orientation;
                // Applied now in case the view is already laid out; later size changes call it
                // again from onSurfaceTextureSizeChanged.
                transform();
                final String cameraIdentity = selected;

                manager.openCamera(cameraIdentity,
                    new CameraDevice.StateCallback()
                    {
                        @Override
                        public void onOpened(CameraDevice device)
                        {
                            synchronized (lock)
                            {
                                // The activity paused, a code was found or another attempt changed
                                // epoch, so the device is closed at once rather than kept.
                                if (!foreground || found || epoch != token)
                                {
                                    device.close();
                                    return;
                                }
                                camera = device;
                                opening = false;
                                // configure runs while lock is still held, so closeCamera cannot
                                // run between storing the device and starting the session.
                                configure(token);
                            }
                        }

                        @Override
                        public void onDisconnected(CameraDevice device)
                        {
                            // The field is cleared only if it holds this device and opening only
                            // if this attempt is current, so a stale callback cannot disturb a
                            // newer attempt.
                            device.close();
                            synchronized (lock)
                            {
                                if (camera == device) camera = null;
                                if (epoch == token) opening = false;
                            }
                            failed();
                        }

                        @Override
                        public void onError(CameraDevice device, int ignored)
                        {
                            // Every device error is handled like a disconnect; the error code is
                            // not used.
                            onDisconnected(device);
                        }
                    }, cameraHandler);
            }
            catch (Exception missingCamera)
            {
                // Selection failures, camera access errors and the IllegalStateExceptions above
                // all end here.
                opening = false;
                failed();
            }
        }
    }

    /**
     * Called from onOpened with lock held. Builds the preview surface and the ImageReader at size,
     * then asks for a session on both.
     */
    private void configure(long token)
    {
        try
        {
            SurfaceTexture textureSurface = preview.getSurfaceTexture();
            if (textureSurface == null) throw new IllegalStateException();
            // Preview buffers match the chosen size; transform corrects the stretch the view
            // applies to them.
            textureSurface.setDefaultBufferSize(
                size.getWidth(), size.getHeight());
            surface = new Surface(textureSurface);
            // Two buffers let acquireLatestImage in decode take the newest frame and drop an older
            // one.
            reader = ImageReader.newInstance(size.getWidth(),
                size.getHeight(), ImageFormat.YUV_420_888, 2);
            // The token is bound here so frames from a replaced session cannot deliver a result.
            reader.setOnImageAvailableListener(
                image -> decode(image, token), cameraHandler);

            CaptureRequest.Builder request = camera.createCaptureRequest(
                CameraDevice.TEMPLATE_PREVIEW);
            // Kept so toggleFlash can change the flash mode and rebuild the same request.
            capture = request;
            request.addTarget(surface);
            request.addTarget(reader.getSurface());
            // Continuous autofocus keeps refocusing as the code moves; flash starts off, matching
            // torch being false.
            request.set(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            request.set(CaptureRequest.FLASH_MODE,
                CaptureRequest.FLASH_MODE_OFF);
            camera.createCaptureSession(Arrays.asList(surface, reader.getSurface()),
                    new CameraCaptureSession.StateCallback()
                    {
                        @Override
                        public void onConfigured(CameraCaptureSession configured)
                        {
                            synchronized (lock)
                            {
                                // camera is null when closeCamera ran first; a stale session is
                                // closed instead of stored.
                                if (!foreground || found || epoch != token ||
                                    camera == null)
                                {
                                    configured.close();
                                    return;
                                }
                                session = configured;
                                try
                                {
                                    session.setRepeatingRequest(
                                        request.build(), null, cameraHandler);
                                    // The torch button becomes usable only now, when toggleFlash
                                    // has a session to send requests to.
                                    main.post(() -> {
                                        if (foreground && !found)
                                        {
                                            flashlight.setEnabled(hasFlash);
                                            flashlight.setText("Включить фонарик");
                                        }
                                    });
                                }
                                catch (Exception busy) { failed(); }
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession failed2)
                        {
                            failed2.close();
                            failed();
                        }
                    }, cameraHandler);
        }
        catch (Exception unavailable)
        {
            // closeCamera also changes epoch, so any callback still pending for this attempt
            // becomes stale.
            closeCamera();
            failed();
        }
    }

    private void toggleFlash()
    {
        // Runs on the camera thread so the request change happens there; the button label is
        // updated on the main thread only after it succeeds.
        cameraHandler.post(() -> {
            final boolean enabled;
            synchronized (lock)
            {
                if (!foreground || found || !hasFlash ||
                    session == null || capture == null) return;
                try
                {
                    // torch changes only after setRepeatingRequest succeeds, so it always matches
                    // the active request.
                    enabled = !torch;
                    capture.set(CaptureRequest.FLASH_MODE, enabled ?
                        CaptureRequest.FLASH_MODE_TORCH :
                        CaptureRequest.FLASH_MODE_OFF);
                    session.setRepeatingRequest(
                        capture.build(), null, cameraHandler);
                    torch = enabled;
                }
                catch (Exception unavailable)
                {
                    main.post(() -> {
                        if (foreground)
                            hint.setText("Не удалось включить фонарик.");
                    });
                    return;
                }
            }
            // Label and content description change together so screen readers announce the new
            // action.
            main.post(() -> {
                if (!foreground || found) return;
                flashlight.setText(enabled ?
                    "Выключить фонарик" : "Включить фонарик");
                flashlight.setContentDescription(enabled ?
                    "Выключить фонарик" : "Включить фонарик");
            });
        });
    }

    /**
     * Runs on the camera thread for each new image from the reader.
     */
    private void decode(ImageReader available, long token)
    {
        Image image = null;
        byte[] data = null;
        // try-with-resources returns the image to the reader on every path; acquireLatestImage
        // gives null when no frame is ready.
        try (Image owned = available.acquireLatestImage())
        {
            image = owned;
            if (image == null || !foreground || found) return;
            // Decode at most one frame every 200 ms.
            long now = SystemClock.elapsedRealtime();
            // Frames within 200 ms of the last attempt are closed undecoded; at 30 frames per
            // second about one frame in six or seven is decoded.
            if (now - lastFrame < 200) return;
            lastFrame = now;
            int width = image.getWidth();
            int height = image.getHeight();
            // Copy the luminance plane into a tightly packed buffer.
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int origin = buffer.position();
            int row = plane.getRowStride();
            int pixel = plane.getPixelStride();
            data = new byte[width * height];
            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                    data[y * width + x] =
                        buffer.get(origin + y * row + x * pixel);
            }

            // null means no code in this frame; the next frame past the throttle gets a new try.
            String value = ComputerQr.decode(data, width, height);
            if (value == null) return;
            // Checking and setting found under lock lets only one frame, and only one from the
            // current attempt, claim the result.
            synchronized (lock)
            {
                if (!foreground || epoch != token || found) return;
                found = true;
            }
            final String result = value;
            // isFinishing stops a second result or finish if the activity is already closing.
            main.post(() -> {
                if (foreground && !isFinishing())
                {
                    setResult(Activity.RESULT_OK,
                        new Intent().putExtra("qr", result));
                    finish();
                }
            });
        }
        catch (Exception ignored) {}
        finally
        {
            // The luminance copy is zeroed whatever the decode outcome.
            if (data != null) Arrays.fill(data, (byte)0);
        }
    }

    /**
     * Maps the camera buffer onto the TextureView with a centre crop; it waits until the size and
     * view dimensions are known.
     */
    private void transform()
    {
        if (size == null || preview.getWidth() == 0 ||
            preview.getHeight() == 0) return;
        float viewWidth = preview.getWidth();
        float viewHeight = preview.getHeight();
        // getRotation returns 0 to 3; multiplying by 90 gives degrees.
        int rotation = getWindowManager().getDefaultDisplay()
            .getRotation() * 90;
        // The texture already turns frames by the sensor orientation, so only the display
        // rotation is undone here. turned tells whether the texture shows the buffer with width
        // and height exchanged; swap tells whether they appear exchanged on the display.
        int degrees = (360 - rotation) % 360;
        boolean turned = sensor % 180 != 0;
        boolean swap = (sensor - rotation + 360) % 180 != 0;
        Matrix matrix = new Matrix();
        float centerX = viewWidth / 2f;
        float centerY = viewHeight / 2f;
        // Undo the view's stretch, rotate to the display, then fill the view.
        matrix.postScale(
            (turned ? size.getHeight() : size.getWidth()) / viewWidth,
            (turned ? size.getWidth() : size.getHeight()) / viewHeight,
            centerX, centerY);
        matrix.postRotate(degrees, centerX, centerY);
        // The larger ratio fills the view and crops the overflow. A 1080x1920 view with a 1280x720
        // buffer at 90 degrees gives max(1080/720, 1920/1280) = 1.5.
        float scale = Math.max(viewWidth /
            (swap ? size.getHeight() : size.getWidth()), viewHeight /
            (swap ? size.getWidth() : size.getHeight()));
        matrix.postScale(scale, scale, centerX, centerY);
        preview.setTransform(matrix);
    }

    /**
     * Changes epoch so every pending callback becomes stale, then releases the session, the
     * device, the reader and the surface. With nothing open it only changes epoch and resets the
     * flags.
     */
    private void closeCamera()
    {
        synchronized (lock)
        {
            epoch++;
            opening = false;
            torch = false;
            capture = null;
            if (session != null)
            {
                session.close();
                session = null;
            }
            if (camera != null)
            {
                camera.close();
                camera = null;
            }
            if (reader != null)
            {
                reader.close();
                reader = null;
            }
            if (surface != null)
            {
                surface.release();
                surface = null;
            }
        }
    }

    @Override protected void onPause()
    {
        // foreground is cleared before closing so racing camera-thread callbacks see the scanner
        // as inactive; the camera is reopened on the next resume.
        foreground = false;
        closeCamera();
        super.onPause();
    }

    @Override protected void onDestroy()
    {
        // quitSafely stops the camera thread after work already due; removing main callbacks keeps
        // posted UI updates from running after destroy.
        if (thread != null) thread.quitSafely();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override public void onSurfaceTextureAvailable(
        SurfaceTexture ignored, int width, int height) { open(); }

    @Override public void onSurfaceTextureSizeChanged(
        SurfaceTexture ignored, int width, int height) { transform(); }

    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture ignored)
    {
        closeCamera();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override public void onSurfaceTextureUpdated(SurfaceTexture ignored) {}

    private int dp(int value) { return CabinetStyle.dp(this, value); }

    /**
     * Decorative overlay that dims everything outside a centred square and draws rounded corner
     * marks on it; accessibility services skip it.
     */
    private static final class Finder extends View
    {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Finder(Context context)
        {
            super(context);
            setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            // The square is 76% of the shorter side, centred; the four rectangles cover the area
            // outside it without overlapping it.
            float side = Math.min(getWidth(), getHeight()) * 0.76f;
            float left = (getWidth() - side) / 2f;
            float top = (getHeight() - side) / 2f;
            paint.setColor(0x88000F10);
            canvas.drawRect(0, 0, getWidth(), top, paint);
            canvas.drawRect(0, top + side, getWidth(), getHeight(), paint);
            canvas.drawRect(0, top, left, top + side, paint);
            canvas.drawRect(
                left + side, top, getWidth(), top + side, paint);

            // Arm length 25 dp, corner radius 14 dp and stroke 3 dp are converted to pixels
            // through display density.
            float scale = getResources().getDisplayMetrics().density;
            float length = scale * 25;
            float radius = scale * 14;
            paint.setColor(0xFF65DFC5);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(scale * 3);
            Path marks = new Path();
            // Each corner moves to the end of one arm, draws to where the curve starts, curves
            // with the corner point as control, then draws along the other edge; the order is
            // top-left, top-right, bottom-right, bottom-left.
            marks.moveTo(left, top + length);
            marks.lineTo(left, top + radius);
            marks.quadTo(left, top, left + radius, top);
            marks.lineTo(left + length, top);
            marks.moveTo(left + side - length, top);
            marks.lineTo(left + side - radius, top);
            marks.quadTo(left + side, top,
                left + side, top + radius);
            marks.lineTo(left + side, top + length);
            marks.moveTo(left + side, top + side - length);
            marks.lineTo(left + side, top + side - radius);
            marks.quadTo(left + side, top + side,
                left + side - radius, top + side);
            marks.lineTo(left + side - length, top + side);
            marks.moveTo(left + length, top + side);
            marks.lineTo(left + radius, top + side);
            marks.quadTo(left, top + side,
                left, top + side - radius);
            marks.lineTo(left, top + side - length);
            canvas.drawPath(marks, paint);
            // Restores FILL so the dimming rectangles on the next draw are filled, not stroked.
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
