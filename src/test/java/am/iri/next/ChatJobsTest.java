/*
 * Drives the app's screens under Robolectric against the MessengerServer from StandIn.server(),
 * signing accounts in through StandIn.signIn and checking views, stored rows and the server's data
 * or log. start builds each activity through setup and window focus and records its controller in
 * screens, which close and closeAll tear down. waitFor, untilWithoutClock and frame let the
 * asynchronous work catch up between steps. Messages from a person not on screen are queued and
 * sent with a SignalTransport, and sentAll waits for the local queue to drain before the phone
 * changes hands.
 */
package am.iri.next;

import static am.iri.next.People.all;
import static am.iri.next.People.started;
import static am.iri.next.People.texts;
import static am.iri.next.People.waitFor;
import static am.iri.next.StandIn.clickable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.MediaPlayerSpeedStandIn;
import standin.MessengerServer;

/**
 * The chat jobs from where a user starts them, screen by screen, with two or three accounts on the
 * stand-in server taking turns on this phone (the stored session is switched between them).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaPlayerSpeedStandIn.class)
public class ChatJobsTest {
    /**
     * Taken from StandIn.server() before each test; its origin() and log are read later.
     */
    private MessengerServer server;
    private Application app;
    private MessengerServer.Device anna, boris;
    /**
     * Every controller built by start, in order; close and closeAll destroy them.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @BeforeClass public static void serverFirst() throws Exception { StandIn.server(); }

    @Before
    public void twoPeople() throws Exception {
        server = StandIn.server();
        app = RuntimeEnvironment.getApplication();
        anna = person("Анна");
        boris = person("Борис");
    }

    @After
    public void closeAll() {
        // Screens already destroyed by close are skipped; the idle afterwards runs what the
        // teardown posted to the main looper before the next test.
        for (ActivityController<?> screen : screens) if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ------------------------------------------------------------------ the chat list

    @Test
    public void theChatListShowsChatsRefreshesOnAWakeFiltersAndOrganizes() throws Exception {
        MessengerServer.Device vera = person("Вера");
        send(boris, anna, "Привет", "Как дела?");
        // A short pause gives vera's message a later time than boris's two, so her row comes first
        // in the list.
        Thread.sleep(5);
        send(vera, anna, "Я тут");
        // Boris's own phone, open beside Anna's (its transport keeps its session).
        switchTo(boris);
        // Built while boris is signed in, this transport later sends as him after the phone has
        // switched to anna.
        SignalTransport borisPhone = new SignalTransport(app, true);
        switchTo(anna);
        MainActivity list = start(MainActivity.class, StandIn.launcher());
        waitFor("the rows", () -> row(list, boris) != null && row(list, vera) != null);
        String shown = texts(row(list, boris));
        // The row reads name, last text, an hh:mm time and the unread count 2, in that order.
        assertTrue(shown, shown.contains("Борис\nКак дела?\n") && shown.matches("(?s).*\\d\\d:\\d\\d\n2\n.*"));
        assertEquals(vera.id, rowIds(list).get(0));
        // The badge adds boris's two unread messages to vera's one.
        assertEquals("3", list.navBadges.get("Чаты").getText().toString());

        // A new message wakes the list over /api/live: it refreshes without waiting for its poll.
        waitFor("the live socket", () -> list.liveWake != null && !list.listSyncing);
        // With the socket up and no sync in flight, any later change to the row can only come from
        // a new refresh.
        String id = UUID.randomUUID().toString();
        borisPhone.queueDecorated(anna.id, id, "Ещё вопрос", new JSONObject());
        // The message is stored in boris's local queue, then posted straight to /api/messages with
        // his token and the packet preparePacket builds for anna.
        StageSession.api(app, "/api/messages", new JSONObject().put("id", id).put("recipient", anna.id)
                .put("packets", new JSONArray().put(borisPhone.preparePacket(anna.id, id, "Ещё вопрос"))), boris.token);
        borisPhone.close();
        // Only due work runs, so the list's timed poll cannot bring the message in; the unread
        // count on boris's row goes from 2 to 3.
        untilWithoutClock(() -> texts(row(list, boris)).contains("Ещё вопрос\n") && texts(row(list, boris)).contains("\n3\n"));
        // With the newest message, boris's row moves above vera's.
        assertEquals(boris.id, rowIds(list).get(0));

        // Filters: unread shows both, groups none.
        chip(list, "Группы");
        // No chat here is a group, so the filter shows its empty-folder text instead of rows.
        assertNull(row(list, boris));
        assertTrue(StandIn.texts(list).contains("В этой папке пока нет чатов"));
        chip(list, "Непрочитанные");
        assertTrue(row(list, vera) != null && row(list, boris) != null);

        // Pin Vera: she goes on top.
        chip(list, "Все");
        // Item 0 of the row's long-press menu pins; below, item 1 toggles the archive, 2 opens the
        // folder choice and 3 deletes, so these indices follow the menu's order.
        menu(list, vera, 0);
        waitFor("the pin", () -> rowIds(list).get(0).equals(vera.id) && texts(row(list, vera)).contains("Закреплён"));

        // Archive Boris: only the archive shows him; then he comes back.
        menu(list, boris, 1);
        waitFor("the archive", () -> row(list, boris) == null);
        chip(list, "Архив");
        assertNotNull(row(list, boris));
        assertNull(row(list, vera));
        // The same archive item on an archived chat brings it back, so it leaves the archive view.
        menu(list, boris, 1);
        waitFor("the return", () -> row(list, boris) == null);
        chip(list, "Все");
        assertNotNull(row(list, boris));

        // A folder named "Работа" holding Boris.
        tap(list.getWindow().getDecorView(), view -> "Создать папку".contentEquals(String.valueOf(view.getContentDescription())));
        // The latest dialog asks for the folder's name; its custom view is the EditText that takes
        // it.
        AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(naming).getView()).setText("Работа");
        naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the folder chip", () -> StandIn.texts(list).contains("Работа\n"));
        menu(list, boris, 2);
        // Picks the second entry of the folder choice; the wait below checks that this put boris
        // in Работа.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor("the chat in the folder", () -> {
            // Tapping the chip on every check refilters the rows, so the folder shows its content
            // once the move has landed.
            chip(list, "Работа");
            return row(list, boris) != null && row(list, vera) == null;
        });

        // Delete Vera's chat for me: gone from the list and from the unread count.
        chip(list, "Все");
        menu(list, vera, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Boris's count was 2 and his new message made it 3; vera's 1 goes with her chat, so the
        // badge reads 3.
        waitFor("the deletion", () -> row(list, vera) == null && "3".contentEquals(list.navBadges.get("Чаты").getText()));
    }

    @Test
    public void theCallsTabShowsHistoryAndClearsTheMissedBadgeBesideTheNotesAndChannelRows() throws Exception {
        send(boris, anna, "Перезвони");
        long now = System.currentTimeMillis();
        // The call history is written on the server's side: a missed incoming audio call one
        // minute ago, and an outgoing video call of 125 seconds two minutes ago.
        anna.data.put("calls", new JSONArray()
                .put(new JSONObject().put("id", UUID.randomUUID().toString()).put("peer", boris.id).put("direction", "incoming")
                        .put("missed", true).put("created", now - 60_000))
                .put(new JSONObject().put("id", UUID.randomUUID().toString()).put("peer", boris.id).put("direction", "outgoing")
                        .put("video", 1).put("durationSeconds", 125).put("created", now - 120_000)));
        switchTo(anna);
        MainActivity list = start(MainActivity.class, StandIn.launcher());
        // The badge counts the single missed call.
        waitFor("the missed-call badge", () -> "1".contentEquals(list.navBadges.get("Звонки").getText())
                && list.navBadges.get("Звонки").getVisibility() == View.VISIBLE && row(list, boris) != null);

        // The notes and official channel rows open their screens.
        tap(list.getWindow().getDecorView(), view -> view instanceof TextView t && "▤   Мои заметки".contentEquals(t.getText()));
        started(list, NotesActivity.class);
        clickable(all(list.getWindow().getDecorView(), view -> view instanceof TextView t && "ИРИ".contentEquals(t.getText())).get(0)).performClick();
        started(list, OfficialChannelActivity.class);

        tap(list.getWindow().getDecorView(), view -> "Звонки".contentEquals(String.valueOf(view.getContentDescription())) && view.hasOnClickListeners());
        // The two calls with boris share one row, marked (2) and headed by the newest, the missed
        // call, which reads Аудио because it has no video flag.
        waitFor("the history", () -> texts(list.library.rows).contains("Борис (2)\nАудио · Пропущенный\n"));
        // Seen on the calls tab, the missed call no longer counts.
        waitFor("the badge cleared", () -> list.navBadges.get("Звонки").getVisibility() != View.VISIBLE);
        // The details dialog also lists the older call, shown as Видео · Исходящий because of its
        // video flag.
        tap(list.library.rows, view -> "Данные о звонке".contentEquals(String.valueOf(view.getContentDescription())));
        String details = texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(details, details.contains("Последние вызовы") && details.contains("Видео · Исходящий"));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        tap(list.getWindow().getDecorView(), view -> view instanceof TextView t && "Пропущенные".contentEquals(t.getText()));
        // The missed filter keeps only the missed call, so the row carries no count.
        assertTrue(texts(list.library.rows).contains("Борис\nАудио · Пропущенный\n"));

        // A tap on the row calls Boris again.
        clickable(all(list.library.rows, view -> view instanceof TextView t && "Борис".contentEquals(t.getText())).get(0)).performClick();
        Intent call = started(list, CallActivity.class);
        assertEquals(boris.id, call.getStringExtra("remote"));
        // The default of true makes this fail unless the intent carries video false, so the redial
        // is an audio call.
        assertFalse(call.getBooleanExtra("video", true));
    }

    // ------------------------------------------------------------------ a one-to-one chat

    @Test
    public void aFullExchangeWithReplyEditReactDeleteAndReadMarks() throws Exception {
        // Anna opens the chat by Boris's address; a blank message is not sent.
        switchTo(anna);
        // With no peer the screen starts on its address field, and the wait needs only its
        // transport.
        NetworkChatActivity chat = chat(null);
        // The upper-cased address still opens boris's chat, as the wait on remote and status
        // shows.
        chat.email.setText(boris.account.email.toUpperCase());
        chat.open.performClick();
        waitFor("the chat", () -> boris.id.equals(chat.remote) && "Борис".contentEquals(chat.status.getText()));
        // A text of blanks is not sent: only two rows exist after the two real messages.
        chat.input.setText("   ");
        chat.send.performClick();
        say(chat, "Привет, Борис");
        say(chat, "Лишнее");
        // A sent own message shows two spaces, an hh:mm time, two more spaces and a single ✓.
        waitFor("both sent", () -> shown(chat).contains("Привет, Борис  ") && shown(chat).matches("(?s).*Лишнее  \\d\\d:\\d\\d  ✓\n.*"));
        assertEquals(2, rows(chat).length());
        sentAll();
        close(chat);

        // Boris opens them from his list (the read marks go back to Anna) and replies to the first.
        switchTo(boris);
        // His row shows 2 unread for anna's two messages.
        NetworkChatActivity his = fromList(anna, "\n2\n");
        waitFor("the messages", () -> shown(his).contains("Лишнее") && "Анна".contentEquals(his.status.getText()));
        longPress(his, "Привет, Борис");
        choose("Ответить");
        say(his, "Привет, Анна");
        waitFor("the reply", () -> shown(his).contains("Анна\nПривет, Борис\nПривет, Анна"));
        sentAll();
        close(his);

        // Anna sees the reply quoting her and her messages read; she edits, deletes and reacts.
        switchTo(anna);
        NetworkChatActivity again = chat(boris);
        waitFor("the reply", () -> shown(again).contains("Вы\nПривет, Борис\nПривет, Анна"));
        // The read state reaches anna's stored row, and the bubble then shows ✓✓.
        waitFor("the read marks", () -> shown(again).contains("Лишнее  ") && row(again, "Лишнее").optString("state").equals("read"));
        assertTrue(shown(again).contains("✓✓\u200b"));
        longPress(again, "Привет, Борис  ");
        choose("Изменить");
        // Изменить puts the message's text back in the input, so the next send edits it instead of
        // adding a message.
        assertEquals("Привет, Борис", again.input.getText().toString());
        again.input.setText("Привет, Боря");
        again.send.performClick();
        waitFor("the edit", () -> shown(again).contains("Привет, Боря  ") && shown(again).contains("изменено"));
        longPress(again, "Лишнее");
        choose("Удалить");
        // Deleting for everyone leaves a deleted marker on both sides; Удалить у меня below hides
        // the message on this side only.
        choose("Удалить у всех");
        waitFor("the deletion", () -> shown(again).contains("⊘ Данное сообщение удалено"));
        longPress(again, "Привет, Анна");
        choose("Реакция");
        choose(MessageActions.EMOJI[0]);
        waitFor("the reaction", () -> shown(again).contains(MessageActions.EMOJI[0] + "\n"));
        sentAll();
        close(again);

        // Boris sees all three; then hides Anna's edited message for himself only.
        switchTo(boris);
        NetworkChatActivity last = chat(anna);
        waitFor("the changes", () -> shown(last).contains("Привет, Боря  ") && shown(last).contains("изменено")
                && shown(last).contains("Анна\nПривет, Боря\nПривет, Анна")
                && shown(last).contains("⊘ Данное сообщение удалено") && shown(last).contains(MessageActions.EMOJI[0] + "\n"));
        longPress(last, "Привет, Боря");
        choose("Удалить");
        choose("Удалить у меня");
        // row returns an empty object when no stored row has the text, so length 0 means the
        // message is gone from boris's data.
        waitFor("the message hidden", () -> row(last, "Привет, Боря").length() == 0 && !shown(last).contains("Привет, Боря  "));
        close(last);
        switchTo(anna);
        // Back on anna's session, her own stored copy still has the edited text.
        try (SignalTransport hers = new SignalTransport(app, true)) {
            assertEquals("Привет, Боря", hers.snapshot(boris.id).getJSONObject(0).getString("text"));
        }
    }

    @Test
    public void aChatJumpsToQuotesShowsTypingRetriesAndHonoursABlock() throws Exception {
        switchTo(boris);
        String first;
        try (SignalTransport his = new SignalTransport(app, true)) {
            first = UUID.randomUUID().toString();
            his.queueDecorated(anna.id, first, "Начало", new JSONObject());
            his.send(anna.id, first, "Начало");
            // Fourteen more messages follow the first: 1 to 13 are plain lines and 14 replies to
            // the first. That makes the list long enough to scroll, as the wait on getScrollY
            // shows.
            for (int i = 1; i <= 14; i++) {
                String id = UUID.randomUUID().toString();
                JSONObject metadata = i < 14 ? new JSONObject() : new JSONObject().put("reply",
                        new JSONObject().put("id", first).put("author", boris.id).put("text", "Начало"));
                his.queueDecorated(anna.id, id, i < 14 ? "Строка " + i : "Ответ на начало", metadata);
                // The text argument is empty here; the wait for Ответ на начало shows that the
                // text on screen is the one queueDecorated stored.
                his.send(anna.id, id, "");
            }
        }
        switchTo(anna);
        NetworkChatActivity chat = chat(boris);
        waitFor("the messages", () -> shown(chat).contains("Ответ на начало") && chat.scroll.getScrollY() > 0);

        // A tap on the quote scrolls back to the quoted message.
        int bottom = chat.scroll.getScrollY();
        // The quote inside the reply is the clickable bubble whose last line is Начало.
        all(chat.messages, view -> view instanceof TextView t && t.getText().toString().endsWith("\nНачало") && t.hasOnClickListeners()).get(0).performClick();
        // Bubbles are keyed by author id and message id, joined by a colon.
        View source = chat.actions.views.get(boris.id + ":" + first);
        // frame draws once per check so the smooth scroll can move on; it returns true and does
        // not change the condition.
        waitFor("the jump", () -> frame(chat) && chat.scroll.getScrollY() <= source.getTop() && source.getTop() < bottom);

        // Typing, both ways: Boris's flag shows the dot here; Anna's typing reaches the server.
        StageSession.api(app, "/api/typing", new JSONObject().put("chat", anna.id).put("group", false).put("active", true), boris.token);
        waitFor("the typing dot", () -> chat.chatTyping.dot.getVisibility() == View.VISIBLE);
        chat.input.setText("Пишу…");
        waitFor("Anna typing on the server", () -> {
            try {
                // Each check posts boris as inactive and reads the server's typers, which include
                // anna once her typing has been reported; a failed request counts as not yet.
                return StageSession.api(app, "/api/typing", new JSONObject().put("chat", anna.id).put("group", false).put("active", false), boris.token)
                        .getJSONArray("typers").toString().contains(anna.id);
            } catch (Exception e) { return false; }
        });
        chat.input.setText("");

        // Without a connection a message stays queued (◷); "Повторить отправку" sends it when the connection is back.
        java.lang.reflect.Field origin = StageSession.class.getDeclaredField("emulatorOrigin402");
        origin.setAccessible(true);
        // The static origin is pointed at another local address where the send fails, so the
        // message stays queued.
        origin.set(null, "http://127.0.0.1:9");
        try {
            say(chat, "Без связи");
            waitFor("the failed send", () -> !chat.sending && shown(chat).contains("Без связи  ") && row(chat, "Без связи").optString("state").equals("queued"));
            assertTrue(shown(chat).matches("(?s).*Без связи  \\d\\d:\\d\\d  ◷\n.*"));
        } finally {
            // Restored in finally, so a failed assertion cannot leave later steps and tests
            // sending to the wrong address.
            origin.set(null, server.origin());
        }
        // The server logs this id as message <id> once the retry arrives.
        String queued = row(chat, "Без связи").getString("id");
        longPress(chat, "Без связи");
        choose("Повторить отправку");
        // The screen's own retry comes with its poll, on the clock; the tap sends at once.
        untilWithoutClock(() -> log().stream().anyMatch(line -> line.contains("message " + queued)));
        waitFor("the sent mark", () -> shown(chat).matches("(?s).*Без связи  \\d\\d:\\d\\d  ✓\n.*"));

        // Anna blocks Boris from his profile (opened from the chat's header): the chat then refuses to send, attach and call.
        chat.status.performClick();
        // started returns the intent the chat launched, and start then opens it as the profile
        // screen.
        AccountActivity profile = start(AccountActivity.class, started(chat, AccountActivity.class));
        waitFor("the profile", () -> StandIn.texts(profile).contains("Заблокировать"));
        clickable(all(profile.getWindow().getDecorView(), view -> view instanceof TextView t && "Заблокировать".contentEquals(t.getText())).get(0)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the block", () -> StandIn.texts(profile).contains("Разблокировать"));
        close(profile);
        ActivityController<?> controller = screens.stream().filter(screen -> screen.get() == chat).findFirst().get();
        // Pausing and resuming the chat lets it pick up the block set on the profile, as the next
        // wait checks.
        controller.pause().resume();
        waitFor("the blocked chat", () -> "Контакт заблокирован".contentEquals(chat.status.getText()) && !chat.send.isEnabled());
        chat.input.setText("Ответь");
        chat.send.performClick();
        assertEquals("Сначала разблокируйте контакт в его профиле", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        tap(chat.getWindow().getDecorView(), view -> "Аудиозвонок".contentEquals(String.valueOf(view.getContentDescription())));
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every started intent and checks that none targets CallActivity, so the audio call
        // button started no call.
        for (Intent next; (next = shadowOf(chat).getNextStartedActivity()) != null; )
            assertFalse(String.valueOf(next.getComponent()).contains("CallActivity"));
    }

    // ------------------------------------------------------------------ notes and forwarding

    @Test
    public void notesAreAddedEditedDeletedAndForwardedAndAChatMessageGoesToNotes() throws Exception {
        send(boris, anna, "Привет");
        switchTo(anna);
        MainActivity list = start(MainActivity.class, StandIn.launcher());
        waitFor("Boris's chat", () -> row(list, boris) != null);
        tap(list.getWindow().getDecorView(), view -> view instanceof TextView t && "▤   Мои заметки".contentEquals(t.getText()));
        Intent opened = started(list, NotesActivity.class);
        close(list);
        NotesActivity notes = start(NotesActivity.class, opened);
        // A blank note is not saved: after the edit below the list holds a single row.
        note(notes, "   ");
        note(notes, "Купить хлеб");
        waitFor("the note", () -> texts(notes.rows).startsWith("Купить хлеб\n"));
        noteMenu(notes, "Купить хлеб", "Изменить");
        assertEquals("Купить хлеб", notes.input.getText().toString());
        notes.input.setText("Купить хлеб и молоко");
        // null keeps the edited text in the field; the save replaces the note, so the count stays
        // at 1.
        note(notes, null);
        waitFor("the edit", () -> texts(notes.rows).startsWith("Купить хлеб и молоко\n") && notes.rows.getChildCount() == 1);
        // An edit whose text is cleared ends: the next text is a note of its own.
        noteMenu(notes, "Купить хлеб и молоко", "Изменить");
        notes.input.setText("");
        // With the edit cleared, this save adds a second note instead of changing the first.
        note(notes, "Позвонить маме");
        waitFor("the second note", () -> notes.rows.getChildCount() == 2);
        noteMenu(notes, "Позвонить маме", "Удалить");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", () -> notes.rows.getChildCount() == 1 && !texts(notes.rows).contains("Позвонить маме"));

        // Forwarded to Boris through the send-to picker.
        noteMenu(notes, "Купить хлеб и молоко", "Переслать");
        pickAndSend("Выбрать: Борис");
        waitFor("the forward queued", () -> "Добавлено в очередь отправки".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        sentAll();
        close(notes);

        // Boris gets it marked forwarded, and keeps it in his notes from the chat.
        switchTo(boris);
        NetworkChatActivity his = fromList(anna, "Купить хлеб и молоко");
        waitFor("the forwarded note", () -> "Анна".contentEquals(his.status.getText()) && shown(his).contains("↪ Пересланное сообщение\nКупить хлеб и молоко  "));
        String id = row(his, "Купить хлеб и молоко").getString("id");
        longPress(his, "Купить хлеб и молоко");
        choose("Переслать");
        // Reset because anna's forward left the same toast text, which would satisfy the wait at
        // once.
        org.robolectric.shadows.ShadowToast.reset();
        pickAndSend("Выбрать: Мои заметки");
        waitFor("the note saved", () -> "Добавлено в очередь отправки".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        close(his);
        NotesActivity hisNotes = start(NotesActivity.class, new Intent(app, NotesActivity.class));
        // A note saved from a chat opens with a line naming its source.
        waitFor("the note from the chat", () -> texts(hisNotes.rows).startsWith("↪ Из: Анна\nКупить хлеб и молоко\n"));
        tap(hisNotes.rows, view -> view instanceof TextView t && "↪ Из: Анна".contentEquals(t.getText()));
        Intent source = started(hisNotes, NetworkChatActivity.class);
        assertEquals(anna.id, source.getStringExtra("peerId"));
        // The intent carries the chat's peer and the id of the source message, so the chat can
        // open at that message.
        assertEquals(id, source.getStringExtra("sourceMessage"));
        // The chat opens on that message and marks it.
        NetworkChatActivity atSource = start(NetworkChatActivity.class, source);
        // Found by author id and message id, the source bubble is marked with a foreground.
        waitFor("the marked message", () -> atSource.actions.views.containsKey(anna.id + ":" + id)
                && atSource.actions.views.get(anna.id + ":" + id).getForeground() != null);
    }

    @Test
    public void textsSelectedInAChatAndForwardedTogetherArriveInTheSelectedOrder() throws Exception {
        MessengerServer.Device vera = person("Вера");
        String[] texts = {"Первое", "Второе", "Третье", "Четвёртое", "Пятое", "Шестое"};
        send(vera, anna, "Привет");
        send(boris, anna, texts);
        switchTo(anna);
        NetworkChatActivity chat = fromList(boris, "Шестое");
        waitFor("the texts", () -> shown(chat).contains("Шестое"));
        longPress(chat, "Первое");
        choose("Выбрать");
        // The bubbles take taps as selections once the selection mode has been drawn.
        for (int i = 1; i < texts.length; i++) {
            String text = texts[i];
            // The first text was selected through Выбрать, so after tapping texts[i] the count
            // should be i + 1.
            int count = i + 1;
            waitFor(text + " selected", () -> {
                // Taps only while the count is short, so a retry never taps a bubble that is
                // already selected.
                if (chat.actions.selected.size() < count) tap(chat.messages, view -> view instanceof TextView t && t.getText().toString().startsWith(text));
                return chat.actions.selected.size() == count;
            });
        }
        tap(chat.getWindow().getDecorView(), view -> view instanceof TextView t && "Переслать".contentEquals(t.getText()));
        pickAndSend("Выбрать: Вера");
        waitFor("the forward queued", () -> "Добавлено в очередь отправки".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        sentAll();
        close(chat);

        switchTo(vera);
        NetworkChatActivity hers = chat(anna);
        waitFor("the forwarded texts", () -> hers.last.contains("Шестое") && hers.last.contains("Первое"));
        List<String> order = new ArrayList<>();
        // Row 0 is vera's earlier greeting; the forwarded texts follow from index 1.
        for (int i = 1; i < rows(hers).length(); i++) order.add(rows(hers).getJSONObject(i).getString("text"));
        assertEquals(List.of(texts), order);
    }

    @Test
    public void textAndAFileSharedInFromAnotherAppReachTheChosenChat() throws Exception {
        send(boris, anna, "Пришли отчёт");
        switchTo(anna);
        MainActivity list = start(MainActivity.class, StandIn.launcher());
        waitFor("Boris's chat", () -> row(list, boris) != null);
        close(list);

        // Text from another app: Boris is picked in the send-to picker (notes are not offered).
        IncomingShareActivity text = start(IncomingShareActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Отчёт здесь: https://example.org/report"));
        waitFor("the picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null && texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Борис"));
        // The picker for text from another app lists boris but offers no notes entry.
        assertFalse(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Мои заметки"));
        pickAndSend("Выбрать: Борис");
        waitFor("the share sent", text::isFinishing);

        // A file with a caption through the direct-share shortcut the list published for Boris's chat: he is already chosen.
        assertTrue(app.getSystemService(android.content.pm.ShortcutManager.class).getDynamicShortcuts().stream()
                .anyMatch(shortcut -> shortcut.getId().equals(boris.id) && shortcut.getCategories().contains("am.iri.next.SHARE_CHAT")));
        // A file with known contents is made in the app's media storage, then shared through a
        // conversation-files URI with a display name and a type.
        java.io.File report = MediaTransfer.file(app, UUID.randomUUID().toString(), ".source");
        java.nio.file.Files.write(report.toPath(), "Выручка: 100".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // EXTRA_SHORTCUT_ID carries boris's id, the id of the share shortcut checked above, so the
        // picker opens with him already chosen and its send button enabled.
        IncomingShareActivity file = start(IncomingShareActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, ConversationFiles.shareUri(report, "Отчёт.txt", "text/plain"))
                .putExtra(Intent.EXTRA_TEXT, "Отчёт за май").putExtra(Intent.EXTRA_SHORTCUT_ID, boris.id));
        waitFor("the picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Отчёт за май"));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(picker.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the share sent", file::isFinishing);
        // The log holds two messages from anna: the earlier text share and this file with its
        // caption.
        waitFor("both on the server", () -> log().stream().filter(line -> line.contains("message ") && line.contains(" from " + anna.id)).count() == 2);

        switchTo(boris);
        NetworkChatActivity his = fromList(anna, "Отчёт за май");
        waitFor("both", () -> shown(his).contains("Отчёт здесь: https://example.org/report\n") && shown(his).contains("Отчёт.txt")
                && shown(his).contains("Отчёт за май"));
    }

    /**
     * Native graphics mode makes the JPEG encoding and the drawing below work on real pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoFromTheCameraIsMarkedUpAndSentToAChat() throws Exception {
        send(boris, anna, "Сфотографируй");
        switchTo(anna);
        MainActivity list = start(MainActivity.class, StandIn.launcher());
        waitFor("Boris's chat", () -> row(list, boris) != null);
        tap(list.getWindow().getDecorView(), view -> "Снять фото".contentEquals(String.valueOf(view.getContentDescription())));
        Intent opened = started(list, CameraSend065.class);
        close(list);
        CameraSend065 camera = start(CameraSend065.class, opened);

        // The camera app writes its picture where it was asked to.
        org.robolectric.shadows.ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        // The camera screen's first request for a result is a capture intent that carries an
        // output URI.
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        android.net.Uri output = capture.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // Writes the JPEG where the capture was told to, then returns RESULT_OK as the camera app
        // would.
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(output)) { out.write(jpeg()); }
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

        // The editor: a stroke with the pencil, then "Готово".
        org.robolectric.shadows.ShadowActivity.IntentForResult edit = shadowOf(camera).getNextStartedActivityForResult();
        // After the capture, the screen's next request opens the viewer to edit the photo.
        MediaViewerActivity viewer = start(MediaViewerActivity.class, edit.intent);
        waitFor("the photo", () -> !viewer.loading && viewer.bitmap != null);
        tap(viewer.getWindow().getDecorView(), view -> "Карандаш".contentEquals(String.valueOf(view.getContentDescription())));
        frame(viewer);
        // The stroke starts at the centre of the ink view and moves 20, then 40 pixels down and
        // right before lifting.
        float x = viewer.ink.getWidth() / 2f, y = viewer.ink.getHeight() / 2f;
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 20}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_UP, 40}}) {
            MotionEvent event = MotionEvent.obtain(0, 0, step[0], x + step[1], y + step[1], 0);
            viewer.ink.dispatchTouchEvent(event);
            event.recycle();
        }
        tap(viewer.getWindow().getDecorView(), view -> view instanceof TextView t && "Готово".contentEquals(t.getText()));
        waitFor("the edited copy", viewer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        // The viewer's result intent goes back to the camera screen so it can carry on.
        shadowOf(camera).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());

        // Sent to Boris from the send-to picker; he gets the marked-up copy.
        pickAndSend("Выбрать: Борис");
        waitFor("the photo sent", () -> camera.isFinishing()
                && log().stream().anyMatch(line -> line.contains("message ") && line.contains(" from " + anna.id)));
        switchTo(boris);
        NetworkChatActivity his = fromList(anna, "Анна");
        // The marked-up copy arrives under a name starting with Разметка., found in the chat's
        // stored rows.
        waitFor("the photo", () -> his.last.contains("\"name\":\"Разметка."));
        JSONObject photo = rows(his).getJSONObject(rows(his).length() - 1);
        assertTrue(photo.getJSONObject("attachment").getString("mime").startsWith("image/"));
        // A photo sent from the camera is not marked as forwarded.
        assertFalse(photo.optBoolean("forwarded"));
    }

    private static byte[] jpeg() {
        // A 64×48 bitmap of one colour, compressed as JPEG at quality 90, serves as the captured
        // picture.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3070A0);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Types the note (null: keeps what the field holds) and taps save. */
    private static void note(NotesActivity notes, String text) throws Exception {
        // Saving waits until the screen is idle and its forward transport exists.
        waitFor("the notes screen", () -> !notes.busy && notes.forwardTransport != null);
        if (text != null) notes.input.setText(text);
        tap(notes.getWindow().getDecorView(), view -> "Сохранить заметку".contentEquals(String.valueOf(view.getContentDescription())));
    }

    private static void noteMenu(NotesActivity notes, String text, String item) {
        // Matching the text plus a line break tells Купить хлеб apart from Купить хлеб и молоко.
        all(notes.rows, view -> view instanceof TextView t && t.getText().toString().startsWith(text + "\n")).get(0).performLongClick();
        choose(item);
    }

    /** Ticks the recipient in the send-to picker and sends. */
    private static void pickAndSend(String recipient) throws Exception {
        waitFor("the picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !all(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), view -> recipient.contentEquals(String.valueOf(view.getContentDescription()))).isEmpty());
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        tap(picker.getWindow().getDecorView(), view -> recipient.contentEquals(String.valueOf(view.getContentDescription())));
        // The button's label counts the ticked recipients, so (1) confirms that exactly one was
        // chosen.
        assertEquals("Отправить (1)", picker.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    // ------------------------------------------------------------------ voice notes

    /**
     * This host's recorder records nothing and its player plays nothing: the test writes what the
     * microphone would have into the recorder's file and tells the host's media parser and player
     * its length (2 s).
     */
    @Test
    public void aVoiceNoteIsHeldCancelledLockedSentAndPlayed() throws Exception {
        switchTo(anna);
        NetworkChatActivity chat = chat(boris);
        waitFor("the microphone button", () -> chat.send.isEnabled());
        assertTrue(String.valueOf(chat.send.getContentDescription()).startsWith("Удерживайте для записи"));

        // The first press asks for the microphone.
        touch(chat, MotionEvent.ACTION_DOWN, 0, 0);
        // Without the permission, the first press only requests it, with request code 81.
        assertEquals(81, shadowOf(chat).getLastRequestedPermission().requestCode);
        touch(chat, MotionEvent.ACTION_UP, 0, 0);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // Too short a press keeps nothing.
        touch(chat, MotionEvent.ACTION_DOWN, 0, 0);
        // Once the permission is granted a press starts the recorder; letting go at once ends with
        // the too-short toast.
        assertNotNull(chat.voiceNotes.recorder);
        touch(chat, MotionEvent.ACTION_UP, 0, 0);
        assertEquals("Запись слишком короткая. Удерживайте микрофон дольше.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // Sliding left cancels; sliding up locks, and the locked recording can be deleted.
        touch(chat, MotionEvent.ACTION_DOWN, 0, 0);
        java.io.File cancelled = chat.voiceNotes.file;
        // Sliding 80 dp left cancels: the recorder is released, the panel hidden and the file
        // deleted.
        touch(chat, MotionEvent.ACTION_MOVE, -chat.dp(80), 0);
        assertTrue(chat.voiceNotes.recorder == null && chat.voicePanel.getVisibility() != View.VISIBLE && !cancelled.exists());
        touch(chat, MotionEvent.ACTION_UP, -chat.dp(80), 0);
        touch(chat, MotionEvent.ACTION_DOWN, 0, 0);
        // Sliding 80 dp up locks the recording, so it goes on after the finger lifts until Удалить
        // ends it.
        touch(chat, MotionEvent.ACTION_MOVE, 0, -chat.dp(80));
        touch(chat, MotionEvent.ACTION_UP, 0, -chat.dp(80));
        assertNotNull(chat.voiceNotes.recorder);
        assertTrue(texts(chat.voicePanel).contains("Запись закреплена"));
        tap(chat.voicePanel, view -> view instanceof TextView t && "Удалить".contentEquals(t.getText()));
        assertTrue(chat.voiceNotes.recorder == null && chat.voicePanel.getVisibility() != View.VISIBLE);

        // Held for two seconds and released: sent.
        touch(chat, MotionEvent.ACTION_DOWN, 0, 0);
        speak(chat.voiceNotes.file);
        touch(chat, MotionEvent.ACTION_UP, 0, 0);
        // A voice note has no text, so the row found by the empty text carries the attachment with
        // voice set.
        waitFor("the voice note sent", () -> row(chat, "").optJSONObject("attachment") != null
                && row(chat, "").optJSONObject("attachment").optBoolean("voice"));
        sentAll();
        close(chat);

        // Boris plays it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The player on boris's side reports a length of 2000 ms, which the bubble shows as 0:02.
        switchTo(boris);
        NetworkChatActivity his = chat(anna);
        waitFor("the voice note", () -> all(his.messages, view -> "Воспроизвести голосовое сообщение".contentEquals(String.valueOf(view.getContentDescription()))).size() == 1);
        assertTrue(shown(his).contains("▶\n0:02\n"));
        tap(his.messages, view -> "Воспроизвести голосовое сообщение".contentEquals(String.valueOf(view.getContentDescription())));
        waitFor("the playback", () -> his.voicePlayback.player != null && his.voicePlayback.player.isPlaying() && shown(his).contains("Ⅱ"));
        // Twice the speed, then a pause.
        tap(his.messages, view -> "Скорость воспроизведения".contentEquals(String.valueOf(view.getContentDescription())));
        // One tap on the speed control sets 2×, and playback goes on.
        assertEquals(2f, his.voicePlayback.player.getPlaybackParams().getSpeed(), 0);
        assertTrue(his.voicePlayback.player.isPlaying());
        tap(his.messages, view -> "Пауза".contentEquals(String.valueOf(view.getContentDescription())));
        assertFalse(his.voicePlayback.player.isPlaying());
        // After the pause the bubble keeps its 2× label and shows ▶ again.
        assertTrue(shown(his).contains("2×\n▶\n"));
    }

    /** A touch on the send button at the offset from where it went down. */
    private static void touch(NetworkChatActivity chat, int action, float dx, float dy) {
        // Every event lands at (100, 100) plus the offset, with down time 0, so each move is
        // measured from the press.
        MotionEvent event = MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, 100 + dx, 100 + dy, 0);
        chat.send.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Two seconds at the microphone: the file the recorder writes, and its length as the host's parser reads it. */
    private static void speak(java.io.File file) throws Exception {
        // Advances the main looper's clock by 2000 ms so two seconds of recording pass. It then
        // gives the file 4000 bytes and a duration of 2000 ms for the parser to read.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        java.nio.file.Files.write(file.toPath(), new byte[4000]);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
    }

    /** Starts the app from the launcher and opens the peer's chat from the list once its row shows the text. */
    private NetworkChatActivity fromList(MessengerServer.Device peer, String shows) throws Exception {
        MainActivity list = start(MainActivity.class, StandIn.launcher());
        // The row must show the given text, such as an unread count or a last message, before it
        // is opened.
        waitFor("the row", () -> texts(row(list, peer)).contains(shows));
        row(list, peer).performClick();
        Intent opened = started(list, NetworkChatActivity.class);
        close(list);
        return start(NetworkChatActivity.class, opened);
    }

    private NetworkChatActivity chat(MessengerServer.Device peer) throws Exception {
        Intent intent = new Intent(app, NetworkChatActivity.class);
        if (peer != null) intent.putExtra("peerId", peer.id);
        NetworkChatActivity chat = start(NetworkChatActivity.class, intent);
        // For a named peer the chat is ready once remote is filled; with no peer only the
        // transport is awaited.
        waitFor("the chat screen", () -> chat.transport != null && (peer == null || !chat.remote.isEmpty()));
        return chat;
    }

    private void close(Activity screen) {
        // Matched by identity; the closed controller stays in screens, and closeAll skips it.
        for (ActivityController<?> controller : screens) if (controller.get() == screen) controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text and taps send. */
    private static void say(NetworkChatActivity chat, String text) throws Exception {
        // Waits for any earlier send to finish, and after the click waits until the text shows in
        // the list.
        waitFor("the send button", () -> chat.send.isEnabled() && !chat.sending);
        chat.input.setText(text);
        chat.send.performClick();
        waitFor("the message shown", () -> shown(chat).contains(text));
    }

    /** The texts of the message list. */
    private static String shown(NetworkChatActivity chat) { return texts(chat.messages); }

    private static JSONArray rows(NetworkChatActivity chat) throws Exception {
        // last holds the chat's rows as JSON text; empty means there are no rows yet.
        return chat.last.isEmpty() ? new JSONArray() : new JSONArray(chat.last);
    }

    /**
     * Returns the first row whose text equals the given one; on no match or bad JSON it returns an
     * empty object, never null.
     */
    private static JSONObject row(NetworkChatActivity chat, String text) {
        try {
            JSONArray rows = rows(chat);
            for (int i = 0; i < rows.length(); i++) if (text.equals(rows.getJSONObject(i).optString("text"))) return rows.getJSONObject(i);
        } catch (Exception ignored) {}
        return new JSONObject();
    }

    /** Long-presses the bubble whose text starts so. */
    private static void longPress(NetworkChatActivity chat, String text) {
        List<View> found = all(chat.messages, view -> view instanceof TextView t && t.getText().toString().startsWith(text));
        assertFalse(text, found.isEmpty());
        found.get(0).performLongClick();
    }

    /** Picks the item of the latest menu. */
    private static void choose(String label) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(menu).getItems();
        // Clicks the item whose label matches exactly; when none does, the error lists the menu's
        // items.
        for (int i = 0; i < items.length; i++) if (label.contentEquals(items[i])) { shadowOf(menu).clickOnItem(i); return; }
        throw new AssertionError("no menu item " + label + " in " + java.util.Arrays.toString(items));
    }

    /** The server's log lines so far (the log is appended to by the server's threads). */
    private List<String> log() {
        // Copies under the log's lock, since the server's threads append to it while the test
        // reads.
        synchronized (server.log) { return new ArrayList<>(server.log); }
    }

    /** Draws the screen once, as the display does each frame (a smooth scroll moves on when drawn). */
    private static boolean frame(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // Draws into a bitmap the size of the window; returning true lets a call sit inside &&
        // conditions.
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        return true;
    }

    // ------------------------------------------------------------------ people and sessions

    private MessengerServer.Device person(String name) throws Exception {
        // Signs the new account in on the server; switchTo then stores its session on this phone,
        // where it stays.
        MessengerServer.Device device = server.signIn(StandIn.account(server, name));
        // The first transport of the session registers the device's keys.
        switchTo(device);
        new SignalTransport(app, true).close();
        return device;
    }

    private void switchTo(MessengerServer.Device device) throws Exception {
        StandIn.signIn(app, device);
    }

    /**
     * Waits until what the person on this phone queued has reached the server, as it would from a
     * phone of their own, before another person takes the phone.
     */
    private void sentAll() throws Exception {
        waitFor("the queue sent", () -> {
            try (SignalTransport transport = new SignalTransport(app, true)) {
                for (String key : transport.keys()) {
                    // Only intent: and media: entries carry a state; queued, uploading or staged
                    // means something still has to go out, and a failure opening the transport
                    // counts as not yet.
                    String state = key.startsWith("intent:") || key.startsWith("media:") ? transport.read(key).optString("state") : "";
                    if (List.of("queued", "uploading", "staged").contains(state)) return false;
                }
                return true;
            } catch (Exception e) { return false; }
        });
    }

    /** The person, signed in on this phone for the moment, sends the texts (a transport only sends for the stored session). */
    private void send(MessengerServer.Device from, MessengerServer.Device to, String... texts) throws Exception {
        // The sender's session is still stored after this returns.
        switchTo(from);
        try (SignalTransport transport = new SignalTransport(app, true)) {
            for (String text : texts) {
                String id = UUID.randomUUID().toString();
                // Each text gets a fresh id, is queued locally and is then sent to the peer.
                transport.queueDecorated(to.id, id, text, new JSONObject());
                transport.send(to.id, id, text);
            }
        }
    }

    // ------------------------------------------------------------------ screens

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // The host gives the window of the screen on top the focus.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
        screens.add(controller);
        return controller.get();
    }

    private static View row(MainActivity list, MessengerServer.Device peer) {
        // Null until the library and its rows exist; each chat row is tagged with the peer's id.
        return list.library == null || list.library.rows == null ? null : list.library.rows.findViewWithTag(peer.id);
    }

    private static List<String> rowIds(MainActivity list) {
        List<String> ids = new ArrayList<>();
        // Only children tagged with a String count, in display order; any other child is left out.
        for (int i = 0; i < list.library.rows.getChildCount(); i++)
            if (list.library.rows.getChildAt(i).getTag() instanceof String tag) ids.add(tag);
        return ids;
    }

    private static void chip(MainActivity list, String label) {
        for (int i = 0; i < list.library.chips.getChildCount(); i++)
            if (list.library.chips.getChildAt(i) instanceof TextView chip && label.contentEquals(chip.getText())) { chip.performClick(); return; }
        // No chip with exactly this label fails the test.
        throw new AssertionError("no chip " + label);
    }

    /** Long-presses the chat's row and picks the menu item. */
    private static void menu(MainActivity list, MessengerServer.Device peer, int item) {
        // item is an index into the row's long-press menu.
        row(list, peer).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void tap(View root, Predicate<View> test) {
        List<View> found = all(root, test);
        // Fails when nothing matches; otherwise it clicks the first match in the tree's order.
        assertFalse(found.isEmpty());
        found.get(0).performClick();
    }

    /** Runs only what is due now: the screens' timed polls do not come round. */
    private static void untilWithoutClock(BooleanSupplier condition) throws Exception {
        StandIn.until(condition);
    }
}
