/*
 * Runs OfficialChannelActivity through People, which creates persons, switches the stored session
 * between them and starts screens. A staff account publishes 21 posts through the API, then on the
 * screen adds two files through the picker result and posts. A reader then sees the newest page,
 * pages back, opens the PDF through an ACTION_VIEW intent, and plays the video from an address
 * that answers without the session.
 */
package am.iri.next;

import static am.iri.next.People.tap;
import static am.iri.next.People.texts;
import static am.iri.next.People.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.VideoView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.MessengerServer;

/** The official channel: staff publish, everyone reads page by page and opens what a post holds. */
@RunWith(RobolectricTestRunner.class)
public class OfficialChannelTest {
    private People people;

    @BeforeClass public static void serverFirst() throws Exception { StandIn.server(); }

    /**
     * people is null if a test failed before creating it.
     */
    @After public void close() { if (people != null) people.closeAll(); }

    @Test
    public void theChannelListsPostsPagesBackAndAPublishersPostWithFilesAppears() throws Exception {
        people = new People();
        MessengerServer.Device editor = people.person("Редакция"), reader = people.person("Читатель");
        // The staff flag on the account is what gives the editor the composer; the reader's screen
        // has none, as the check on draft(channel) shows.
        editor.account.data.put("staff", true);
        String mark = UUID.randomUUID().toString().substring(0, 6);
        // Twenty-one API posts plus the later screen post make 22; the newest page runs from that
        // post through "-3", 20 in all, so "-1" and "-2" appear only after paging back.
        for (int i = 1; i <= 21; i++)
            StageSession.api(people.app, "/api/official-channel/publish", new JSONObject().put("id", UUID.randomUUID().toString())
                    .put("text", "Новость " + mark + "-" + i + "\nПодробности"), editor.token);

        people.switchTo(editor);
        OfficialChannelActivity desk = people.start(OfficialChannelActivity.class, new Intent(people.app, OfficialChannelActivity.class));
        waitFor("the composer", () -> texts(desk).contains("Новость " + mark + "-21\n") && draft(desk) != null);
        byte[] manual = "%PDF-1.4 инструкция".getBytes(java.nio.charset.StandardCharsets.UTF_8), clip = new byte[4096];
        clip[100] = 7;
        tap(desk, "Добавить вложения");
        // The picker is taken from the activities started for a result and answered with a
        // ClipData holding two shared Uris.
        Intent picker = shadowOf(desk).getNextStartedActivityForResult().intent;
        ClipData files = ClipData.newRawUri("files", shared(manual, "Инструкция.pdf", "application/pdf"));
        files.addItem(new ClipData.Item(shared(clip, "Ролик.mp4", "video/mp4")));
        Intent picked = new Intent();
        picked.setClipData(files);
        shadowOf(desk).receiveResult(picker, Activity.RESULT_OK, picked);
        waitFor("the files", () -> texts(desk).contains("Вложения · 2\n"));
        draft(desk).setText("Обновление " + mark + "\nСкачайте инструкцию");
        tap(desk, "Отправить");
        waitFor("the post", () -> texts(desk).contains("Обновление " + mark + "\nСкачайте инструкцию\nИнструкция.pdf\nРолик.mp4\n"));

        people.switchTo(reader);
        OfficialChannelActivity channel = people.start(OfficialChannelActivity.class, new Intent(people.app, OfficialChannelActivity.class));
        waitFor("the newest page", () -> texts(channel).contains("Обновление " + mark + "\n"));
        assertTrue(draft(channel) == null);
        assertTrue(texts(channel).contains("Новость " + mark + "-3\n"));
        assertFalse(texts(channel).contains("Новость " + mark + "-2\n"));
        tap(channel, "Более ранние сообщения");
        waitFor("the older page", () -> texts(channel).contains("Новость " + mark + "-1\n") && texts(channel).contains("Новость " + mark + "-2\n"));

        while (shadowOf(channel).getNextStartedActivity() != null) continue;
        tap(channel, "Инструкция.pdf");
        waitFor("the file opened", () -> shadowOf(channel).peekNextStartedActivity() != null);
        Intent opened = shadowOf(channel).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/pdf", opened.getType());
        try (InputStream in = people.app.getContentResolver().openInputStream(opened.getData())) { assertArrayEquals(manual, in.readAllBytes()); }

        // The platform player asks for the video without the session.
        tap(channel, "▶  Смотреть ролик");
        Dialog player = ShadowDialog.getLatestDialog();
        // The player's VideoView address is fetched by a bare OkHttpClient with no session
        // headers, and must still return the exact bytes.
        String address = shadowOf((VideoView) People.first(player.getWindow().getDecorView(), VideoView.class)).getVideoURIString();
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(address).build()).execute()) {
            assertEquals(200, response.code());
            assertArrayEquals(clip, response.body().bytes());
        }
        player.dismiss();
    }

    /**
     * Finds the composer by its hint; null when the screen has no composer.
     */
    private static EditText draft(Activity screen) {
        return (EditText) People.all(screen.getWindow().getDecorView(), v -> v instanceof EditText
                && "Объявление для всех".contentEquals(((EditText) v).getHint())).stream().findFirst().orElse(null);
    }

    /** A file as another app shares it: this phone's media provider with a display name and type. */
    private Uri shared(byte[] content, String name, String mime) throws Exception {
        // The file gets a random name with a ".source" suffix; shareUri attaches the display name
        // and type a picker result would carry.
        File file = MediaTransfer.file(people.app, UUID.randomUUID().toString(), ".source");
        Files.write(file.toPath(), content);
        return ConversationFiles.shareUri(file, name, mime);
    }
}
