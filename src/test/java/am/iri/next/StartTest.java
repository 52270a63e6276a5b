/*
 * Drives the app from its launcher entry the way a new user meets it. With no stored session it is
 * sent to sign in by email, using the code the server recorded, and must give a name before saving
 * the profile. It then lands on the chat list and waits for that screen's background reports to
 * reach the server. Finally it is started again from the launcher, and the stored session has to
 * lead straight to the chats.
 */
package am.iri.next;

import static am.iri.next.StandIn.click;
import static am.iri.next.StandIn.find;
import static am.iri.next.StandIn.texts;
import static am.iri.next.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import standin.AuthRoutes;
import standin.MessengerServer;

/** The app from the launcher, as a new user meets it: sign-in, the profile, the chat list, and a restart. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass public static void server() throws Exception { StandIn.server(); }

    @Test
    public void aNewUserSignsInByEmailNamesThemselvesAndComesBackToTheChats() throws Exception {
        MessengerServer server = StandIn.server();
        // A random address makes a fresh account on each run, because the server lives for the
        // whole JVM.
        String email = "lena." + UUID.randomUUID() + "@example.org";

        // The launcher entry, an alias of MainActivity, sends a user without a session to sign in.
        assertEquals(MainActivity.class, StandIn.launcherActivity());
        Activity first = Robolectric.buildActivity(StandIn.launcherActivity(), StandIn.launcher()).setup().get();
        // Without a session the launcher activity finishes at once and hands over to sign-in.
        assertTrue(first.isFinishing());
        Intent next = Shadows.shadowOf(first).getNextStartedActivity();
        assertEquals(RegistrationActivity332.class.getName(), next.getComponent().getClassName());
        Activity signIn = Robolectric.buildActivity(RegistrationActivity332.class, next).setup().get();

        click(signIn, "Почта");
        field(signIn, 0).setText(email);
        click(signIn, "Получить код");
        until(() -> texts(signIn).contains("Код из письма для " + email));
        // The code is read from the server's auth routes instead of from a letter.
        field(signIn, 0).setText(server.part(AuthRoutes.class).lastCode(email));
        click(signIn, "Подтвердить");
        // Waits for the profile step, and for its second field to be filled in before the name is
        // typed.
        until(() -> texts(signIn).contains("Как вас представить?") && !field(signIn, 1).getText().toString().isEmpty());

        click(signIn, "Сохранить и продолжить");
        // This is checked without waiting, so the empty name is rejected on the spot, before any
        // request.
        assertTrue(texts(signIn).contains("Введите имя."));
        field(signIn, 0).setText("Лена");
        click(signIn, "Сохранить и продолжить");
        until(signIn::isFinishing);
        // The token StageSession stored leads back to the server's device, whose account must now
        // carry the name.
        MessengerServer.Device device = server.session(StageSession.load(signIn));
        assertEquals("Лена", device.account.name);

        ActivityController<MainActivity> chats = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(signIn).getNextStartedActivity()).setup();
        showsTheChats(chats.get());
        // onResume's background work runs through: the messaging token, then the app version reported after appearance and location.
        until(() -> device.data.has("appVersion") && !signIn.getSharedPreferences("push", 0).getString("token", "").isEmpty());
        // Runs the chat list through its lifecycle to the end before the restart.
        chats.pause().stop().destroy();

        // Started again from the launcher with the stored session: the chats, no sign-in.
        ActivityController<? extends Activity> again = Robolectric.buildActivity(StandIn.launcherActivity(), StandIn.launcher()).setup();
        // This time the stored session keeps the launcher activity open.
        assertFalse(again.get().isFinishing());
        showsTheChats(again.get());
    }

    private static void showsTheChats(Activity screen) throws Exception {
        until(() -> texts(screen).contains("Мои заметки"));
        // Appending "\n" requires a shown line that ends in the tab's name, not just any
        // occurrence of the word.
        for (String tab : new String[] {"Чаты", "Звонки", "Настройки"}) assertTrue(tab, texts(screen).contains(tab + "\n"));
    }

    private static EditText field(Activity screen, int index) {
        // With a null label, find counts visible EditTexts in tree order, decrementing skip until
        // the index-th one is reached.
        return find(screen.getWindow().getDecorView(), EditText.class, null, new int[] {index});
    }
}
