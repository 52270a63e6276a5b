/*
 * Takes a photo with the system camera into a fresh file, hands it to MediaViewerActivity in draft
 * mode, then prepares the returned attachment and forwards it through a new SignalTransport. One
 * random id from onCreate names both the source file and the draft, and the saved instance state
 * keeps it across recreation.
 */
package am.iri.next;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/** Специальный вход отправки фото прямо из камеры. */
public final class CameraSend065 extends Activity {
    String camera;
    SignalTransport transport;
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        TextView v = new TextView(this); v.setText("Фото для отправки");
        setContentView(v);
        // A recreated activity is already waiting for a result, so it only restores the id and
        // does not launch the camera a second time.
        if (saved != null) { camera = saved.getString("camera"); return; }
        try {
            camera = UUID.randomUUID().toString();
            File f = MediaTransfer.file(this, camera, ".source"); f.createNewFile();
            Uri uri = MediaProvider.uri(f);
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The clip data carries the output Uri so that the read and write grant flags apply to
            // it in the camera app.
            i.setClipData(ClipData.newRawUri("Фото", uri));
            startActivityForResult(i, 1);
        } catch (Exception e) {
            Toast.makeText(this, "Камера недоступна", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    @Override public void onSaveInstanceState(Bundle out) {
        out.putString("camera", camera); super.onSaveInstanceState(out);
    }
    @Override protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        // A cancelled or failed result from either the camera or the viewer ends the activity.
        if (result != RESULT_OK) { finish(); return; }
        if (req == 1) {
            startActivityForResult(new Intent(this, MediaViewerActivity.class)
                    .putExtra("file", camera + ".source").putExtra("mime", "image/jpeg")
                    .putExtra("name", "Фото.jpg").putExtra("draftMode", true)
                    .putExtra("draftID", camera), 2);
            return;
        }
        // Preparing and forwarding run on a worker thread, and the failure toast and finish are
        // posted back to the UI thread.
        if (req == 2 && data != null) new Thread(() -> {
            try {
                JSONObject attachment = new JSONObject(data.getStringExtra("attachment")).put("original", false);
                JSONObject prepared = MediaTransfer.prepare(this, attachment);
                JSONObject text = new JSONObject().put("attachmentDraft", prepared).put("freshCapture", true);
                transport = new SignalTransport(this);
                // finish is passed as the completion callback, so the activity stays open until
                // forwarding is done.
                ConversationFiles.forward(this, transport, List.of(text), this::finish);
            } catch (Exception e) { runOnUiThread(() -> {
                Toast.makeText(this, "Не удалось подготовить фото", Toast.LENGTH_SHORT).show();
                finish(); });
            }
        }).start();
    }
}
