/*
 * Drives the contact directory as one signed-in person looking up three others on the server. Two
 * are found through the search field and its "Найти в ИРИ" action, and one by nickname through the
 * "Новый контакт" form and the suggestion sheet it opens. Each search that is tapped through must
 * start a chat whose peerId is that person's device id. Afterwards the account's stored "contacts"
 * must hold all three ids, and the transport must report the nicknamed contact as remembered.
 */
package am.iri.next;

import static am.iri.next.People.tap;
import static am.iri.next.People.texts;
import static am.iri.next.People.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.MessengerServer;

/** The contact directory ("Новый чат"): people found on the server and remembered. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private People people;

    /**
     * Run once for the class, before any People instance is made.
     */
    @BeforeClass public static void serverFirst() throws Exception { StandIn.server(); }

    /**
     * Guarded because a test can fail before people is assigned.
     */
    @After public void close() { if (people != null) people.closeAll(); }

    @Test
    public void aContactIsFoundByAddressPhoneAndNickAndRemembered() throws Exception {
        people = new People();
        MessengerServer.Device anna = people.person("Анна"), boris = people.person("Борис"), vera = people.person("Вера"), gleb = people.person("Глеб");
        // The phone and the nickname are set directly on the server-side accounts so they can be
        // searched for. The nickname carries the first six characters of the device id, so it
        // differs from person to person.
        vera.account.phone = "+79001234567";
        gleb.account.username = "gleb_" + gleb.id.substring(0, 6);
        people.switchTo(anna);
        ContactDirectoryActivity directory = people.start(ContactDirectoryActivity.class, new Intent(people.app, ContactDirectoryActivity.class));

        // By address, then by phone, in the search field: "Найти в ИРИ", then the person.
        for (Object[] search : new Object[][] {{boris.account.email.toUpperCase(), boris}, {"+7 900 123-45-67", vera}}) {
            MessengerServer.Device found = (MessengerServer.Device) search[1];
            directory.search.setText((String) search[0]);
            tap(directory, "Найти в ИРИ");
            // The trailing newline makes the check match a whole displayed line with the name, not
            // part of a longer text.
            waitFor("the person", () -> texts(directory).contains(found.account.name + "\n"));
            tap(directory, found.account.name);
            Intent chat = People.started(directory, NetworkChatActivity.class);
            assertEquals(found.id, chat.getStringExtra("peerId"));
        }

        // By nick, in "Новый контакт".
        directory.search.setText("");
        tap(directory, "Новый контакт");
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // Runs pending main-thread work after the dialog opens, before its input field is looked
        // up and filled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The nickname is entered with a leading @.
        People.first(shadowOf(form).getView(), EditText.class).setText("@" + gleb.account.username);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The suggestion is a second dialog shown over the form, so the wait is for a showing
        // dialog that is not the form itself.
        waitFor("the suggestion", () -> ShadowDialog.getLatestDialog() != form && ShadowDialog.getLatestDialog().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        tap(sheet.getWindow().getDecorView(), "Глеб");
        // Picking the suggestion must close the form and list the person under "Часто общаетесь"
        // in the directory.
        waitFor("the frequent contacts", () -> !form.isShowing() && texts(directory).contains("Часто общаетесь\n") && texts(directory).contains("Глеб\n"));

        // Checked in the server's account data by string search of the JSON array: each found
        // person's id must appear in it.
        JSONArray remembered = anna.account.data.getJSONArray("contacts");
        for (MessengerServer.Device person : new MessengerServer.Device[] {boris, vera, gleb})
            assertTrue(person.account.name, remembered.toString().contains(person.id));
        // A new transport for the signed-in person asks about the contact, and the
        // try-with-resources block closes it.
        try (SignalTransport transport = new SignalTransport(people.app, true)) {
            assertTrue(transport.contact(gleb.id, false).optBoolean("remembered"));
        }
    }
}
