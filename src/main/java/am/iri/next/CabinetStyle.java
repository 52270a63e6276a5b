/*
 * Static helpers that build and style the cabinet screens' views in code, with sizes in dp and
 * colours chosen for light or night mode. A page is taken to be a vertical LinearLayout whose
 * child 0 is the row made by header and whose child 1 is the content; headerAction, formAction and
 * floating rely on that order. Their click handlers check busy at click time, so taps are ignored
 * while the owning activity reports work in progress.
 */
package am.iri.next;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

final class CabinetStyle {
    private CabinetStyle() {
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(16) = round(44.0) = 44 and dp(1) =
     * round(2.75) = 3.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Only the night bits of uiMode are compared, so an undefined night mode counts as light.
     */
    static boolean dark(Context context) {
        return (context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    static int background(Context context) {return dark(context) ? 0xFF000000 : 0xFFEEEDF2;}

    static int surface(Context context) {return dark(context) ? 0xFF1C1C1E : 0xFFFFFFFF;}

    static GradientDrawable shape(Context context, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }

    static void card(View view) {
        view.setBackground(shape(view.getContext(), surface(view.getContext()), 26));
        view.setClipToOutline(true);
    }

    /**
     * Child order matters: the back button at index 0, the weighted title at 1, and a 52 dp spacer
     * at 2 that matches the back button's width so the title stays centred.
     */
    static LinearLayout header(Activity activity, String title, Runnable back) {
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 14));

        TextView backView = new TextView(activity);
        backView.setGravity(Gravity.CENTER);
        backView.setContentDescription("Назад");
        backView.setFocusable(true);
        LineIcon backIcon = new LineIcon("back", DirectoryStyle.ink(activity));
        // setCompoundDrawables draws with the drawable's own bounds, so they are set here to 24 dp
        // square.
        backIcon.setBounds(0, 0, dp(activity, 24), dp(activity, 24));
        backView.setCompoundDrawables(backIcon, null, null, null);
        backView.setPadding(dp(activity, 14), 0, dp(activity, 14), 0);
        // With a null mask the ripple is confined to the rounded content shape.
        backView.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22008069),
                shape(activity, dark(activity) ? 0xFF243137 : 0xFFF8F8FA, 26), null));
        backView.setOnClickListener(v -> back.run());
        header.addView(backView, new LinearLayout.LayoutParams(dp(activity, 52), dp(activity, 52)));

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(DirectoryStyle.ink(activity));
        titleView.setTextSize(18);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(dp(activity, 8), 0, dp(activity, 8), 0);
        // Width 0 with weight 1 gives the title all the space between the two fixed 52 dp ends,
        // and it ellipsizes when it overflows.
        header.addView(titleView, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        header.addView(new View(activity), new LinearLayout.LayoutParams(
                dp(activity, 52), 1));
        return header;
    }

    static void separator(LinearLayout parent) {
        // No line goes before the first child, so calling this before each row is added puts lines
        // only between rows.
        if (parent.getChildCount() == 0) return;
        Context context = parent.getContext();
        View line = new View(context);
        line.setBackgroundColor(dark(context) ? 0xFF39454B : 0xFFE2E2E7);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1,
                Math.max(1, dp(context, 1)));
        layout.setMargins(dp(context, 16), 0, dp(context, 16), 0);
        parent.addView(line, layout);
    }

    /**
     * Zero elevation and a null state list animator remove the lift and shadow a Button theme adds
     * on press.
     */
    static void action(TextView view) {
        Context context = view.getContext();
        view.setAllCaps(false);
        view.setTextSize(17);
        view.setTextColor(AppAppearance.accent(context));
        view.setMinHeight(dp(context, 52));
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setPadding(dp(context, 18), dp(context, 10),
                dp(context, 18), dp(context, 10));
        view.setElevation(0);
        view.setStateListAnimator(null);
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22008069),
                shape(context, surface(context), 26), null));
    }

    /**
     * BigDecimal.valueOf(kopecks, 2) moves the point two places exactly: 123456 becomes 1234.56
     * and formats with Russian grouping and a comma, then a space and the currency; -5 gives
     * -0,05.
     */
    static String money(long kopecks, String currency) {
        NumberFormat format = NumberFormat.getNumberInstance(new Locale("ru", "RU"));
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format.format(BigDecimal.valueOf(kopecks, 2)) + ' ' + currency;
    }

    /**
     * Reads the busy flag of the two activity types that have one; any other context counts as not
     * busy.
     */
    static boolean busy(Context context) {
        if (context instanceof AccountingActivity215)
            return ((AccountingActivity215) context).busy;
        return context instanceof BusinessActivity && ((BusinessActivity) context).busy;
    }

    static void headerAction(LinearLayout page, String label, String accessibility,
                             Runnable action) {
        // Does nothing unless the page's first child is a LinearLayout, taken to be the header
        // row.
        if (page.getChildCount() == 0 || !(page.getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout header = (LinearLayout) page.getChildAt(0);
        Context context = page.getContext();
        while (header.getChildCount() > 2) header.removeViewAt(2);

        // The loop above keeps the back button and the title, so repeated calls replace the spacer
        // or an earlier action instead of stacking buttons.
        TextView view = new TextView(context);
        view.setText(label);
        view.setContentDescription(accessibility);
        view.setTextColor(AppAppearance.accent(context));
        view.setTextSize(17);
        view.setTypeface(null, Typeface.BOLD);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(context, 12), 0, dp(context, 12), 0);
        view.setMinWidth(dp(context, 52));
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22008069),
                shape(context, dark(context) ? 0xFF243137 : 0xFFF8F8FA, 26), null));
        // -2 is WRAP_CONTENT, so the button widens for longer labels but never drops below its 52
        // dp minimum width.
        header.addView(view, new LinearLayout.LayoutParams(-2, dp(context, 52)));
        // busy is checked at click time, so a tap during work in progress is dropped rather than
        // queued.
        view.setOnClickListener(v -> {
            if (!busy(context)) action.run();
        });
    }

    /**
     * Returns true when the action was placed in the header, so the caller need not add its own
     * button; any other label returns false.
     */
    static boolean formAction(LinearLayout page, String label, Runnable action) {
        if (label.equals("Сохранить") && page.getChildCount() > 0
                && page.getChildAt(0) instanceof LinearLayout) {
            headerAction(page, label, label, action);
            return true;
        }
        if (label.equals("Отмена") && page.getChildCount() > 0
                && page.getChildAt(0) instanceof LinearLayout) {
            LinearLayout header = (LinearLayout) page.getChildAt(0);
            if (header.getChildAt(0) instanceof TextView) {
                TextView view = (TextView) header.getChildAt(0);
                // Turns the back button into a text button: the icon goes, and the fixed 52 × 52
                // size becomes a wrap-content width so the label fits.
                view.setCompoundDrawables(null, null, null, null);
                view.setText("Отмена");
                view.setTextColor(AppAppearance.accent(page.getContext()));
                view.setTextSize(17);
                view.setContentDescription("Отмена");
                view.setLayoutParams(new LinearLayout.LayoutParams(-2,
                        dp(page.getContext(), 52)));
                view.setOnClickListener(v -> {
                    if (!busy(page.getContext())) action.run();
                });
                return true;
            }
        }
        return false;
    }

    static void floating(LinearLayout page, String label, String accessibility,
                         Runnable action) {
        // Needs a content child at index 1, which is moved into a FrameLayout so the button can
        // float over its bottom-end corner.
        if (page.getChildCount() < 2) return;
        Context context = page.getContext();
        View content = page.getChildAt(1);
        if (content instanceof ScrollView) {
            ScrollView scroll = (ScrollView) content;
            scroll.setClipToPadding(false);
            if (scroll.getChildCount() > 0) {
                View child = scroll.getChildAt(0);
                child.setPadding(child.getPaddingLeft(), child.getPaddingTop(),
                        child.getPaddingRight(),
                        Math.max(child.getPaddingBottom(), dp(context, 100)));
            }
        }
        // Removed first because a view that has a parent can't be added to another layout.
        page.removeViewAt(1);
        FrameLayout layer = new FrameLayout(context);
        layer.addView(content, new FrameLayout.LayoutParams(-1, -1));
        TextView button = new TextView(context);
        button.setText(label);
        button.setTextSize(36);
        button.setTextColor(0xFFFFFFFF);
        button.setContentDescription(accessibility);
        button.setGravity(Gravity.CENTER);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22FFFFFF),
                shape(context, AppAppearance.accent(context), 32), null));
        FrameLayout.LayoutParams placement = new FrameLayout.LayoutParams(
                dp(context, 60), dp(context, 60), Gravity.BOTTOM | Gravity.END);
        placement.setMargins(dp(context, 16), dp(context, 16), dp(context, 16),
                dp(context, 16));
        layer.addView(button, placement);
        button.setOnClickListener(v -> {
            if (!busy(context)) action.run();
        });
        // Height 0 with weight 1 makes the wrapper fill the height left below the header.
        page.addView(layer, 1, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /**
     * Adds a hidden row of operator keys after parent's children and shows it only while input has
     * focus; this focus listener replaces any the input already had.
     */
    static void amountTools(EditText input, LinearLayout parent) {
        Context context = input.getContext();
        LinearLayout tools = new LinearLayout(context);
        tools.setVisibility(View.GONE);
        String[] labels = {"+", "−", "×", "÷", "Готово"};
        for (String label : labels) {
            TextView button = new TextView(context);
            button.setText(label);
            button.setTextSize(18);
            button.setTextColor(AppAppearance.accent(context));
            button.setGravity(Gravity.CENTER);
            tools.addView(button, new LinearLayout.LayoutParams(0,
                    dp(context, 44), 1));
            button.setOnClickListener(v -> {
                if (label.equals("Готово")) {
                    input.clearFocus();
                    ((InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(input.getWindowToken(), 0);
                    return;
                }
                // With no cursor both selection ends are -1, so the symbol goes in at 0; a
                // selection from 2 to 5 is replaced by one symbol at 2.
                int start = Math.max(0, input.getSelectionStart());
                int end = Math.max(start, input.getSelectionEnd());
                input.getText().replace(start, end, label);
            });
        }
        parent.addView(tools);
        input.setOnFocusChangeListener((v, focused) ->
                tools.setVisibility(focused ? View.VISIBLE : View.GONE));
    }

    /**
     * The dropdown-item layout also serves the closed spinner; only getView, which draws that
     * closed view, is restyled, so the open list keeps the default look.
     */
    static ArrayAdapter<String> choices(Context context, String[] values) {
        return new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item,
                values) {
            public View getView(int position, View reused, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, reused, parent);
                view.setTextColor(AppAppearance.accent(context));
                view.setTextSize(17);
                view.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                view.setPadding(dp(context, 8), dp(context, 10),
                        dp(context, 8), dp(context, 10));
                return view;
            }
        };
    }
}
