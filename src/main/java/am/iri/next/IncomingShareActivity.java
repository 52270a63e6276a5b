/*
 * Accepts files and text shared from other apps, copies each shared content URI into a local
 * attachment draft on a background thread, and stores the resulting rows under a key built from
 * draftID. The key survives recreation through onSaveInstanceState and onCreate, so a recreated
 * activity reloads the stored rows instead of copying again. showPicker hands the rows to
 * ConversationFiles.forward, which finishes the activity when done. Any failure is shown as text
 * in the single TextView.
 */
package am.iri.next;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncomingShareActivity extends Activity {
    SignalTransport transport;
    /**
     * Random for each new instance, then replaced in onCreate by the saved value, so one share
     * keeps one storage key across recreation.
     */
    String draftID = UUID.randomUUID().toString();
    TextView status;

    void showPicker(ArrayList<JSONObject> rows) {
        if (isFinishing() || isDestroyed()) return;
        if (AppPrivacy.enabled(this) && !AppPrivacy.unlocked) {
            // Polls every 250 ms until the privacy lock is opened; the isFinishing and isDestroyed
            // check above ends the loop once the activity goes away.
            status.postDelayed(() -> showPicker(rows), 250);
            return;
        }
        ConversationFiles.forward(this, transport, rows, () -> finish());
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        out.putString("shareDraft152", draftID);
        super.onSaveInstanceState(out);
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Restored before the worker starts because the worker reads the draft by this ID; with a
        // fresh ID a recreated activity would copy the shared files again.
        if (saved != null) draftID = saved.getString("shareDraft152", draftID);
        status = new TextView(this);
        status.setPadding(32, 64, 32, 32);
        status.setText("Подготовка вложений…");
        setContentView(status);
        Intent originalIntent = getIntent();
        new Thread(() -> {
            try {
                transport = new SignalTransport(this, true);
                // A stored record means this share was already copied before recreation, so the
                // rows are reloaded and the intent is not parsed again.
                JSONObject saved2 = transport.read("share-draft152:" + draftID);
                if (saved2 != null) {
                    ArrayList<JSONObject> rows = new ArrayList<>();
                    JSONArray array = saved2.getJSONArray("rows");
                    for (int index = 0; index < array.length(); index++) {
                        rows.add(array.getJSONObject(index));
                    }
                    runOnUiThread(() -> showPicker(rows));
                    return;
                }
                String action = originalIntent.getAction();
                if (!Intent.ACTION_SEND.equals(action)
                        && !Intent.ACTION_SEND_MULTIPLE.equals(action)) throw new Exception();
                ArrayList<Uri> uris = new ArrayList<>();
                if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    ArrayList<Uri> values =
                            originalIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (values != null) uris.addAll(values);
                } else {
                    Uri value = originalIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (value != null) uris.add(value);
                }
                // ClipData is read only when EXTRA_STREAM gave no URIs.
                if (uris.isEmpty() && originalIntent.getClipData() != null) {
                    for (int index = 0; index < originalIntent.getClipData().getItemCount(); index++) {
                        Uri value = originalIntent.getClipData().getItemAt(index).getUri();
                        if (value != null) uris.add(value);
                    }
                }
                // More than 20 items fails with the general hint, not a specific message.
                if (uris.size() > 20) throw new Exception();
                ArrayList<JSONObject> rows = new ArrayList<>();
                for (Uri uri : uris) {
                    // Only content URIs are copied; any other scheme aborts the whole share.
                    if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
                        throw new Exception();
                    JSONObject draft = MediaTransfer.copy(this, uri, true);
                    // The limit is 26,214,400 minus 28, which is 26,214,372 bytes: a file of
                    // exactly that length passes, and one byte more throws.
                    if (ConversationFiles.file(this, draft).length() > 26_214_400L - 28)
                        throw new IllegalArgumentException("Файл больше 25 МБ");
                    rows.add(new JSONObject().put("attachmentDraft", draft).put("freshCapture", true));
                }
                CharSequence text = originalIntent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                if (text != null) {
                    // A text-only share gets one empty row, and the text always goes on the first
                    // row.
                    if (rows.isEmpty()) rows.add(new JSONObject());
                    rows.get(0).put("text", text.toString());
                }
                if (rows.isEmpty()) throw new Exception();
                // Saved before the picker opens so that a recreation from here on finds the rows.
                transport.write("share-draft152:" + draftID,
                        new JSONObject().put("rows", new JSONArray(rows)).put("id", draftID));
                runOnUiThread(() -> {
                    status.setText("Выберите получателя и подтвердите отправку");
                    showPicker(rows);
                });
            } catch (Exception error) {
                // Only the size limit's message is meant for the user; other failures get the
                // general hint.
                String message = error instanceof IllegalArgumentException ? error.getMessage() : null;
                runOnUiThread(() -> status.setText(message != null ? message :
                        "Не удалось добавить вложения. Проверьте вход в ИРИ и повторите."));
            }
        }).start();
    }
}
