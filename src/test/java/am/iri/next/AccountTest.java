/*
 * Drives the settings screen and a contact's profile through Robolectric against a
 * MessengerServer, tapping views found by their visible text or content description and idling the
 * main looper until the expected text appears. Each test signs a user up or in through
 * StageSession, then opens screens with open(), which records every ActivityController in screens;
 * screen(), close() and closeAll() later use that list to drive each screen's lifecycle. Checks go
 * through shows(), which joins all visible text of a window. restart() builds a new
 * NextApplication on the same base context to model the next process start.
 */
package am.iri.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.AuthRoutes;
import standin.MessengerServer;

/**
 * The "Настройки" tab (AccountActivity without extras) and a contact's profile (with peerId), as a
 * new user reaches them: from MainActivity's bottom bar and from a chat.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Reassigned before each test; the tests send it commands and read its log, sessions and
     * AuthRoutes part through it.
     */
    private MessengerServer server;
    private Application app;
    /**
     * Holds every controller that open() built, in opening order. close() removes one and
     * closeAll() empties it from the end. JUnit makes a new instance for each test, so the list
     * starts empty every time.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Runs StandIn.server() once before the first test; standIn() then keeps what it returns for
     * each test.
     */
    @BeforeClass public static void startServer() throws Exception { StandIn.server(); }

    @Before
    public void standIn() throws Exception {
        server = StandIn.server();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theSettingsTabShowsThisAccountAndEachEntryOpensItsScreen() throws Exception {
        // signUp saves the new token, so the settings screen opened next belongs to this account.
        MessengerServer.Device me = signUp("Анна");
        AccountActivity settings = settingsTab();
        // Only the e-mail is awaited; once it shows, the name, handle and unconfirmed phone are
        // checked without waiting.
        until(() -> shows(settings, me.account.email));
        assertTrue(shows(settings, "Анна"));
        assertTrue(shows(settings, "@" + me.account.username));
        assertTrue(shows(settings, "Не подтверждён"));
        // A freshly signed-up account is not staff, so the admin entry must be absent until the
        // server command further down.
        assertFalse(shows(settings, "Консоль администратора"));

        Intent phone = opens(settings, "Номер телефона", LoginActivity.class);
        // The phone entry opens the sign-in screen in its phone-linking mode rather than a
        // separate screen.
        assertTrue(phone.getBooleanExtra("linkPhone", false));
        opens(settings, "Связанные устройства", LinkedComputersActivity399.class);
        // Opened from settings, the storage intent carries no peerId.
        assertNull(opens(settings, "Кэш и хранилище", StorageActivity.class).getStringExtra("peerId"));
        opens(settings, "Поддержка", SupportActivity.class);
        tap(settings, "Блокировка ИРИ");
        // The lock entry opens a dialog instead of a screen; its title must mention security, and
        // it is dismissed so later taps reach the settings window.
        assertTrue(String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()).contains("Безопасность"));
        ShadowDialog.getLatestDialog().dismiss();

        // The cabinet tab: the setting BottomNavigation reads, and the bar shows the tab at once.
        assertNull(find(settings.getWindow().getDecorView(), "Кабинет"));
        // Before this toggle, no view in the window shows or is described by the cabinet label, so
        // the later tap on it proves the bar added the tab.
        tap(settings, "Вкладка «Кабинет»");
        assertTrue(BottomNavigation.enabled338(app));
        assertTrue(shows(settings, "Показана"));
        opens(settings, "Кабинет", BusinessActivity.class);

        // Staff see the admin console once the server says so.
        assertTrue(server.command("staff " + me.account.email).startsWith("staff"));
        // The pause/resume cycle comes before the wait, because the test relies on resume to
        // refresh what the screen shows.
        screen(settings).pause().resume();
        until(() -> shows(settings, "Консоль администратора"));
        opens(settings, "Консоль администратора", AdminActivity.class);
    }

    @Test
    public void thePhoneNumberIsConfirmedWithACodeAndThenShown() throws Exception {
        signUp("Борис");
        AccountActivity settings = settingsTab();
        until(() -> shows(settings, "Не подтверждён"));
        LoginActivity login = open(LoginActivity.class, opens(settings, "Номер телефона", LoginActivity.class));
        // requestCode types a fresh number and waits for the sent-code text; the same number is
        // later expected on the settings screen.
        String number = requestCode(login);
        login.code.setText(smsCode(number));
        tap(login, "Подтвердить");
        until(() -> shows(login, "Номер подтверждён"));
        close(login);

        // After the confirming screen closes, resuming settings must replace the unconfirmed label
        // with the number.
        screen(settings).pause().resume();
        until(() -> shows(settings, number));
        assertFalse(shows(settings, "Не подтверждён"));
    }

    @Test
    public void aWrongPhoneCodeShowsTheCodeErrorAndConfirmsNothing() throws Exception {
        MessengerServer.Device me = signUp("Вера");
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("linkPhone", true));
        String number = requestCode(login);
        // Picks a code that surely differs from the real one: "000000", unless that is the real
        // code, in which case "111111".
        login.code.setText(smsCode(number).equals("000000") ? "111111" : "000000");
        tap(login, "Подтвердить");
        until(() -> shows(login, "Код неверный или истёк. Проверьте код или запросите новый."));
        // The server-side account keeps an empty phone, so the wrong code linked nothing.
        assertEquals("", me.account.phone);
    }

    @Test
    public void theAppLockIsSwitchedOnAskedForOnReturnAndSwitchedOff() throws Exception {
        // A fresh process: no activity of another test counts as started, nothing is unlocked.
        AppPrivacy.started = 0;
        AppPrivacy.unlocked = false;
        AppPrivacy.showing = false;
        // The shadow KeyguardManager reports a secure device lock before the app lock is switched
        // on.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        signUp("Глеб");
        AccountActivity settings = settingsTab();
        until(() -> shows(settings, "Выключена"));
        confirmLock(settings, "Включить");
        assertTrue(AppPrivacy.enabled(app));
        until(() -> shows(settings, "Включена"));

        // The user leaves the app and comes back: the lock screen asks for the device lock.
        for (ActivityController<?> screen : screens) screen.pause().stop();
        assertFalse(AppPrivacy.unlocked);
        // Starting settings again must both show the locked text and start AppLockActivity, which
        // is then opened from that intent.
        screen(settings).start().resume();
        assertTrue(shows(settings, "ИРИ заблокирована"));
        Intent ask = shadowOf(settings).getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), ask.getComponent().getClassName());
        AppLockActivity lock = open(AppLockActivity.class, ask);
        assertTrue(shows(lock, "Разблокировать"));
        deviceLock(lock);
        assertTrue(AppPrivacy.unlocked);
        screen(settings).pause().resume();
        assertFalse(shows(settings, "ИРИ заблокирована"));

        confirmLock(settings, "Отключить");
        assertFalse(AppPrivacy.enabled(app));
        until(() -> shows(settings, "Выключена"));
    }

    @Test
    public void aContactBlockedFromTheChatCannotBeWrittenToUntilUnblocked() throws Exception {
        MessengerServer.Device boris = signUp("Борис");
        // Opening a SignalTransport for the first user gives that device a deviceId before the
        // second user signs up; try-with-resources closes it again.
        try (SignalTransport keys = new SignalTransport(app, true)) { assertNotNull(keys.deviceId); }
        signUp("Анна");
        Intent start = new Intent(app, NetworkChatActivity.class).putExtra("peerId", boris.id);
        NetworkChatActivity chat = open(NetworkChatActivity.class, start);
        // Sending waits until the chat has a transport and a non-empty remote.
        until(() -> chat.transport != null && !chat.remote.isEmpty());
        write(chat, "Привет");
        until(() -> chat.last.contains("Привет") && chat.last.contains("\"state\":\"accepted\""));

        AccountActivity profile = open(AccountActivity.class, opens(chat, "Профиль собеседника", AccountActivity.class));
        until(() -> shows(profile, "@" + boris.account.username));
        tap(profile, "Заблокировать");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> shows(profile, "Разблокировать") && shows(profile, "Контакт заблокирован"));
        close(profile);

        screen(chat).pause().resume();
        // The chat learns of the block only after a pause/resume, and its send button must be
        // disabled.
        until(() -> shows(chat, "Контакт заблокирован") && !chat.send.isEnabled());
        chat.input.setText("Ещё");
        // Calls send() directly, past the disabled button, so the method's own guard is checked
        // through its toast and the absence of the text in chat.last.
        chat.send();
        assertEquals("Сначала разблокируйте контакт в его профиле", ShadowToast.getTextOfLatestToast());
        assertFalse(chat.last.contains("Ещё"));

        AccountActivity again = open(AccountActivity.class, opens(chat, "Профиль собеседника", AccountActivity.class));
        until(() -> shows(again, "Разблокировать"));
        tap(again, "Разблокировать");
        until(() -> shows(again, "Заблокировать") && !shows(again, "Контакт заблокирован"));
        close(again);
        screen(chat).pause().resume();
        until(() -> !shows(chat, "Контакт заблокирован") && chat.send.isEnabled());
        write(chat, "Снова на связи");
        // Waits until the message is no longer queued, then requires that the server accepted it.
        until(() -> chat.last.contains("Снова на связи") && !chat.last.contains("\"state\":\"queued\""));
        assertTrue(chat.last.contains("\"state\":\"accepted\""));
    }

    @Test
    public void signingOutAsksFirstOpensSignInAndTheNextStartRemovesTheAccountsData() throws Exception {
        MessengerServer.Device[] people = annaWritesToBoris();
        MessengerServer.Device boris = people[0], anna = people[1];
        // Both the signed-in account's key directory and the media root must exist before signing
        // out, so their later removal means something.
        File store = new File(app.getNoBackupFilesDir(), "signal-v1/" + anna.account.id), media = MediaTransfer.root(app);
        assertTrue(store.isDirectory() && media.isDirectory());

        AccountActivity settings = settingsTab();
        until(() -> shows(settings, anna.account.email));
        tap(settings, "Выйти");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals(anna.token, StageSession.load(app));
        assertFalse(settings.isFinishing());

        Intent next = signOut(settings);
        // The sign-in intent clears the task, and the saved session is already gone.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(StageSession.present(app));
        assertTrue(shows(open(RegistrationActivity332.class, next), "Получить код"));
        // The task is cleared; the data stays until the app starts again.
        closeAll();
        // Closing every screen does not delete the key directory; only the next start does.
        assertTrue(store.isDirectory());

        // restart() runs NextApplication.onCreate on the same files, after which both directories
        // must be gone.
        restart();
        assertFalse(store.exists());
        assertFalse(media.exists());

        Activity launched = open(StandIn.launcherActivity(), StandIn.launcher());
        // The launcher screen starts the sign-in screen, whose next started activity is taken as
        // the e-mail sign-in entry.
        MainActivity chats = signInByEmail(open(RegistrationActivity332.class, shadowOf(launched).getNextStartedActivity()), anna.account);
        assertEquals(anna.account, server.session(StageSession.load(app)).account);
        // The list has no row tagged with the peer's id, so the old chat did not survive.
        assertNull(chats.library.rows.findViewWithTag(boris.id));
    }

    @Test
    public void signingOutAndInAgainWithoutARestartStartsAfreshAndTheSignedOutPhonePostsNoPush() throws Exception {
        MessengerServer.Device[] people = annaWritesToBoris();
        MessengerServer.Device boris = people[0], anna = people[1];
        AccountActivity settings = settingsTab();
        // The host's job registers the messaging token that the chat list fetched.
        until(() -> !app.getSharedPreferences("push", 0).getString("token", "").isEmpty());
        assertTrue(PushNotifications.register(app));
        Intent next = signOut(settings);
        closeAll();

        // A push for her device already on its way reaches this signed-out phone and posts nothing.
        FirebaseMessaging.send(app.getSharedPreferences("push", 0).getString("token", ""), Map.of("iri_chat", boris.id, "iri_group", "false",
                "iri_sender", boris.id, "iri_message", UUID.randomUUID().toString(), "iri_event", "1", "iri_chat_unread", "1"));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        // Signed in again as Anna: a new device, none of the old chats, and Boris gets what she writes.
        MainActivity chats = signInByEmail(open(RegistrationActivity332.class, next), anna.account);
        assertNull(chats.library.rows.findViewWithTag(boris.id));
        // The new session is a different device, used below as the recipient of the peer's answer.
        MessengerServer.Device again = server.session(StageSession.load(app));
        writes(boris.id, "Я снова здесь");
        closeAll();
        StandIn.signIn(app, boris);
        // Signed in as the peer, this transport must receive the new text, then queues and sends
        // an answer to the new device.
        try (SignalTransport phone = new SignalTransport(app, true)) {
            assertTrue(phone.receive().toString().contains("\"text\":\"Я снова здесь\""));
            String answer = UUID.randomUUID().toString();
            phone.queue(again.id, answer, "Вижу");
            phone.send(again.id, answer, "Вижу");
        }
        // Signs back in as the new device before restarting, so the restart sees her session.
        StandIn.signIn(app, again);

        // The next start keeps her new data: the chat list opens and Boris's answer arrives.
        restart();
        // The account's key directory survives this restart, unlike after signing out without
        // signing in again.
        assertTrue(new File(app.getNoBackupFilesDir(), "signal-v1/" + anna.account.id).isDirectory());
        MainActivity restarted = (MainActivity) open(StandIn.launcherActivity(), StandIn.launcher());
        until(() -> restarted.library.rows.findViewWithTag(boris.id) != null && shows(restarted, "Вижу"));
    }

    @Test
    public void signingOutWithdrawsThisPhonesPushSoAMessageToThatAccountReachesNoOneSignedInAfter() throws Exception {
        MessengerServer.Device[] people = annaWritesToBoris();
        MessengerServer.Device boris = people[0], anna = people[1];
        AccountActivity settings = settingsTab();
        until(() -> !app.getSharedPreferences("push", 0).getString("token", "").isEmpty());
        assertTrue(PushNotifications.register(app));
        // The device record holds push data before sign-out and none after it.
        assertTrue(anna.data.has("push"));
        Intent next = signOut(settings);
        assertFalse(anna.data.has("push"));

        // Vera signs in on this phone and leaves the app; Boris's phone then sends a packet to Anna's old device.
        signInByEmail(open(RegistrationActivity332.class, next), StandIn.account(server, "Вера"));
        MessengerServer.Device vera = server.session(StageSession.load(app));
        closeAll();
        // Waits until neither the old nor the new device has a live connection, so only push could
        // reach them.
        until(() -> !server.live(anna) && !server.live(vera));
        String id = UUID.randomUUID().toString();
        // Posts one packet of type 3 to the old device with the peer's token, as the peer's phone
        // would.
        StageSession.api(app, "/api/messages", new JSONObject().put("id", id).put("recipient", anna.id).put("packets", new JSONArray()
                .put(new JSONObject().put("id", id).put("recipient", anna.id).put("type", 3).put("body", "c2VhbGVk"))), boris.token);
        ShadowLooper.idleMainLooper();
        // Three checks: the server logged no push to the old device, no notification was posted,
        // and AuthRoutes recorded no arrival for it.
        assertFalse(server.log.contains("push to device " + anna.id));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertTrue(server.part(AuthRoutes.class).arrivals.stream().noneMatch(arrival -> anna.id.equals(arrival.optString("device"))));
    }

    // ------------------------------------------------------------------ the user

    /** A new account signed in by e-mail code and named, stored as the sign-in screens store it. */
    private MessengerServer.Device signUp(String name) throws Exception {
        // The first eight characters of a random UUID make the e-mail unique per test.
        String email = UUID.randomUUID().toString().substring(0, 8) + "@example.org";
        StageSession.post("/api/auth/request-code", new JSONObject().put("email", email).put("onboarding", true).put("client", "android"));
        // The code is read back from AuthRoutes instead of a real mailbox, then verified to obtain
        // the session token.
        String code = server.part(AuthRoutes.class).lastCode(email);
        String token = StageSession.post("/api/auth/verify-code", new JSONObject().put("email", email).put("onboarding", true)
                .put("client", "android").put("code", code)).getString("token");
        // The token is saved first because the profile call below passes no token of its own.
        StageSession.save(app, token);
        StageSession.api(app, "/api/profile", new JSONObject().put("name", name));
        return server.session(token);
    }

    /**
     * Boris with his keys, then Anna, signed in without asking for an e-mail code (so that she can
     * ask for one at once after signing out), who writes to him. Returns {boris, anna}.
     */
    private MessengerServer.Device[] annaWritesToBoris() throws Exception {
        MessengerServer.Device boris = signUp("Борис");
        try (SignalTransport keys = new SignalTransport(app, true)) { assertNotNull(keys.deviceId); }
        // server.signIn creates the session directly, so no e-mail code is pending for this
        // address.
        MessengerServer.Device anna = server.signIn(StandIn.account(server, "Анна"));
        StandIn.signIn(app, anna);
        writes(boris.id, "Привет");
        return new MessengerServer.Device[] {boris, anna};
    }

    /** The chat with peer: the text sent and taken by the server, then the chat closed. */
    private void writes(String peer, String text) throws Exception {
        NetworkChatActivity chat = open(NetworkChatActivity.class, new Intent(app, NetworkChatActivity.class).putExtra("peerId", peer));
        until(() -> chat.transport != null && !chat.remote.isEmpty());
        write(chat, text);
        until(() -> chat.last.contains(text) && chat.last.contains("\"state\":\"accepted\""));
        close(chat);
    }

    /** "Выйти", confirmed; returns the sign-in screen's intent it starts. */
    private Intent signOut(AccountActivity settings) throws Exception {
        tap(settings, "Выйти");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming sign-out finishes settings; the started intent must name the sign-in screen.
        until(settings::isFinishing);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(RegistrationActivity332.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The sign-in screen's e-mail code path as the account; returns the chat list it opens, synced once. */
    private MainActivity signInByEmail(RegistrationActivity332 signIn, MessengerServer.Account account) throws Exception {
        tap(signIn, "Почта");
        StandIn.find(signIn.getWindow().getDecorView(), EditText.class, null, new int[] {0}).setText(account.email);
        tap(signIn, "Получить код");
        until(() -> shows(signIn, "Код из письма для " + account.email));
        StandIn.find(signIn.getWindow().getDecorView(), EditText.class, null, new int[] {0}).setText(server.part(AuthRoutes.class).lastCode(account.email));
        tap(signIn, "Подтвердить");
        until(signIn::isFinishing);
        MainActivity chats = open(MainActivity.class, shadowOf(signIn).getNextStartedActivity());
        // The list counts as synced once the notes row shows, liveWake is set and listSyncing is
        // false.
        until(() -> shows(chats, "Мои заметки") && chats.liveWake != null && !chats.listSyncing);
        return chats;
    }

    /** The next start: a new process's NextApplication on the same files. */
    private void restart() {
        NextApplication restarted = new NextApplication();
        // Application.attach is not public, so ReflectionHelpers calls it with the existing base
        // context; the new instance thus reads the same files and preferences.
        ReflectionHelpers.callInstanceMethod(Application.class, restarted, "attach", ReflectionHelpers.ClassParameter.from(android.content.Context.class, app.getBaseContext()));
        restarted.onCreate();
    }

    /** The launcher screen, then its "Настройки" tab. */
    private AccountActivity settingsTab() throws Exception {
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        return open(AccountActivity.class, opens(main, "Настройки", AccountActivity.class));
    }

    /** Types a fresh +7 number and asks for the code; returns the number. */
    private String requestCode(LoginActivity login) throws Exception {
        // The suffix ranges from 1000000 to 9999998, always seven digits; for a random value of
        // 0.5 it is 1000000 + 4499999, giving +79125499999.
        String number = "+7912" + (1000000 + (int) (Math.random() * 8999999));
        login.phone.setText(number);
        tap(login, "Получить код");
        until(() -> shows(login, "Код отправлен на " + number));
        return number;
    }

    /** The code the server "sent" by SMS, read from its log. */
    private String smsCode(String number) {
        // Holds the log's lock while scanning from the newest entry back, so the latest code for
        // the number wins when several were sent.
        synchronized (server.log) {
            for (int i = server.log.size() - 1; i >= 0; i--)
                if (server.log.get(i).startsWith("SMS to " + number + ": code ")) return server.log.get(i).substring(("SMS to " + number + ": code ").length());
        }
        // Fails the test when the server never logged a code for this number.
        throw new AssertionError("no SMS to " + number);
    }

    /** The lock entry, the dialog's button, then the device lock on the confirming screen. */
    private void confirmLock(AccountActivity settings, String button) throws Exception {
        tap(settings, "Блокировка ИРИ");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's positive button names the action, "Включить" or "Отключить", depending on
        // the current state.
        assertEquals(button, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent confirm = shadowOf(settings).getNextStartedActivity();
        // The confirming screen is started in its configure mode, which deviceLock reads as
        // lock.configuration.
        assertTrue(confirm.getBooleanExtra("configure", false));
        AppLockActivity lock = open(AppLockActivity.class, confirm);
        deviceLock(lock);
        screen(settings).pause().resume();
    }

    /** Taps the lock screen's button and answers the device's prompt with success. */
    private void deviceLock(AppLockActivity lock) throws Exception {
        // The button label depends on whether the lock screen confirms a setup or unlocks.
        tap(lock, lock.configuration ? "Подтвердить настройку" : "Разблокировать");
        ShadowLooper.idleMainLooper();
        // The system prompt (biometrics or the phone's lock code) accepts.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        // Answers the shadow BiometricPrompt with success, after which the lock screen must
        // finish.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        until(lock::isFinishing);
        close(lock);
    }

    private void write(NetworkChatActivity chat, String text) {
        chat.input.setText(text);
        chat.send.performClick();
    }

    // ------------------------------------------------------------------ the screens

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the usual start-up lifecycle up to resume; the looper is idled so posted
        // work runs before the test continues.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private ActivityController<?> screen(Activity activity) {
        // Matches by identity, since each open() builds its own controller.
        for (ActivityController<?> controller : screens) if (controller.get() == activity) return controller;
        throw new AssertionError(activity);
    }

    private void close(Activity activity) {
        screen(activity).pause().stop().destroy();
        // Looks the controller up again after destroying it, then drops it from the list.
        screens.remove(screen(activity));
    }

    /** Every open screen closed, the last opened first (as a cleared task). */
    private void closeAll() {
        while (!screens.isEmpty()) close(screens.get(screens.size() - 1).get());
    }

    /** Taps the labelled entry and returns the screen it starts, checked by class and found in the manifest. */
    private static Intent opens(Activity from, String label, Class<? extends Activity> expected) {
        while (shadowOf(from).getNextStartedActivity() != null) ShadowLooper.idleMainLooper();
        tap(from, label);
        // The loop above drains earlier started intents, so this one is the intent the tap
        // produced.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(label, next);
        assertEquals(label, expected.getName(), next.getComponent().getClassName());
        // Resolving the intent proves the target is declared in the manifest, not just named
        // correctly.
        assertNotNull(label, from.getPackageManager().resolveActivity(next, 0));
        return next;
    }

    /** Taps the view showing or described by label, or the nearest parent that reacts to taps. */
    private static void tap(Activity activity, String label) {
        View view = find(activity.getWindow().getDecorView(), label);
        assertNotNull(label, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // The climb above stops at the first ancestor with a click listener, so a label inside a
        // clickable row taps the row.
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String label) {
        // A view that is not VISIBLE hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) return null;
        // EditText is excluded, so typed input never counts as a label; content descriptions are
        // matched as well.
        if (view instanceof TextView && !(view instanceof EditText) && label.contentEquals(((TextView) view).getText())
                || label.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        // Searches depth-first in child order and returns the first match.
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            View found = find(group.getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private static boolean shows(Activity activity, String value) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        // Uses substring matching on newline-joined texts, so "@" plus the handle matches inside a
        // longer line.
        return out.toString().contains(value);
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Texts and content descriptions are both collected, each followed by a newline.
        if (view instanceof TextView text && !(view instanceof EditText)) out.append(text.getText()).append('\n');
        if (view.getContentDescription() != null) out.append(view.getContentDescription()).append('\n');
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }

    /** Idles the main looper in 100 ms steps of its clock (layout and pre-draw run) until condition holds; fails after 15 s. */
    private static void until(BooleanSupplier condition) throws Exception {
        // Passes a 15-second limit and a 100 ms step to StandIn.until, with "the condition" as its
        // label.
        StandIn.until("the condition", 15, 100, condition);
    }
}
