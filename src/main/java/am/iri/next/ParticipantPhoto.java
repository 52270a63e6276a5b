/*
 * Builds a round avatar view of the given dp size: a coloured oval with the name's first letter,
 * and an image view stacked above it. The photo is loaded off the UI thread on the shared
 * executor. The task opens a SignalTransport and takes the account profile when the device id
 * matches the transport's own, or a contact profile otherwise. It hands that profile to show,
 * which decodes the Base64 avatar and posts the bitmap to the image view.
 */
package am.iri.next;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Round participant avatar showing the profile photo over an initial placeholder. */
final class ParticipantPhoto {
  /**
   * One thread for all views, so avatar loads run one at a time in submission order.
   */
  static final ExecutorService IO = Executors.newSingleThreadExecutor();

  static View create(Context context, String device, String name, int dp) {
    // Converts dp to pixels, e.g. 48 dp at density 2.0 gives 96 px.
    int size = Math.round(dp * context.getResources().getDisplayMetrics().density);
    FrameLayout root = new FrameLayout(context);
    root.setLayoutParams(new ViewGroup.LayoutParams(size, size));
    GradientDrawable background = new GradientDrawable();
    background.setColor(0xFF1E6556);
    background.setShape(GradientDrawable.OVAL);
    root.setBackground(background);
    // Clipping to the oval outline crops the square photo to a circle.
    root.setClipToOutline(true);
    TextView initial = new TextView(context);
    initial.setText(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase());
    // Text size is a third of the dp size, e.g. 48 gives 16.
    initial.setTextSize(dp / 3f);
    initial.setTextColor(0xFFFFFFFF);
    initial.setGravity(Gravity.CENTER);
    root.addView(initial, new FrameLayout.LayoutParams(-1, -1));
    ImageView image = new ImageView(context);
    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    root.addView(image, new FrameLayout.LayoutParams(-1, -1));
    Context application = context.getApplicationContext();
    IO.execute(() -> {
      try (SignalTransport transport = new SignalTransport(application, true)) {
        boolean own = device.equals(transport.deviceId);
        show(image, own ? transport.account(false) : transport.contact(device, false));
        // A contact is looked up again with true; a successful result overwrites the first, and a
        // failure keeps it.
        if (!own) {
          try { show(image, transport.contact(device, true)); } catch (Exception ignored) { }
        }
      } catch (Exception ignored) { }
    });
    return root;
  }

  static void show(ImageView image, JSONObject profile) {
    String encoded = profile.optString("avatar");
    if (encoded.isEmpty()) {
      // An empty avatar clears the image so the initial letter underneath shows.
      image.post(() -> image.setImageDrawable(null));
      return;
    }
    try {
      byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
      var bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
      // Undecodable bytes yield null and leave the current image unchanged.
      if (bitmap != null) {
        image.post(() -> image.setImageBitmap(bitmap));
      }
    } catch (Exception ignored) { }
  }
}
