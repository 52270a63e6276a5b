/*
 * Two tests put a photo into a group and follow Борис's downloaded copy of it. In the first, the
 * group's files screen lists the photo, and opening it downloads the copy and starts the viewer.
 * The same screen shows the message's link, and the storage manager then selects the copy and
 * frees it. In the second, the copy is downloaded directly, and the cache overview from the
 * settings toggles the photo kind and clears it. copy() gives the copy's path up front, so each
 * test can check it before and after.
 */
package am.iri.next;

import static am.iri.next.People.tap;
import static am.iri.next.People.texts;
import static am.iri.next.People.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.MessengerServer;

/** A chat's files and the storage screens: from the group's details and from the settings. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private People people;

    @BeforeClass public static void serverFirst() throws Exception { StandIn.server(); }

    @After public void close() { if (people != null) people.closeAll(); }

    @Test
    public void aGroupsFilesAreListedOpenedAndTheirDownloadedCopiesFreed() throws Exception {
        people = new People();
        MessengerServer.Device anna = people.person("Анна"), boris = people.person("Борис");
        // The URL in the text gives the links tab an entry.
        String gid = people.group(anna, "Ремонт", new MessengerServer.Device[] {boris}, "Смета.jpg", "Смета на https://example.org/smeta/2024");
        people.switchTo(boris);
        File copy = copy(gid);
        // The copy's path is known before anything is downloaded, and at this point it must be
        // absent.
        assertFalse(copy.exists());

        GroupActivity chat = people.start(GroupActivity.class, new Intent(people.app, GroupActivity.class).putExtra("groupId", gid));
        // Waits until both the group and the draft have loaded before tapping into the details.
        waitFor("the chat", () -> chat.group != null && chat.draft != null);
        tap(chat, "Участники и настройки группы");
        tap(chat, "Медиа, ссылки и документы");
        StorageActivity files = people.start(StorageActivity.class, shadowOf(chat).getNextStartedActivity());
        // The media tile has no text, so it is found by a content description equal to the file
        // name.
        waitFor("the media", () -> !People.all(files.getWindow().getDecorView(), v -> "Смета.jpg".contentEquals(String.valueOf(v.getContentDescription()))).isEmpty());
        tap(files, "Смета.jpg");
        // The viewer starts only once the download is done. peek waits without taking the intent
        // off the queue.
        waitFor("the viewer", () -> shadowOf(files).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(files).getNextStartedActivity();
        assertEquals(copy.getName(), viewer.getStringExtra("file"));
        assertEquals(gid, viewer.getStringExtra("groupId"));
        // Opening the photo is what downloaded the copy.
        assertTrue(copy.isFile());
        tap(files, "Ссылки");
        // The link is shown shortened, without its scheme and with its path cut, followed by its
        // label.
        assertTrue(texts(files).contains("example.org/smeta/…\nСсылка\n"));

        tap(chat, "Управление хранилищем");
        StorageActivity storage = people.start(StorageActivity.class, shadowOf(chat).getNextStartedActivity());
        waitFor("the copy", () -> texts(storage).contains("Смета.jpg\n"));
        // Selection mode marks each row with "○", and the button counts what is chosen: one file
        // gives "· 1".
        tap(storage, "Выбрать");
        tap(storage, "○ Смета.jpg");
        tap(storage, "Освободить место · 1");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Freeing deletes the file and removes the button once nothing is left to free.
        waitFor("the copy freed", () -> !copy.exists() && !texts(storage).contains("Освободить место"));
    }

    @Test
    public void theStorageOverviewFromTheSettingsClearsTheChosenKindsOfCache() throws Exception {
        people = new People();
        MessengerServer.Device anna = people.person("Анна"), boris = people.person("Борис");
        String gid = people.group(anna, "Кухня", new MessengerServer.Device[] {boris}, "Плитка.jpg");
        people.switchTo(boris);
        File copy = copy(gid);
        // Downloads the photo here so the overview has cached data to show.
        try (SignalTransport transport = new SignalTransport(people.app, true)) { ConversationFiles.file(people.app, attachment(transport, gid)); }
        assertTrue(copy.isFile());
        AccountActivity settings = people.start(AccountActivity.class, new Intent(people.app, AccountActivity.class));
        waitFor("the settings", () -> texts(settings).contains("Кэш и хранилище"));
        tap(settings, "Кэш и хранилище");
        StorageActivity overview = people.start(StorageActivity.class, shadowOf(settings).getNextStartedActivity());
        waitFor("the overview", () -> texts(overview).contains("Кухня\n"));
        // The photo kind starts out chosen, so this tap unchooses it and the clear button drops to
        // 0 B.
        tap(overview, "Фото · " + android.text.format.Formatter.formatFileSize(people.app, copy.length()));
        assertTrue(texts(overview), texts(overview).contains("Очистить кэш · 0 B"));
        // Choosing it again makes the button show the copy's size, formatted the same way as in
        // the row label.
        tap(overview, "Фото · " + android.text.format.Formatter.formatFileSize(people.app, copy.length()));
        tap(overview, "Очистить кэш · " + android.text.format.Formatter.formatFileSize(people.app, copy.length()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clearing deletes the copy, and the total falls back to 0 B.
        waitFor("the cache cleared", () -> !copy.exists() && texts(overview).contains("Очистить кэш · 0 B"));
    }

    private static JSONObject attachment(SignalTransport transport, String gid) throws Exception {
        JSONArray rows = GroupChat.messages(transport, gid);
        // attachment gives null for a message with no file, so this returns the first message that
        // has one.
        for (int i = 0; i < rows.length(); i++) if (ConversationFiles.attachment(rows.getJSONObject(i)) != null) return ConversationFiles.attachment(rows.getJSONObject(i));
        throw new AssertionError("no photo");
    }

    /** Where this phone keeps its downloaded copy of the group's photo. */
    private File copy(String gid) throws Exception {
        // cached gives the copy's path whether or not the file exists yet.
        try (SignalTransport transport = new SignalTransport(people.app, true)) { return StorageActivity.cached(people.app, attachment(transport, gid)); }
    }
}
