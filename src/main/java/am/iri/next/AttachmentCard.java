/*
 * Builds a horizontal card for one attachment JSON object. It has a thumbnail preview on the left
 * and a fixed-width text column on the right with the name and details, both drawn in the given
 * ink colour.
 */
package am.iri.next;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Builds a card showing an attachment's preview, name and details. */
final class AttachmentCard {
  /**
   * Sizes are in dp and are multiplied by display density. At density 2.0, the 48×64 dp preview
   * becomes 96×128 px.
   */
  static View create(Context ctx, JSONObject a, int ink) {
    float den = ctx.getResources().getDisplayMetrics().density;
    LinearLayout card = new LinearLayout(ctx);
    card.setGravity(Gravity.CENTER_VERTICAL);
    card.setPadding((int) (6 * den), (int) (5 * den), (int) (6 * den), (int) (5 * den));
    ImageView preview = new ImageView(ctx);
    preview.setImageBitmap(MediaTransfer.preview(a.optString("thumbnail")));
    preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    preview.setBackgroundColor(0xFFFFFFFF);
    // An empty thumbnail replaces whatever the preview decode produced with a generic save icon.
    if (a.optString("thumbnail").isEmpty()) preview.setImageResource(android.R.drawable.ic_menu_save);
    card.addView(preview, new LinearLayout.LayoutParams((int) (48 * den), (int) (64 * den)));
    LinearLayout text = new LinearLayout(ctx);
    text.setOrientation(LinearLayout.VERTICAL);
    text.setPadding((int) (8 * den), 0, 0, 0);
    TextView name = new TextView(ctx);
    name.setText(a.optString("name", "Файл"));
    name.setTextColor(ink);
    name.setTextSize(14);
    name.setMaxLines(2);
    text.addView(name);
    TextView detail = new TextView(ctx);
    // The "PDF · " prefix appears only when the mime is exactly "application/pdf".
    detail.setText(
        (a.optString("mime").equals("application/pdf") ? "PDF · " : "")
            + ConversationFiles.details(a));
    detail.setTextColor(ink);
    detail.setTextSize(11);
    text.addView(detail);
    // The text column is a fixed 160 dp wide, and -2 wraps its height to the content.
    card.addView(text, new LinearLayout.LayoutParams((int) (160 * den), -2));
    return card;
  }
}
