package am.iri.next;

import static am.iri.next.People.tap;
import static am.iri.next.People.texts;
import static am.iri.next.People.waitFor;
import static org.junit.Assert.assertEquals;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.MessengerServer;

/** Signatures and stamps (SavedMarksActivity334): a photo becomes a clean mark that a document can take. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedMarksTest {
    private People people;

    @BeforeClass public static void serverFirst() throws Exception { StandIn.server(); }

    @After public void close() { if (people != null) people.closeAll(); }

    @Test
    public void aSignatureFromAPhotoIsCleanedSavedAndHandedToTheDocument() throws Exception {
        people = new People();
        MessengerServer.Device anna = people.person("Анна");
        people.switchTo(anna);
        SavedMarksActivity334 marks = people.start(SavedMarksActivity334.class, new Intent(people.app, SavedMarksActivity334.class));
        waitFor("the library", () -> texts(marks).contains("Нажмите +, чтобы добавить подпись или печать."));
        tap(marks, "＋ Добавить");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent picker = shadowOf(marks).getNextStartedActivityForResult().intent;
        shadowOf(marks).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo()));
        waitFor("the crop", () -> texts(marks).contains("Убрать фон\n"));
        tap(marks, "Убрать фон");
        waitFor("the form", () -> texts(marks).contains("Сохранить\n"));
        People.first(marks.getWindow().getDecorView(), EditText.class).setText("35,5");
        tap(marks, "Сохранить");
        assertTrue("saved without the rights box", texts(marks).contains("Сохранить\n"));
        People.first(marks.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        tap(marks, "Сохранить");
        waitFor("the saved signature", () -> texts(marks).contains(" · Подпись\n"));

        People.first(marks.getWindow().getDecorView(), ImageView.class).performClick();
        waitFor("the choice", marks::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(marks).getResultCode());
        JSONObject chosen;
        try (SignalTransport transport = new SignalTransport(people.app, true)) {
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

    /** A photo of a signature: dark ink on white paper, shared by the picker. */
    private Uri photo() throws Exception {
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
        return ConversationFiles.shareUri(file, "Подпись.png", "image/png");
    }
}
