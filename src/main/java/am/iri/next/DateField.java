/*
 * Replaces a form EditText with a row holding a visible masked text field and a calendar button,
 * and keeps the original field in the row, hidden, as the holder of the stored value. Typing in
 * the visible field is reduced to at most eight digits and reshown with dots after the day and
 * month. Once the eight digits form a real date, the ISO form is written to the hidden field.
 * Changes made to the hidden field from outside, such as by the picker, are turned back into the
 * dotted form. The two text watchers share a busy flag so that each one's writes do not wake the
 * other.
 */
package am.iri.next;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The date is presented for people as DD.MM.YYYY.  The original EditText is hidden and
 * receives the ISO date once a complete, valid date has been typed or picked.
 */
final class DateField {
    /**
     * The "uuuu" year field lets the STRICT resolver used during typing accept a date without an
     * era field.
     */
    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("dd.MM.uuuu", Locale.ROOT);

    /**
     * Rewrites every standalone yyyy-MM-dd in the text to dd.MM.yyyy and leaves other text alone,
     * e.g. "2024-03-05" becomes "05.03.2024". A match that is not a real date, such as
     * "2023-02-30", stays as it was. The lookarounds stop matches inside longer digit runs.
     */
    static String display(String iso) {
        Matcher iso_date = Pattern.compile("(?<![0-9])([0-9]{4})-([0-9]{2})-([0-9]{2})(?![0-9])").matcher(iso);
        StringBuffer result = new StringBuffer();
        while (iso_date.find()) {
            String shown = iso_date.group();
            try {
                shown = DISPLAY.format(LocalDate.parse(iso_date.group()));
            } catch (Exception ignored) {}
            iso_date.appendReplacement(result, Matcher.quoteReplacement(shown));
        }
        iso_date.appendTail(result);
        return result.toString();
    }

    static void attach(EditText real, String description) {
        // The Boolean tag under R.id.container marks a field that is already wrapped, so a second
        // call does nothing. A field that is not yet inside a ViewGroup is skipped.
        if (Boolean.TRUE.equals(real.getTag(R.id.container)) || !(real.getParent() instanceof ViewGroup)) return;
        real.setTag(R.id.container, Boolean.TRUE);
        ViewGroup old_parent = (ViewGroup) real.getParent();
        int index = old_parent.indexOfChild(real);
        android.view.ViewGroup.LayoutParams layout = real.getLayoutParams();
        // Wrap the XML EditText in a row at its old position, keeping its layout params.
        old_parent.removeView(real);

        LinearLayout row = new LinearLayout(real.getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The row takes the field's former index and layout params, so it fills exactly the slot
        // the field had.
        old_parent.addView(row, index, layout);
        EditText visible = new EditText(real.getContext());
        visible.setTextColor(real.getTextColors());
        visible.setHintTextColor(real.getHintTextColors());
        // getTextSize returns pixels, so the size is copied in pixel units.
        visible.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, real.getTextSize());
        visible.setSingleLine();
        visible.setInputType(InputType.TYPE_CLASS_NUMBER);
        visible.setHint("ДД.ММ.ГГГГ");
        visible.setContentDescription(description);
        visible.setBackgroundColor(Color.TRANSPARENT);
        row.addView(visible, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        ImageButton picker = new ImageButton(real.getContext());
        picker.setImageResource(android.R.drawable.ic_menu_my_calendar);
        picker.setColorFilter(AppAppearance.accent(real.getContext()));
        picker.setBackgroundColor(Color.TRANSPARENT);
        picker.setContentDescription(description + ". Открыть календарь");
        int touch = CabinetStyle.dp(real.getContext(), 48);
        row.addView(picker, new LinearLayout.LayoutParams(touch, touch));

        // View.GONE keeps the real data field inside the form layout but out of sight.
        real.setVisibility(View.GONE);
        // The hidden field stays in the hierarchy with zero size, so code holding it still reads
        // and sets its text. The visible field is stored on it under R.id.message_author.
        row.addView(real, new LinearLayout.LayoutParams(0, 0));
        real.setTag(R.id.message_author, visible);

        // One-element arrays give the listeners mutable shared flags, since captured locals must
        // be effectively final.
        boolean[] busy = new boolean[] {false};
        boolean[] separator_removed = new boolean[] {false};
        visible.setText(display(real.getText().toString()));
        visible.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int removed, int added) {
                // Detects a backspace that removed a trailing dot. Without this, "12." minus the
                // dot leaves digits "12", which formats straight back to "12.", so the key would
                // seem dead. With the flag the digit before the dot is also dropped, giving "1".
                separator_removed[0] = !busy[0] && removed == 1 && added == 0 && start == value.length() - 1 && value.charAt(start) == '.';
            }
            public void onTextChanged(CharSequence value, int start, int removed, int added) {}
            public void afterTextChanged(Editable editable) {
                if (busy[0]) return;
                busy[0] = true;
                String digits = editable.toString().replaceAll("[^0-9]", "");
                if (separator_removed[0] && !digits.isEmpty()) digits = digits.substring(0, digits.length() - 1);
                separator_removed[0] = false;
                if (digits.length() > 8) digits = digits.substring(0, 8);
                // Example: the digits "1203202" become "12.03.202". Two or three digits get one
                // dot, and four or more get two.
                String shown = digits.length() >= 2
                    ? digits.substring(0, 2) + "." + digits.substring(2)
                    : digits;
                if (digits.length() >= 4)
                    shown = digits.substring(0, 2) + "." + digits.substring(2, 4) + "." + digits.substring(4);
                // Text is replaced only when the formatting changed it, and the cursor is then
                // moved to the end. The nested watcher call returns at once because busy is set.
                if (!shown.equals(editable.toString())) {
                    visible.setText(shown);
                    visible.setSelection(shown.length());
                }
                // Until all eight digits are present, the hidden field receives the partial dotted
                // text rather than an ISO date.
                String value = shown;
                if (digits.length() == 8) {
                    try {
                        // STRICT resolving rejects impossible dates such as 31.02.2024. The error
                        // is then shown, and the dotted text, not ISO, goes to the hidden field.
                        value = LocalDate.parse(shown, DISPLAY.withResolverStyle(ResolverStyle.STRICT)).toString();
                        visible.setError(null);
                    } catch (Exception invalid) {
                        visible.setError("Проверьте дату");
                    }
                } else {
                    visible.setError(null);
                }
                real.setText(value);
                busy[0] = false;
            }
        });
        real.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int removed, int added) {}
            public void onTextChanged(CharSequence value, int start, int removed, int added) {}
            public void afterTextChanged(Editable editable) {
                // Only outside writes reach this point, because writes from the visible watcher
                // happen while busy is set. Text that is not ISO passes through display
                // unchanged.
                if (busy[0]) return;
                busy[0] = true;
                visible.setText(display(editable.toString()));
                visible.setError(null);
                busy[0] = false;
            }
        });
        picker.setOnClickListener(v -> {
            LocalDate initial;
            // The dialog opens on the stored ISO date, or on today when the stored text is empty
            // or not ISO.
            try { initial = LocalDate.parse(real.getText().toString()); }
            catch (Exception ignored) { initial = LocalDate.now(); }
            // DatePickerDialog months are zero-based, hence the -1 here and the +1 in the
            // callback. Setting the hidden field then updates the visible one through its watcher.
            new DatePickerDialog(real.getContext(), (dialog, year, month, day) ->
                real.setText(LocalDate.of(year, month + 1, day).toString()),
                initial.getYear(), initial.getMonthValue() - 1, initial.getDayOfMonth()).show();
        });
    }

    private DateField() {}
}
