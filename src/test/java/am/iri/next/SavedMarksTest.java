/*
 * Drives `SavedMarksActivity334` through its screens on one signed-in phone, using `People` to
 * start screens, wait and tap by label. The first test turns a photo of ink on white paper into a
 * signature. It requires the rights checkbox before saving, and the chosen mark comes back as a
 * stored record that is read through `SignalTransport`. The second test sets up a personal
 * signature plus a business card with a stamp and a signature on the server, then opens the marks
 * screen from the photo editor. It checks that company marks follow personal ones and that a
 * chosen stamp is placed on the picture. A second person who does not own the card sees no company
 * part.
 */
package am.iri.next;

import static am.iri.next.People.tap;
import static am.iri.next.People.texts;
import static am.iri.next.People.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.MessengerServer;

/** Signatures and stamps (SavedMarksActivity334): a photo becomes a clean mark that a document can take. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedMarksTest {
    private People people;

    @BeforeClass public static void serverFirst() throws Exception { StandIn.server(); }

    /**
     * The null check covers a test that fails before creating `People`.
     */
    @After public void close() { if (people != null) people.closeAll(); }

    @Test
    public void aSignatureFromAPhotoIsCleanedSavedAndHandedToTheDocument() throws Exception {
        people = new People();
        MessengerServer.Device anna = people.person("Анна");
        // Closes any open screens and signs in as this person before the marks screen starts.
        people.switchTo(anna);
        SavedMarksActivity334 marks = people.start(SavedMarksActivity334.class, new Intent(people.app, SavedMarksActivity334.class));
        // The empty-library hint shows the screen has loaded with no marks.
        waitFor("the library", () -> texts(marks).contains("Нажмите +, чтобы добавить подпись или печать."));
        tap(marks, "＋ Добавить");
        // The first item of the add dialog leads to the image picker, which is answered with the
        // photo.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent picker = shadowOf(marks).getNextStartedActivityForResult().intent;
        shadowOf(marks).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo()));
        waitFor("the crop", () -> texts(marks).contains("Убрать фон\n"));
        tap(marks, "Убрать фон");
        waitFor("the form", () -> texts(marks).contains("Сохранить\n"));
        // A comma decimal width, expected back as 35.5 mm.
        People.first(marks.getWindow().getDecorView(), EditText.class).setText("35,5");
        tap(marks, "Сохранить");
        // Without the rights box ticked, the form stays open and nothing is saved.
        assertTrue("saved without the rights box", texts(marks).contains("Сохранить\n"));
        People.first(marks.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        tap(marks, "Сохранить");
        waitFor("the saved signature", () -> texts(marks).contains(" · Подпись\n"));

        // Tapping the saved mark's image chooses it and finishes the screen with RESULT_OK.
        People.first(marks.getWindow().getDecorView(), ImageView.class).performClick();
        waitFor("the choice", marks::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(marks).getResultCode());
        JSONObject chosen;
        try (SignalTransport transport = new SignalTransport(people.app, true)) {
            // The result extra names a record that the transport reads back as the mark's JSON.
            chosen = transport.read(shadowOf(marks).getResultIntent().getStringExtra("mark"));
        }
        assertEquals("signature", chosen.getString("kind"));
        assertEquals(35.5, chosen.getDouble("widthMM"), 0.001);
        byte[] png = Base64.decode(chosen.getString("data"), Base64.NO_WRAP);
        Bitmap mark = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The white paper is gone and the ink is trimmed to its bounds: a 60×20 stroke of the 200×100 photo.
        assertEquals(60, mark.getWidth());
        assertEquals(20, mark.getHeight());
        assertEquals(0, Color.alpha(mark.getPixel(59, 19)));
        assertEquals(255, Color.alpha(mark.getPixel(0, 0)));
    }

    @Test
    public void theOperatorsCompanyMarksFollowThePersonalOnesForTheOwnerAndAStampIsPlacedOnThePicture() throws Exception {
        people = new People();
        // After the two calls the phone is signed in as the second person, who owns the card
        // created next.
        MessengerServer.Device boris = people.person("Борис"), anna = people.person("Анна");
        String card = UUID.randomUUID().toString();
        StageSession.api(people.app, "/api/business/v1/profiles", new JSONObject().put("id", card).put("name", "ООО Ромашка"));
        try (SignalTransport transport = new SignalTransport(people.app, true)) {
            // One personal signature row, stored before the screen opens.
            transport.write("personal-marks334", new JSONObject().put("rows", new JSONArray().put(new JSONObject().put("id", UUID.randomUUID().toString())
                    .put("kind", "signature").put("widthMM", 30).put("data", Base64.encodeToString(png(70, 20), Base64.NO_WRAP)))));
        }
        File stamp = File.createTempFile("stamp", ".png"), signature = File.createTempFile("signature", ".png");
        Files.write(stamp.toPath(), png(50, 50));
        Files.write(signature.toPath(), png(80, 30));
        // The server command adds a mark to the card and replies with a line starting with "mark
        // ".
        assertTrue(people.server.command("business-mark " + card + " stamp " + stamp + " Круглая печать").startsWith("mark "));
        assertTrue(people.server.command("business-mark " + card + " signature " + signature + " Директор").startsWith("mark "));

        // The editor of a photo: the pencil shows the tools, whose button opens the marks.
        String photo = UUID.randomUUID() + ".source";
        // A small JPEG in the media root for the editor to open.
        Files.write(new File(MediaTransfer.root(people.app), photo).toPath(), People.jpeg(40, 30));
        MediaViewerActivity editor = people.start(MediaViewerActivity.class, new Intent(people.app, MediaViewerActivity.class)
                .putExtra("file", photo).putExtra("mime", "image/jpeg").putExtra("name", "Фото.jpg"));
        waitFor("the photo", () -> !editor.loading && editor.bitmap != null);
        tap(editor, "Карандаш");
        tap(editor, "Добавить печать или подпись");
        // The editor's request is replayed into a real marks screen so its result can be returned
        // to the editor.
        Intent opened = shadowOf(editor).getNextStartedActivityForResult().intent;
        SavedMarksActivity334 marks = people.start(SavedMarksActivity334.class, opened);
        waitFor("the company's marks", () -> texts(marks).contains("Из делового кабинета"));
        String shown = texts(marks);
        // The personal signature comes before the company heading, the heading before the company
        // stamp, and the company signature is shown too.
        assertTrue(shown, shown.indexOf(" · Подпись\n") < shown.indexOf("Из делового кабинета\n")
                && shown.indexOf("Из делового кабинета\n") < shown.indexOf("ООО Ромашка · Печать\n")
                && shown.contains("ООО Ромашка · Подпись\n"));

        TextView label = (TextView) People.all(marks.getWindow().getDecorView(), view -> view instanceof TextView text && "ООО Ромашка · Печать".contentEquals(text.getText())).get(0);
        // The stamp's image is the first `ImageView` under its label's parent.
        People.first((View) label.getParent(), ImageView.class).performClick();
        waitFor("the choice", marks::isFinishing);
        shadowOf(editor).receiveResult(opened, Activity.RESULT_OK, shadowOf(marks).getResultIntent());
        // The first stroke on the current page is the placed stamp, kept at the 50×50 size of its
        // PNG.
        Bitmap placed = editor.strokes.get(editor.page).get(0).image;
        assertEquals(50, placed.getWidth());
        assertEquals(50, placed.getHeight());

        // Boris is no owner of the card: his marks screen has no company part once it has loaded.
        people.switchTo(boris);
        SavedMarksActivity334 his = people.start(SavedMarksActivity334.class, new Intent(people.app, SavedMarksActivity334.class));
        // Waits on a no-op task on the screen's worker, then runs the main looper, before reading
        // the screen.
        his.worker.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
        assertTrue(texts(his).contains("Нажмите +, чтобы добавить подпись или печать."));
        assertFalse(texts(his).contains("Из делового кабинета"));
    }

    /** A PNG of this size: a red disc on transparency. */
    private static byte[] png(int width, int height) {
        // The oval fills the bounds, so the corners stay transparent.
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(picture).drawOval(0, 0, width, height, red);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A photo of a signature: dark ink on white paper, shared by the picker. */
    private Uri photo() throws Exception {
        // 200×100 white paper with two rectangles of dark ink.
        Bitmap paper = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(paper);
        canvas.drawColor(Color.WHITE);
        Paint ink = new Paint();
        ink.setColor(Color.rgb(20, 30, 120));
        canvas.drawRect(70, 40, 130, 50, ink);
        canvas.drawRect(70, 50, 80, 60, ink);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        paper.compress(Bitmap.CompressFormat.PNG, 100, out);
        File file = MediaTransfer.file(people.app, UUID.randomUUID().toString(), ".source");
        Files.write(file.toPath(), out.toByteArray());
        // The file is handed over as a shared URI, as the picker would return it.
        return ConversationFiles.shareUri(file, "Подпись.png", "image/png");
    }
}
