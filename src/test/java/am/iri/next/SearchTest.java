/*
 * Two tests sign two people into a shared group, switch this phone to Борис, search his saved
 * chats and check that opening a hit starts GroupActivity with the group's id and the id of the
 * matching message. The first test goes through the chat list's inline search field and the second
 * through the full search screen. Each claimed message id is checked against the group's messages,
 * read back through a SignalTransport.
 */
package am.iri.next;

import static am.iri.next.People.tap;
import static am.iri.next.People.texts;
import static am.iri.next.People.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.MessengerServer;

/** Search over the saved chats: the chat list's inline search and the full search screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private People people;

    /**
     * StandIn.server() starts one server for the whole JVM, and this must happen before any People
     * is built.
     */
    @BeforeClass public static void serverFirst() throws Exception { StandIn.server(); }

    /**
     * JUnit makes a new instance for each test, so people is still null if the test failed before
     * assigning it.
     */
    @After public void close() { if (people != null) people.closeAll(); }

    @Test
    public void theChatListSearchFindsAGroupMessageAndOpensTheChatAtIt() throws Exception {
        people = new People();
        MessengerServer.Device anna = people.person("Анна"), boris = people.person("Борис");
        // Passing null sends no file, only the two texts.
        String gid = people.group(anna, "Стройка", new MessengerServer.Device[] {boris}, null, "Отчёт готов к пятнице", "Ещё вопрос");
        people.switchTo(boris);
        MainActivity list = people.start(MainActivity.class, StandIn.launcher());
        EditText search = (EditText) People.all(list.getWindow().getDecorView(), v -> v instanceof EditText
                && "Поиск людей, чатов и медиа".contentEquals(((EditText) v).getHint())).get(0);
        search.requestFocus();
        // Waits until the search has opened: its filters are shown and the text about searching
        // saved chats is gone.
        waitFor("the search", () -> texts(list).contains("Все\nФото\n") && !texts(list).contains("Поиск по сохранённым чатам…"));
        tap(list, "Все");
        // Matching ignores case and treats Ё as Е: "ОТЧЕТ" has to find "Отчёт готов к пятнице".
        search.setText("ОТЧЕТ");
        waitFor("the hit", () -> texts(list).contains("Отчёт готов к пятнице\n"));
        tap(list, "Отчёт готов к пятнице");
        // getNextStartedActivity takes the intent off the queue, so it can be read only once.
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(gid, opened.getStringExtra("groupId"));
        String source = opened.getStringExtra("sourceMessage");
        // Resolves sourceMessage back to its text, which proves it names the row that was tapped.
        assertEquals("Отчёт готов к пятнице", message(boris, gid, source));
        GroupActivity chat = people.start(GroupActivity.class, opened);
        waitFor("the message picked out", () -> {
            // scroll is null until the chat has loaded. The hit row is tagged "message:" plus its
            // id, and a foreground drawable marks it as picked out.
            View row = chat.scroll == null ? null : chat.scroll.findViewWithTag("message:" + source);
            return row != null && row.getForeground() != null;
        });
        // No toast means the chat opened without reporting an error.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSearchScreenFindsAPhotoByItsName() throws Exception {
        people = new People();
        MessengerServer.Device anna = people.person("Анна"), boris = people.person("Борис");
        String gid = people.group(anna, "Дача", new MessengerServer.Device[] {boris}, "Веранда.jpg", "Привет");
        people.switchTo(boris);
        UnifiedSearchActivity screen = people.start(UnifiedSearchActivity.class, new Intent(people.app, UnifiedSearchActivity.class));
        // The query is set only after the history has loaded, so there is something to search.
        waitFor("the history", () -> !screen.loading);
        tap(screen, "Фото");
        // The lower-case "веранда" finds the file name "Веранда.jpg", not any message text.
        screen.query.setText("веранда");
        tap(screen, "Дача · Фото");
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(gid, opened.getStringExtra("groupId"));
        try (SignalTransport transport = new SignalTransport(people.app, true)) {
            JSONArray rows = GroupChat.messages(transport, gid);
            // The photo is the group's last message, so sourceMessage must carry that row's id.
            assertEquals("Веранда.jpg", ConversationFiles.attachment(rows.getJSONObject(rows.length() - 1)).getString("name"));
            assertEquals(rows.getJSONObject(rows.length() - 1).getString("id"), opened.getStringExtra("sourceMessage"));
        }
    }

    /** The text of the member's message with this id in the group. */
    private String message(MessengerServer.Device member, String gid, String id) throws Exception {
        try (SignalTransport transport = new SignalTransport(people.app, true)) {
            JSONArray rows = GroupChat.messages(transport, gid);
            // Scans every row in order and falls through to null if no id matches, which makes the
            // caller's assertEquals fail.
            for (int i = 0; i < rows.length(); i++) if (id.equals(rows.getJSONObject(i).getString("id"))) return rows.getJSONObject(i).getString("text");
        }
        return null;
    }
}
