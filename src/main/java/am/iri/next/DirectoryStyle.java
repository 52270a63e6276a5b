/*
 * Builds styled views for directory screens in code: a search box, icon buttons, option and person
 * rows, section headings and a bottom sheet dialog. Sizes are given in dp and converted by dp, and
 * each colour is picked per call from the current night mode, so views made after a theme switch
 * follow it. Rows take a Runnable that runs on tap, and the sheet puts content under a shared
 * header whose back action closes it.
 */
package am.iri.next;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Objects;

final class DirectoryStyle {
    /**
     * Rounds to the nearest pixel; at density 2.75, 48 dp gives 132 px.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static boolean dark(Context context) {
        // Only the night bits of uiMode are compared, so other mode bits do not change the result.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Light and dark ARGB colours for main text; muted and paper give secondary text and field
     * background the same way.
     */
    static int ink(Context context) { return dark(context) ? 0xfff2f2f7 : 0xff1c1c1e; }
    static int muted(Context context) { return dark(context) ? 0xff98989f : 0xff8e8e93; }
    static int paper(Context context) { return dark(context) ? 0xff2c2c2e : 0xffe9e9ee; }

    static GradientDrawable shape(Context context, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The radius is taken in dp and converted here, so 28 on a density 2 screen rounds corners
        // by 56 px.
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }

    static TextView text(Context context, String value, int sp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        // A bare number sets the size in sp units, so it follows the user's font scale.
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    static void search(EditText view) {
        Context context = view.getContext();
        view.setSingleLine();
        view.setTextSize(16);
        view.setTextColor(ink(context));
        view.setHintTextColor(muted(context));
        view.setPadding(dp(context, 16), dp(context, 10), dp(context, 12), dp(context, 10));
        view.setBackground(shape(context, paper(context), 28));
        view.setMinHeight(dp(context, 48));
        view.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        LineIcon icon = new LineIcon("search", muted(context));
        // setCompoundDrawables uses the drawable's existing bounds, so the 20 dp square is set
        // first.
        icon.setBounds(0, 0, dp(context, 20), dp(context, 20));
        view.setCompoundDrawables(icon, null, null, null);
        view.setCompoundDrawablePadding(dp(context, 10));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height of the content.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 12));
        view.setLayoutParams(params);
    }

    static LinearLayout header(Activity activity, String title, Runnable back) {
        return CabinetStyle.header(activity, title, back);
    }

    static TextView action(Context context, String name, String description, Runnable click) {
        // The text stays empty, so the button shows only the accent icon and the description
        // serves as its spoken label.
        TextView view = text(context, "", 17, AppAppearance.accent(context));
        LineIcon icon = new LineIcon(name, AppAppearance.accent(context));
        icon.setBounds(0, 0, dp(context, 24), dp(context, 24));
        view.setCompoundDrawables(icon, null, null, null);
        view.setPadding(dp(context, 12), 0, dp(context, 12), 0);
        view.setGravity(Gravity.CENTER);
        view.setContentDescription(description);
        // The paper shape is the ripple's content, so the button keeps its rounded background and
        // shows a translucent tint on touch.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22008069),
                shape(context, paper(context), 24), null));
        view.setOnClickListener(item -> click.run());
        return view;
    }

    static View option(Context context, String icon, String title, String subtitle, Runnable click) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));
        // The icon button and the whole row both run click, so a tap on either does the same
        // thing; the title doubles as the button's description.
        row.addView(action(context, icon, title, click), new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)));
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(context, 14), 0, 0, 0);
        body.addView(text(context, title, 17, ink(context)));
        // An empty subtitle adds no second line; subtitle must not be null, since isEmpty is
        // called on it.
        if (!subtitle.isEmpty()) body.addView(text(context, subtitle, 13, muted(context)));
        row.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
        row.setMinimumHeight(dp(context, 64));
        row.setOnClickListener(item -> click.run());
        return row;
    }

    static View person(Context context, String title, String subtitle, String photo, String fallbackPhoto,
                       View trailing, Runnable click) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(context, 16), dp(context, 6), dp(context, 16), dp(context, 6));
        FrameLayout avatar = new FrameLayout(context);
        avatar.setBackground(shape(context, dark(context) ? 0xff264a3e : 0xffdef1e7, 28));
        avatar.setClipToOutline(true);
        // The letter is the upper-cased first character of the title, or "?" when the title is
        // empty; the image added next is stacked above it.
        TextView letter = text(context, title.isEmpty() ? "?" : title.substring(0, 1).toUpperCase(), 22,
                AppAppearance.accent(context));
        letter.setGravity(Gravity.CENTER);
        avatar.addView(letter, new FrameLayout.LayoutParams(-1, -1));
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Any exception here, such as bad Base64, is swallowed and leaves the letter visible;
        // fallbackPhoto is read as a URI only when photo is empty.
        try {
            if (!photo.isEmpty()) {
                byte[] bytes = Base64.decode(photo, Base64.NO_WRAP);
                // If the bytes do not decode to a bitmap, the image is left empty and the letter
                // shows through.
                image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            } else if (fallbackPhoto != null) image.setImageURI(Uri.parse(fallbackPhoto));
        } catch (Exception ignored) {}
        avatar.addView(image, new FrameLayout.LayoutParams(-1, -1));
        row.addView(avatar, new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)));
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(context, 14), 0, dp(context, 8), 0);
        TextView name = text(context, title, 16, ink(context));
        name.setSingleLine();
        name.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(name);
        if (!subtitle.isEmpty()) {
            TextView statusView = text(context, subtitle, 13, muted(context));
            statusView.setSingleLine();
            statusView.setEllipsize(TextUtils.TruncateAt.END);
            body.addView(statusView);
        }
        row.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
        // trailing, if given, gets a fixed 48 dp square at the right end, while the body takes the
        // remaining width by weight.
        if (trailing != null) row.addView(trailing, new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)));
        row.setOnClickListener(item -> click.run());
        return row;
    }

    static void section(LinearLayout body, String title) {
        Context context = body.getContext();
        TextView view = text(context, title, 14, muted(context));
        view.setTypeface(null, Typeface.BOLD);
        view.setPadding(dp(context, 20), dp(context, 14), dp(context, 16), dp(context, 6));
        body.addView(view);
    }

    static Dialog sheet(Activity activity, String title, View content) {
        Dialog dialog = new Dialog(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(shape(activity, dark(activity) ? 0xff101d18 : 0xffffffff, 26));
        Objects.requireNonNull(dialog);
        // The header's back action dismisses this dialog; the content gets zero height with weight
        // 1 so it fills whatever height the header leaves.
        root.addView(header(activity, title, dialog::dismiss));
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded root shape show its corners, and
            // resizing for the soft keyboard keeps the sheet's fields reachable.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.show();
        // After show, the window is set to full width and 90 percent of display height, at the
        // bottom; a 2000 px tall display gives 1800 px.
        window.setLayout(-1, (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.9));
        window.setGravity(Gravity.BOTTOM);
        return dialog;
    }
}
