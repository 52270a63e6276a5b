/*
 * Gathers failed checks for form fields in check order, then shows each message on the field the
 * user sees and focuses the first. A field whose R.id.module_device_id tag holds another EditText
 * shows its error on that one instead.
 */
package am.iri.next;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.LinkedHashMap;
import java.util.Map;

/** Collects field errors and focuses the first invalid field. */
final class FormErrors {
  final LinkedHashMap<EditText, String> errors = new LinkedHashMap<>();

  /**
   * A null field is ignored, and a valid one only has its old error cleared; adding a field again
   * updates its message but keeps its first position.
   */
  void require(EditText field, boolean valid, String message) {
    if (field == null) return;
    // Clear using the exact error view that later displays the message.
    visible(field).setError(null);
    if (!valid) errors.put(field, message);
  }

  static EditText visible(EditText field) {
    Object id = field.getTag(R.id.module_device_id);
    return id instanceof EditText ? (EditText) id : field;
  }

  boolean show() {
    if (errors.isEmpty()) return false;
    for (Map.Entry<EditText, String> entry : errors.entrySet()) {
      visible(entry.getKey()).setError(entry.getValue());
    }
    EditText first = visible(errors.keySet().iterator().next());
    first.requestFocus();
    // The scroll is posted to run later on the UI thread, asking for the field's whole rectangle
    // to be brought on screen.
    first.post(() -> first.requestRectangleOnScreen(
        new Rect(0, 0, first.getWidth(), first.getHeight()), false));
    return true;
  }

  static EditText tagged(View root, String key) {
    // Depth-first search on the plain view tag; the first match in child order wins, and null
    // means none was found.
    if (root instanceof EditText && key.equals(root.getTag())) return (EditText) root;
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) {
        EditText found = tagged(group.getChildAt(i), key);
        if (found != null) return found;
      }
    }
    return null;
  }
}
