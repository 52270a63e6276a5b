/*
 * Tests the Devices screen and phone linking under Robolectric, against the in-process
 * MessengerServer, with DesktopComputer acting as the other side of a pairing. Static helpers
 * build up the flows: newAccount and signIn choose the account and open waits for the screen's
 * first check. scan feeds a faked camera result, pair completes a desktop pairing, and linkPhone
 * plays both phones of a linking in turn on this one app. until advances the paused main looper in
 * step with real time, so background workers and posted UI work both make progress. The tests
 * cover history transfer and revocation, answering a desktop accounting command, merging two
 * phones' messages into one chat, and refusing an unrelated QR code.
 */
package am.iri.next;

import static am.iri.next.StandIn.signIn;
import static am.iri.next.StandIn.shows;
import static am.iri.next.StandIn.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.DesktopComputer;
import standin.MessengerServer;

/** The Devices screen (LinkedComputersActivity399) with the desktop stand-in on the other side. */
@RunWith(RobolectricTestRunner.class)
public class LinkedDevicesTest {
    /** The server's origin is set before the application (NextApplication) loads StageSession. */
    @BeforeClass
    public static void standIn() throws Exception { StandIn.server(); }

    /**
     * Adds a fresh account straight into the server's map and signs it in there, so each test gets
     * its own users without any UI.
     */
    static MessengerServer.Device newAccount(MessengerServer server) {
        MessengerServer.Account account = new MessengerServer.Account();
        server.accounts.put(account.id, account);
        return server.signIn(account);
    }

    interface Condition { boolean holds() throws Exception; }

    /** Runs the main looper with its clock in step with the app's workers until the condition holds. */
    static void until(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The screen once it has checked that linking is available; "Подключить устройство" then works. */
    static LinkedComputersActivity399 open() throws Exception {
        LinkedComputersActivity399 screen = Robolectric.buildActivity(LinkedComputersActivity399.class).setup().get();
        // Either the empty-list text, or the sessions header without the checking text, counts as
        // loaded; && binds tighter than ||, so the checking test applies only to the header.
        until("the devices list", 10_000, () -> shows(screen, "Других устройств пока нет") || shows(screen, "Активные сеансы") && !shows(screen, "Проверяем подключения…"));
        return screen;
    }

    /** Taps "Подключить устройство" and hands the screen what the camera read. */
    static void scan(LinkedComputersActivity399 screen, String text) {
        tap(screen, "Подключить устройство");
        // The button must launch ComputerQrActivity399; its result is then faked with the text
        // under "qr", so no camera runs.
        Intent scanner = shadowOf(screen).getNextStartedActivity();
        assertEquals(ComputerQrActivity399.class.getName(), scanner.getComponent().getClassName());
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("qr", text));
    }

    /**
     * A desktop shows its QR code, the screen scans it and the user confirms; the desktop claims its
     * session, registers and takes the history until the screen reports it moved.
     */
    static DesktopComputer pair(LinkedComputersActivity399 screen, String label, String platform) throws Exception {
        // request yields the text the desktop's QR code would carry, and that text is scanned by
        // the screen.
        DesktopComputer desktop = new DesktopComputer(StandIn.server().origin(), label, platform);
        scan(screen, desktop.request());
        until("the confirmation", 10_000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation's title must name the desktop by the label it was created with.
        assertEquals("Подключить «" + label + "»?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the looper after confirming lets the screen act on the click before the desktop
        // waits up to 20 seconds for its claim.
        ShadowLooper.idleMainLooper();
        desktop.awaitClaim(20_000);
        desktop.register();
        // The desktop syncs in every round until the screen reports the data moved; the 60-second
        // limit allows for the whole history.
        until("the history on the desktop", 60_000, () -> {
            desktop.sync();
            return shows(screen, "Данные перенесены");
        });
        return desktop;
    }

    /** The device of a new session of this account on this app (its keys registered). */
    static String deviceOf(Context app, MessengerServer.Device device) throws Exception {
        // Signs the account in on the app and opens a registering transport; the device id
        // returned is the address other accounts send to.
        signIn(app, device);
        try (SignalTransport transport = new SignalTransport(app, true)) { return transport.deviceId; }
    }

    /** Sends text to peer from the signed-in account; returns the message id. */
    static String send(Context app, String peer, String text) throws Exception {
        try (SignalTransport transport = new SignalTransport(app, true)) {
            // A random UUID is the message id, passed to both queueDecorated and send; callers use
            // it later to find the message, for example under "history:<peer>:out:<id>".
            String id = UUID.randomUUID().toString();
            transport.queueDecorated(peer, id, text, new JSONObject());
            transport.send(peer, id, text);
            return id;
        }
    }

    /** A request to the stand-in server with a session token. */
    static JSONObject post(String path, JSONObject body, String token) throws Exception {
        // Posts the JSON body with the token as a Bearer header to the server's origin plus path.
        HttpURLConnection connection = (HttpURLConnection) new URL(StandIn.server().origin() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // Statuses of 300 and above are read from the error stream, so the caller still gets the
        // server's JSON reply; getInputStream would throw on them.
        try (InputStream in = connection.getResponseCode() < 300 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** What the scanner reads off the QR code the screen shows. */
    static String scanned(Activity screen) {
        // Breadth-first search from the decor view for the first visible ImageView holding a
        // BitmapDrawable, which is taken as the QR code.
        ImageView code = null;
        List<View> views = new ArrayList<>(List.of(screen.getWindow().getDecorView()));
        while (code == null) {
            View view = views.remove(0);
            if (view instanceof ImageView && view.getVisibility() == View.VISIBLE && ((ImageView) view).getDrawable() instanceof BitmapDrawable) code = (ImageView) view;
            if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.add(((ViewGroup) view).getChildAt(i));
        }
        Bitmap bitmap = ((BitmapDrawable) code.getDrawable()).getBitmap();
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] luminance = new byte[width * height];
        // Takes the green byte of each ARGB pixel as its brightness: a white pixel 0xFFFFFFFF
        // gives 255 and a black 0xFF000000 gives 0, enough for a black-and-white code.
        for (int i = 0; i < pixels.length; i++) luminance[i] = (byte) ((pixels[i] >> 8) & 255);
        return ComputerQr.decode(luminance, width, height);
    }

    @Test
    public void theDesktopIsPairedFromItsQrCodeGetsTheHistoryAndIsRevoked() throws Exception {
        MessengerServer server = StandIn.server();
        Context app = RuntimeEnvironment.getApplication();
        // The recipient's device is registered first, so the message can be addressed to it; the
        // sender then stays signed in for the screen.
        MessengerServer.Device bob = newAccount(server), alice = newAccount(server);
        String bobDevice = deviceOf(app, bob);
        signIn(app, alice);
        send(app, bobDevice, "Смета готова, посмотри");

        LinkedComputersActivity399 screen = open();
        DesktopComputer desktop = pair(screen, "Рабочий Mac", "macos");
        // The desktop must be signed in as the sender, and its first history message must be the
        // outgoing one to the recipient's device.
        assertEquals(alice.account.id, desktop.userId);
        assertTrue(shows(screen, "Рабочий Mac"));
        JSONObject message = desktop.messages.getJSONObject(0);
        assertEquals("Смета готова, посмотри", message.getString("text"));
        assertEquals(bobDevice, message.getString("peer"));
        assertTrue(message.getBoolean("outgoing"));

        // Tapping the desktop's row opens a dialog whose negative button leads on to the revoke
        // confirmation.
        tap(screen, "Рабочий Mac");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog revoke = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Отключить это устройство от аккаунта?", shadowOf(revoke).getMessage().toString());
        revoke.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("the empty list", 10_000, () -> shows(screen, "Других устройств пока нет"));
        // After the revocation, the desktop's next sync must be refused with status 401.
        try { desktop.sync(); fail("the revoked desktop still reads"); }
        catch (DesktopComputer.Refused refused) { assertEquals(401, refused.status); }
    }

    @Test
    public void theDesktopsAccountingCommandIsAnsweredFromTheBook() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        signIn(app, newAccount(StandIn.server()));
        String book = UUID.randomUUID().toString();
        // The book is saved on the phone before pairing, so it reaches the desktop with the
        // history.
        try (SignalTransport transport = new SignalTransport(app, true)) { new Accounting(transport).saveBook(book, "Ремонт квартиры"); }
        DesktopComputer desktop = pair(open(), "Бухгалтерия", "windows");
        assertEquals("Ремонт квартиры", desktop.book(book).getString("title"));

        // The desktop queues a "book" command that renames the book; the phone must carry it out
        // and post a result, which the desktop then reads.
        String command = desktop.command(book, "book", null, new JSONObject().put("title", "Ремонт офиса"));
        // A one-element array lets the lambda hand the result out of the wait.
        JSONObject[] result = new JSONObject[1];
        // The application polls the desktop's commands every five seconds while a screen is open.
        until("the phone's answer", 30_000, () -> {
            result[0] = desktop.result(command);
            return result[0] != null;
        });
        assertTrue(result[0].getBoolean("ok"));
        assertEquals("Ремонт офиса", desktop.book(book).getString("title"));
        // The rename must reach the phone's own accounting too, not only the desktop's copy.
        try (SignalTransport transport = new SignalTransport(app, true)) { assertEquals("Ремонт офиса", new Accounting(transport).book(book).getString("title")); }
    }

    /**
     * This app is both phones in turn: the new phone (no session) shows its code, the primary
     * approves it, the new phone claims its linked session, the primary sends the history and the
     * new phone takes it. Returns the linked session (with its token); the new phone stays signed in.
     */
    static JSONObject linkPhone(Context app, MessengerServer.Device primary) throws Exception {
        // Clearing next-signal-session leaves the app without a session, so the next screen runs
        // as the new phone; it is cleared again before each change of role.
        SharedPreferences session = app.getSharedPreferences("next-signal-session", Context.MODE_PRIVATE);
        session.edit().clear().commit();
        ActivityController<PhoneLinkActivity402> newPhone = Robolectric.buildActivity(PhoneLinkActivity402.class).setup();
        until("the QR code", 20_000, () -> shows(newPhone.get(), "Сканируйте QR-код"));
        // The new phone's QR code is read from its screen pixels, as a camera would read it.
        String qr = scanned(newPhone.get());
        newPhone.pause().stop().destroy();

        signIn(app, primary);
        ActivityController<LinkedComputersActivity399> devices = Robolectric.buildActivity(LinkedComputersActivity399.class).setup();
        until("the devices list", 10_000, () -> shows(devices.get(), "Других устройств пока нет"));
        scan(devices.get(), qr);
        until("the confirmation", 10_000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This text shows the primary has approved and now waits for the new phone to claim its
        // session.
        until("the approval", 20_000, () -> shows(devices.get(), "Ожидаем устройство"));
        devices.pause().stop().destroy();

        session.edit().clear().commit();
        ActivityController<PhoneLinkActivity402> claiming = Robolectric.buildActivity(PhoneLinkActivity402.class).setup();
        until("the linked session", 20_000, () -> shows(claiming.get(), "Телефон подключён"));
        // Keeps the linked session together with its token, since the primary signs in next; they
        // are written back before the last step.
        JSONObject linked = StageSession.linked(app).put("token", StageSession.load(app));
        assertEquals(primary.account.id, linked.getString("userId"));
        claiming.pause().stop().destroy();

        signIn(app, primary);
        ActivityController<LinkedComputersActivity399> sending = Robolectric.buildActivity(LinkedComputersActivity399.class).setup();
        // What the server holds for the new phone: the transfer, with its first packet uploaded.
        until("the upload", 30_000, () -> {
            // Polls with the linked token: exactly one pending transfer whose first packet can be
            // read means the primary has uploaded the history.
            JSONObject pending = post("/api/computers/history/pending", new JSONObject(), linked.optString("token"));
            return pending.optJSONArray("transfers") != null && pending.optJSONArray("transfers").length() == 1
                    && post("/api/computers/history/read", new JSONObject().put("id", pending.optJSONArray("transfers").optJSONObject(0).optString("id")), linked.optString("token")).has("packet");
        });
        sending.pause().stop().destroy();

        session.edit().clear().commit();
        // Writes back the linked session saved earlier, so the receiving screen acts as the new
        // phone.
        StageSession.saveLinked(app, linked);
        ActivityController<PhoneLinkActivity402> receiving = Robolectric.buildActivity(PhoneLinkActivity402.class).setup();
        until("the history on the new phone", 30_000, () -> shows(receiving.get(), "Всё готово"));
        receiving.pause().stop().destroy();
        return linked;
    }

    @Test
    public void aSecondPhoneLinkedByItsQrCodeGetsTheHistoryOfTheFirstAndOpensItsFile() throws Exception {
        MessengerServer server = StandIn.server();
        Context app = RuntimeEnvironment.getApplication();
        MessengerServer.Device bob = newAccount(server), alice = newAccount(server);
        String bobDevice = deviceOf(app, bob);
        signIn(app, alice);
        String id = send(app, bobDevice, "Встречаемся в девять");
        byte[] act = "Акт приёмки работ № 7".getBytes(StandardCharsets.UTF_8);
        String file = UUID.randomUUID().toString();
        // The file is written under MediaTransfer's root with a ".source" suffix and sent to the
        // recipient; waiting for "accepted:<id>" makes sure it was sent before linking, so the
        // history carries it.
        Files.write(MediaTransfer.file(app, file, ".source").toPath(), act);
        try (SignalTransport transport = new SignalTransport(app, true)) {
            MediaTransfer.enqueue(app, transport, new JSONObject().put("id", file).put("localFile", file + ".source")
                    .put("mime", "text/plain").put("name", "Акт-приёмки.txt"), bobDevice, "");
            MediaTransfer.kick(app, transport);
            until("the file sent", 20_000, () -> transport.read("accepted:" + file) != null);
        }

        linkPhone(app, alice);
        try (SignalTransport transport = new SignalTransport(app, true)) {
            // The text message must reach the new phone under its history key of peer, direction
            // and id.
            assertEquals("Встречаемся в девять", transport.read("history:" + bobDevice + ":out:" + id).getString("text"));
        }
        // The history's file opens from the chat on the new phone, byte for byte.
        ActivityController<NetworkChatActivity> chat = Robolectric.buildActivity(NetworkChatActivity.class,
                new Intent(app, NetworkChatActivity.class).putExtra("peerId", bobDevice)).setup();
        until("the file in the chat", 20_000, () -> shows(chat.get(), "Акт-приёмки.txt"));
        StandIn.clickable(StandIn.find(chat.get().getWindow().getDecorView(), "Акт-приёмки.txt")).performClick();
        Intent viewer = People.started(chat.get(), MediaViewerActivity.class);
        // The viewer's file name is resolved under MediaTransfer.root and compared byte for byte
        // with the original.
        assertArrayEquals(act, Files.readAllBytes(new File(MediaTransfer.root(app), viewer.getStringExtra("file")).toPath()));
        chat.pause().stop().destroy();
    }

    /**
     * Boris's phone takes linked copies (it has fetched once); Alice writes to him from her first
     * phone, links a second one and writes from that: he sees both in one chat under her name.
     */
    @Test
    public void theContactSeesTheMessagesOfBothPhonesInOneChat() throws Exception {
        People people = new People();
        MessengerServer.Device boris = people.person("Борис"), alice = people.person("Алиса");
        people.switchTo(boris);
        // The recipient fetches once before the sender links a second phone.
        try (SignalTransport transport = new SignalTransport(people.app, true)) { transport.receive(); }
        people.switchTo(alice);
        send(people.app, boris.id, "Пишу с телефона");
        linkPhone(people.app, alice);
        send(people.app, boris.id, "А это со второго");

        people.switchTo(boris);
        MainActivity list = people.start(MainActivity.class, StandIn.launcher());
        People.waitFor("the chat", () -> list.library != null && list.library.rows != null
                && People.texts(list.library.rows).contains("А это со второго"));
        List<String> chats = new ArrayList<>();
        // Each row tagged with a String counts as one chat; exactly one chat is expected, tagged
        // with the sender's id, and it holds both phones' messages.
        for (int i = 0; i < list.library.rows.getChildCount(); i++)
            if (list.library.rows.getChildAt(i).getTag() instanceof String tag) chats.add(tag);
        assertEquals(List.of(alice.id), chats);
        assertTrue(People.texts(list.library.rows).contains("Алиса\n"));
        StandIn.clickable(list.library.rows.findViewWithTag(alice.id)).performClick();
        NetworkChatActivity chat = people.start(NetworkChatActivity.class, People.started(list, NetworkChatActivity.class));
        People.waitFor("both messages", () -> People.texts(chat).contains("Пишу с телефона") && People.texts(chat).contains("А это со второго"));
        people.closeAll();
    }

    @Test
    public void aCodeThatIsNotAPairingCodeIsRefused() throws Exception {
        signIn(RuntimeEnvironment.getApplication(), newAccount(StandIn.server()));
        LinkedComputersActivity399 screen = open();
        // A URL is not a pairing code: the screen must show the refusal text, and no dialog may be
        // left showing.
        scan(screen, "https://messenger.example/invite/42");
        ShadowLooper.idleMainLooper();
        assertTrue(shows(screen, "Это не QR-код ИРИ. Попробуйте другой."));
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }
}
