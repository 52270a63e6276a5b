package am.iri.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.MessengerServer;

/**
 * The chat jobs from where a user starts them, screen by screen, with two or three accounts on the
 * stand-in server taking turns on this phone (the stored session is switched between them).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    private MessengerServer server;
    private Application app;
    private MessengerServer.Device anna, boris;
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
        for (ActivityController<?> screen : screens) if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ------------------------------------------------------------------ the chat list

    @Test
    public void theChatListShowsChatsRefreshesOnAWakeFiltersAndOrganizes() throws Exception {
        MessengerServer.Device vera = person("Вера");
        send(boris, anna, "Привет", "Как дела?");
        Thread.sleep(5);
        send(vera, anna, "Я тут");

        switchTo(anna);
        MainActivity list = start(MainActivity.class, StandIn.launcher());
        waitFor("the rows", () -> row(list, boris) != null && row(list, vera) != null);
        String shown = texts(row(list, boris));
        assertTrue(shown, shown.contains("Борис\nКак дела?\n") && shown.matches("(?s).*\\d\\d:\\d\\d\n2\n.*"));
        assertEquals(vera.id, rowIds(list).get(0));
        assertEquals("3", list.navBadges.get("Чаты").getText().toString());

        // A new message wakes the list over /api/live: it refreshes without waiting for its poll.
        waitFor("the live socket", () -> list.liveWake != null && !list.listSyncing);
        send(boris, anna, "Ещё вопрос");
        switchTo(anna);
        untilWithoutClock(() -> texts(row(list, boris)).contains("Ещё вопрос\n") && texts(row(list, boris)).contains("\n3\n"));
        assertEquals(boris.id, rowIds(list).get(0));

        // Filters: unread shows both, groups none.
        chip(list, "Группы");
        assertNull(row(list, boris));
        assertTrue(StandIn.texts(list).contains("В этой папке пока нет чатов"));
        chip(list, "Непрочитанные");
        assertNotNull(row(list, vera));

        // Pin Vera: she goes on top.
        chip(list, "Все");
        menu(list, vera, 0);
        waitFor("the pin", () -> rowIds(list).get(0).equals(vera.id) && texts(row(list, vera)).contains("Закреплён"));

        // Archive Boris: only the archive shows him; then he comes back.
        menu(list, boris, 1);
        waitFor("the archive", () -> row(list, boris) == null);
        chip(list, "Архив");
        assertNotNull(row(list, boris));
        assertNull(row(list, vera));
        menu(list, boris, 1);
        waitFor("the return", () -> row(list, boris) == null);
        chip(list, "Все");
        assertNotNull(row(list, boris));

        // A folder named "Работа" holding Boris.
        tap(list.getWindow().getDecorView(), view -> "Создать папку".contentEquals(String.valueOf(view.getContentDescription())));
        AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(naming).getView()).setText("Работа");
        naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the folder chip", () -> StandIn.texts(list).contains("Работа\n"));
        menu(list, boris, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor("the chat in the folder", () -> {
            chip(list, "Работа");
            return row(list, boris) != null && row(list, vera) == null;
        });

        // Delete Vera's chat for me: gone from the list, while she keeps hers.
        chip(list, "Все");
        menu(list, vera, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", () -> row(list, vera) == null && "3".contentEquals(list.navBadges.get("Чаты").getText()));
    }

    // ------------------------------------------------------------------ people and sessions

    private MessengerServer.Device person(String name) throws Exception {
        MessengerServer.Account account = new MessengerServer.Account();
        account.name = name;
        account.email = UUID.randomUUID().toString().substring(0, 8) + "@example.org";
        account.profileRequired = false;
        server.accounts.put(account.id, account);
        MessengerServer.Device device = server.signIn(account);
        // The first transport of the session registers the device's keys.
        switchTo(device);
        new SignalTransport(app, true).close();
        return device;
    }

    private void switchTo(MessengerServer.Device device) throws Exception {
        StageSession.save(app, device.token);
        StageSession.saveAccount(app, device.account.id, device.token);
    }

    /** The person, signed in on this phone for the moment, sends the texts (a transport only sends for the stored session). */
    private void send(MessengerServer.Device from, MessengerServer.Device to, String... texts) throws Exception {
        switchTo(from);
        try (SignalTransport transport = new SignalTransport(app, true)) {
            for (String text : texts) {
                String id = UUID.randomUUID().toString();
                transport.queueDecorated(to.id, id, text, new JSONObject());
                transport.send(to.id, id, text);
            }
        }
    }

    // ------------------------------------------------------------------ screens

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private static View row(MainActivity list, MessengerServer.Device peer) {
        return list.library == null || list.library.rows == null ? null : list.library.rows.findViewWithTag(peer.id);
    }

    private static List<String> rowIds(MainActivity list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.library.rows.getChildCount(); i++)
            if (list.library.rows.getChildAt(i).getTag() instanceof String tag) ids.add(tag);
        return ids;
    }

    private static void chip(MainActivity list, String label) {
        for (int i = 0; i < list.library.chips.getChildCount(); i++)
            if (list.library.chips.getChildAt(i) instanceof TextView chip && label.contentEquals(chip.getText())) { chip.performClick(); return; }
        throw new AssertionError("no chip " + label);
    }

    /** Long-presses the chat's row and picks the menu item. */
    private static void menu(MainActivity list, MessengerServer.Device peer, int item) {
        row(list, peer).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void tap(View root, Predicate<View> test) {
        List<View> found = all(root, test);
        assertFalse(found.isEmpty());
        found.get(0).performClick();
    }

    private static List<View> all(View root, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return found;
        if (test.test(root)) found.add(root);
        if (root instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i), test));
        return found;
    }

    private static String texts(View root) {
        if (root == null) return "";
        StringBuilder out = new StringBuilder();
        for (View view : all(root, view -> view instanceof TextView && !(view instanceof EditText) && ((TextView) view).length() > 0))
            out.append(((TextView) view).getText()).append('\n');
        return out.toString();
    }

    /** Runs the main looper with its clock moving (so the screens' polls run) until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no " + what + " (last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ")");
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Runs only what is due now: the screens' timed polls do not come round. */
    private static void untilWithoutClock(BooleanSupplier condition) throws Exception {
        StandIn.until(condition);
    }
}
