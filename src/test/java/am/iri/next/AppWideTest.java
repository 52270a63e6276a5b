/*
 * Robolectric tests that drive the app's screens, scheduled jobs and push handling against the
 * shared MessengerServer. They check both the text the screens show and what the server recorded:
 * its mail log, device data, push arrivals and diagnostics. Each test opens screens through open,
 * which records their controllers so closeScreens can pause, stop and destroy them afterwards.
 * standIn resets static fields of NextApplication and AppPrivacy before every test, so no screen
 * of an earlier test counts. Tests that change server behaviour or StageSession's origin put it
 * back in finally blocks, so later tests see the defaults even when an assertion fails.
 */
package am.iri.next;

import static am.iri.next.StandIn.runJob;
import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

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
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.AuthRoutes;
import standin.MessengerServer;

/**
 * The app-wide jobs: resending a code and re-checking an application, the older e-mail screen,
 * the app lock screen, the admin console, session renewal, push registration, message
 * notifications and their tap, diagnostics and the server's appearance.
 */
@RunWith(RobolectricTestRunner.class)
public class AppWideTest {
    /**
     * Calls StandIn.server() once for the class so the server is up before the first test; standIn
     * then calls it again for each test to get the instance.
     */
    @BeforeClass public static void serverFirst() throws Exception { StandIn.server(); }

    /**
     * The server whose log, accounts, devices and sessions the assertions read; set again before
     * each test.
     */
    private MessengerServer server;
    /**
     * The server's authentication routes: used to read sent codes, approve applications, change
     * the resend delay and approval rule, and read recorded arrivals and diagnostics.
     */
    private AuthRoutes auth;
    /**
     * Robolectric's application, used for shared preferences, system services and the stored
     * session.
     */
    private Application app;

    /**
     * Runs before each test, in this order: fetch the server, take its AuthRoutes part, get the
     * application, then clear the static screen and lock state.
     */
    @Before
    public void standIn() throws Exception {
        server = StandIn.server();
        auth = server.part(AuthRoutes.class);
        app = RuntimeEnvironment.getApplication();
        // A fresh process: no screen of an earlier test counts as resumed or started.
        NextApplication.resumed = 0;
        // The lock state is cleared too, so no test inherits an earlier unlock or a lock screen
        // marked as showing.
        AppPrivacy.started = 0;
        AppPrivacy.unlocked = false;
        AppPrivacy.showing = false;
    }

    // ------------------------------------------------------------------ J1, J4: signing in

    @Test
    public void theCodeIsSentAgainAfterItsCountdownAndAFailedCheckOffersToCheckAgain() throws Exception {
        // A unique address per run keeps mails() from counting codes of earlier runs and keeps
        // accounts on the shared server apart.
        String email = "lev." + UUID.randomUUID() + "@example.org";
        // Two seconds makes the server's retryAfter short enough to count down in the test; the
        // finally block restores 60.
        auth.resendAfter(2);
        // With approval required, a verified code leads to the waiting-for-approval step, not
        // straight to the profile.
        auth.requireApproval(true);
        try {
            ActivityController<RegistrationActivity332> controller = open(RegistrationActivity332.class, null);
            RegistrationActivity332 screen = controller.get();
            StandIn.click(screen, "Почта");
            screen.input.setText(email);
            StandIn.click(screen, "Получить код");
            // Wall-clock time of the first request, kept because idling the looper moves only the
            // app's clock, not the server's real one.
            long sent = System.currentTimeMillis();
            StandIn.until(() -> shows(screen, "Код из письма для " + email));
            // The server's retryAfter counts down on the resend button, a tick a second.
            assertTrue(shows(screen, "Повторить через 2 с"));
            // Idles to 1 ms before retryAt: with retryAt at now + 2000 ms that is 1999 ms, so one
            // one-second tick passes, the label reads 1 s and the button stays disabled.
            ShadowLooper.idleMainLooper(screen.retryAt - SystemClock.elapsedRealtime() - 1, MILLISECONDS);
            assertTrue(shows(screen, "Повторить через 1 с"));
            assertFalse(screen.requestButton.isEnabled());
            // One more second passes retryAt, which enables the resend button.
            ShadowLooper.idleMainLooper(1, SECONDS);
            assertTrue(screen.requestButton.isEnabled());
            // Sleeps until 2.1 s of real time have passed since the first request, so the second
            // request reaches the server after its two-second delay, with 100 ms to spare.
            Thread.sleep(Math.max(0, sent + 2_100 - System.currentTimeMillis()));
            StandIn.click(screen, "Отправить код ещё раз");
            // After the resend finishes, the log holds two codes for this address and the
            // countdown starts again from 2 s.
            StandIn.until(() -> !screen.busy);
            assertEquals(2, mails(email));
            assertTrue(shows(screen, "Повторить через 2 с"));
            // lastCode gives the code from the most recent mail, the one sent by the resend.
            screen.input.setText(auth.lastCode(email));
            StandIn.click(screen, "Подтвердить");
            StandIn.until(() -> shows(screen, "Ожидаем одобрения"));

            // Approved while the server is out of reach: the check on return fails and offers to check again.
            auth.approve(email);
            // The current origin is kept so the finally block can put it back.
            String origin = StageSession.origin402();
            // Points StageSession's static origin at a loopback port, so the check made on return
            // fails with the NETWORK message instead of seeing the approval.
            ReflectionHelpers.setStaticField(StageSession.class, "emulatorOrigin402", "http://127.0.0.1:9");
            try {
                // Pausing and resuming the screen is what triggers the check of the pending
                // application.
                controller.pause().resume();
                StandIn.until(() -> !screen.busy && shows(screen, "Проверить снова"));
                assertTrue(shows(screen, NativeAuthProtocol.NETWORK));
            } finally {
                // Restored in finally, so the retry below and every later test reach the real
                // server even if an assertion above fails.
                ReflectionHelpers.setStaticField(StageSession.class, "emulatorOrigin402", origin);
            }
            // With the origin back, the check succeeds and, the application now being approved,
            // moves on to the name step.
            StandIn.click(screen, "Проверить снова");
            StandIn.until(() -> shows(screen, "Как вас представить?"));
            // The session the app stored belongs to the account of this address.
            assertEquals(email, server.session(StageSession.load(app)).account.email);
        } finally {
            // Puts the server back to its defaults whatever happened above.
            auth.resendAfter(60);
            auth.requireApproval(false);
        }
    }

    /**
     * Counts the server log lines that record an e-mail code sent to exactly this address; after a
     * first send and one resend it returns 2.
     */
    private int mails(String email) {
        int count = 0;
        // Holds server.log's lock for the whole scan, so writers that take the same lock cannot
        // change the list mid-loop.
        synchronized (server.log) { for (String line : server.log) if (line.startsWith("e-mail to " + email + ": code ")) count++; }
        return count;
    }

    /**
     * Without a name the first request only asks for one and leaves the sign-in button disabled;
     * with a name the code is sent, it is refused for a changed address, and accepted for the
     * right one.
     */
    @Test
    public void theEmailScreenAsksForANameThenSignsInWithTheCode() throws Exception {
        String email = "mira." + UUID.randomUUID() + "@example.org";
        EmailLoginActivity screen = open(EmailLoginActivity.class, null).get();
        screen.email.setText(email);
        StandIn.click(screen, "Получить код");
        StandIn.until(() -> !screen.busy && shows(screen, "Укажите имя для нового аккаунта"));
        // No code has been sent yet, so signing in cannot be started.
        assertFalse(screen.verify.isEnabled());

        screen.name.setText("Мира");
        StandIn.click(screen, "Получить код");
        StandIn.until(() -> !screen.busy && shows(screen, "Код отправлен на почту"));
        // The code goes only with the address it was asked for.
        screen.email.setText("other." + email);
        screen.code.setText(auth.lastCode(email));
        StandIn.click(screen, "Войти");
        // The assertion follows the click with no wait, so the refusal is shown before any request
        // completes.
        assertTrue(shows(screen, "Запросите код для этого email и введите шесть цифр"));

        // Restoring the address the code was sent to makes the same code valid.
        screen.email.setText(email);
        StandIn.click(screen, "Войти");
        // A successful sign-in finishes this screen and starts MainActivity asking it to show the
        // chats.
        StandIn.until(screen::isFinishing);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("showChats", false));
        // The name entered before the code was requested ends up on the server account.
        MessengerServer.Account account = server.session(StageSession.load(app)).account;
        assertEquals(email, account.email);
        assertEquals("Мира", account.name);
    }

    /**
     * With approval required, a correct code yields only a submitted application; each tap on the
     * check button asks the server again, and approval ends in a request for a new code.
     */
    @Test
    public void theEmailScreenChecksAnApplicationUntilItIsApproved() throws Exception {
        String email = "oleg." + UUID.randomUUID() + "@example.org";
        auth.requireApproval(true);
        try {
            EmailLoginActivity screen = open(EmailLoginActivity.class, null).get();
            screen.email.setText(email);
            screen.name.setText("Олег");
            StandIn.click(screen, "Получить код");
            StandIn.until(() -> !screen.busy && shows(screen, "Код отправлен на почту"));
            screen.code.setText(auth.lastCode(email));
            StandIn.click(screen, "Войти");
            StandIn.until(() -> !screen.busy && shows(screen, "Заявка отправлена. Доступ появится после одобрения администратора."));
            // While the application waits, no session is stored on the phone.
            assertFalse(StageSession.present(app));

            StandIn.click(screen, "Проверить заявку");
            StandIn.until(() -> shows(screen, "Заявка ожидает решения администратора."));
            auth.approve(email);
            StandIn.click(screen, "Проверить заявку");
            StandIn.until(() -> shows(screen, "Заявка одобрена. Получите новый код для входа."));
            // There is no session to look the account up by, so it is found by address; the name
            // given with the request was kept.
            assertEquals("Олег", accountOf(email).name);
        } finally {
            auth.requireApproval(false);
        }
    }

    // ------------------------------------------------------------------ J5: the lock screen

    @Test
    public void theLockScreenWantsADeviceLockSurvivesACancelAndBackAndThenUnlocks() throws Exception {
        // Turns the app lock on before any screen opens; commit writes it at once, so the screen
        // below already sees it.
        app.getSharedPreferences("app-privacy", 0).edit().putBoolean("enabled", true).commit();
        // A bare Activity is used, so the lock shown comes from app-wide handling rather than from
        // any screen's own code.
        ActivityController<Activity> screen = open(Activity.class, null);
        assertTrue(shows(screen.get(), "ИРИ заблокирована"));
        // FLAG_SECURE keeps the locked window out of screenshots and the recent-apps preview.
        assertTrue((screen.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // The locked screen starts AppLockActivity, which is then opened with the same intent.
        Intent ask = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), ask.getComponent().getClassName());
        AppLockActivity lock = open(AppLockActivity.class, ask).get();

        // Robolectric reports no secure device lock until one is set, so the unlock tap only asks
        // the user to set one and no biometric prompt appears.
        StandIn.click(lock, "Разблокировать");
        assertTrue(shows(lock, "Сначала настройте код блокировки телефона в системных настройках."));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());

        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        StandIn.click(lock, "Разблокировать");
        // A cancelled prompt leaves the app locked and offers to try again.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Отмена");
        ShadowLooper.idleMainLooper();
        assertTrue(shows(lock, "Повторите разблокировку"));
        assertFalse(AppPrivacy.unlocked);
        // Back only sends the app away; the lock stays.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());

        StandIn.click(lock, "Разблокировать");
        // A successful prompt marks the app unlocked, finishes the lock screen and removes the
        // lock from the screen beneath.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        StandIn.until(lock::isFinishing);
        assertTrue(AppPrivacy.unlocked);
        assertFalse(shows(screen.get(), "ИРИ заблокирована"));
    }

    // ------------------------------------------------------------------ J7: the admin console

    @Test
    public void theAdminConsoleLoadsOnlyAfterTheDeviceLockAndHidesWhenLeft() throws Exception {
        // A secure device lock lets the console ask for it as soon as it opens.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ActivityController<AdminActivity> controller = open(AdminActivity.class, null);
        AdminActivity admin = controller.get();
        assertTrue((admin.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // The prompt is up, but the web view has loaded nothing and is hidden until it succeeds.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertNull(shadowOf(admin.web).getLastLoadedUrl());
        assertEquals(View.GONE, admin.web.getVisibility());

        // Success loads the console address and shows the web view.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertEquals("https://lumo.example/api/admin/ui", shadowOf(admin.web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, admin.web.getVisibility());

        // Leaving the screen hides the console until the device lock is given again.
        controller.pause().stop();
        assertEquals(View.GONE, admin.web.getVisibility());
        // After returning, the console stays hidden until the unlock button is tapped and the
        // prompt succeeds again.
        controller.restart().start().resume();
        StandIn.click(admin, "Разблокировать управление ЛУМО");
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, admin.web.getVisibility());

        // Pages outside the console's address are not followed.
        assertTrue(admin.allowed(Uri.parse("https://lumo.example/api/admin/users?page=2")));
        // Each refused address is passed as the assertion message so a failure names it: plain
        // http, a host that only starts with the right name, an explicit port, user info, and a
        // path outside the console.
        for (String refused : new String[] {"http://lumo.example/api/admin/ui", "https://lumo.example.evil/api/admin/ui",
                "https://lumo.example:443/api/admin/ui", "https://a@lumo.example/api/admin/ui", "https://lumo.example/api/help"})
            assertFalse(refused, admin.allowed(Uri.parse(refused)));
    }

    // ------------------------------------------------------------------ J14, J16: the application

    @Test
    public void theSessionIsRenewedOnTheFirstResumeAndEverySixHoursOnlyWhileAScreenIsShown() throws Exception {
        // Expiry is set one minute ahead, so a renewal shows as a jump to more than 29 days ahead.
        MessengerServer.Device device = signedIn();
        device.expires = System.currentTimeMillis() + 60_000;
        ActivityController<Activity> screen = open(Activity.class, null);
        // The first resume renews the session.
        until(() -> device.expires > System.currentTimeMillis() + 29L * 24 * 3600 * 1000);
        // The app's clock at the first renewal, used to measure the interval to the next.
        long first = SystemClock.elapsedRealtime();

        device.expires = System.currentTimeMillis() + 60_000;
        long end = System.currentTimeMillis() + 10_000;
        // Idles the app's clock 20 minutes a step, with a short real sleep so the renewal request
        // can reach the server, and gives up after 10 s of real time.
        while (device.expires < System.currentTimeMillis() + 29L * 24 * 3600 * 1000) {
            ShadowLooper.idleMainLooper(20, MINUTES);
            Thread.sleep(5);
            if (System.currentTimeMillis() > end) fail("not renewed again");
        }
        // The second renewal came at least six hours of app time after the first; in 20-minute
        // steps that is 18 steps or more.
        assertTrue(SystemClock.elapsedRealtime() - first >= 6L * 3600 * 1000);

        // With no screen resumed nothing is renewed.
        screen.pause().stop();
        // Stopping the only screen brings the resumed count back to zero.
        assertEquals(0, NextApplication.resumed);
        device.expires = System.currentTimeMillis() + 60_000;
        // Thirteen hours cover more than two six-hour periods; the sleep gives any request time to
        // run, and the second idle runs whatever it posted back.
        ShadowLooper.idleMainLooper(13, HOURS);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        // Expiry is still within the minute set above, with one second of margin, so nothing was
        // renewed.
        assertTrue(device.expires < System.currentTimeMillis() + 61_000);
        // Destroyed here; closeScreens then skips it because it is already destroyed.
        screen.destroy();
    }

    // ------------------------------------------------------------------ J17: push registration

    @Test
    public void theScheduledJobRegistersThePushTokenWithdrawsItWhenNotificationsAreOffAndRetriesWhenSignedOut() throws Exception {
        // Besides the session token, saveAccount stores the account id with it.
        MessengerServer.Device device = signedIn();
        StageSession.saveAccount(app, device.account.id, device.token);
        open(MainActivity.class, null);
        // Waits until opening MainActivity has cached a push token in the push preferences.
        StandIn.until(() -> !app.getSharedPreferences("push", 0).getString("token", "").isEmpty());
        // The registration job is pending under PushNotifications.JOB, runs PushRegistrationJob
        // and is persisted across reboots.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(PushNotifications.JOB);
        assertNotNull(job);
        assertEquals(new ComponentName(app, PushRegistrationJob.class), job.getService());
        assertTrue(job.isPersisted());

        // After this run the server holds the Firebase token in the device's push data; the
        // registered flag is read with a default of false, so true proves it was stored.
        assertFalse(runJob(job));
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, device.data.getJSONObject("push").getString("token"));
        assertTrue(app.getSharedPreferences("push", 0).getBoolean("registered", false));

        // With notifications off, the job withdraws the token: the push entry leaves the device
        // data and registered reads false even with a default of true.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(runJob(job));
        assertFalse(device.data.has("push"));
        assertFalse(app.getSharedPreferences("push", 0).getBoolean("registered", true));

        // After the server revokes the device, the job's result turns true, unlike the two runs
        // above.
        server.revoke(device);
        assertTrue(runJob(job));
    }

    // ------------------------------------------------------------------ J16, J18: notifications

    @Test
    public void textsSentWhileTheAppIsAwayArriveByPushAndTheNotificationOpensTheChatAtTheLast() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // NextApplication made the channel when the app started.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel(PushNotifications.CHANNEL).getImportance());
        // Two accounts, each with one signed-in device.
        MessengerServer.Device anna = person("Анна"), boris = person("Борис");
        as(anna).close();
        try (SignalTransport transport = as(boris)) { transport.contact(anna.id, true); }

        // Boris starts the app: it opens its live socket, caches his contacts and registers for pushes
        // (the host runs the scheduled job). Then he leaves it.
        ActivityController<MainActivity> main = open(MainActivity.class, StandIn.launcher());
        // Waits until Boris's socket is live, a push token is cached and his cached contacts
        // include Anna's id.
        until(() -> server.live(boris) && !app.getSharedPreferences("push", 0).getString("token", "").isEmpty()
                && app.getSharedPreferences("push", 0).getString("contacts", "").contains(anna.id));
        // Runs the registration job once, so the server can push to Boris's device.
        assertFalse(runJob(app.getSystemService(JobScheduler.class).getPendingJob(PushNotifications.JOB)));
        // Leaving the app closes the live socket, so the next texts can only arrive by push.
        main.pause().stop();
        until(() -> !server.live(boris));

        // Anna writes from her own phone: this one keeps the contacts Boris's app cached, which
        // switching the stored session clears.
        String contacts = app.getSharedPreferences("push", 0).getString("contacts", "");
        String first = UUID.randomUUID().toString(), last = UUID.randomUUID().toString();
        try (SignalTransport transport = as(anna)) {
            transport.queueDecorated(boris.id, first, "Ты где?", new JSONObject());
            transport.send(boris.id, first, "Ты где?");
            transport.queueDecorated(boris.id, last, "Я у входа", new JSONObject());
            transport.send(boris.id, last, "Я у входа");
        }
        StandIn.signIn(app, boris);
        // Puts back Boris's cached contacts, which switching sessions cleared, before any push is
        // handled.
        app.getSharedPreferences("push", 0).edit().putString("contacts", contacts).apply();

        // The server records one arrival per delivered push; both texts arrive.
        until(() -> arrivals(boris) == 2);
        // Both texts share one notification titled with Anna's name and numbered 2.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Анна", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(2, shown.number);
        // A proof the server did not send is refused.
        PushNotifications.confirmArrival(Map.of("iri_receipt_device", boris.id, "iri_receipt_proof", "x".repeat(43)));
        assertEquals(2, arrivals(boris));

        // The tap opens the app, which opens the chat with Anna at her last message.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        MainActivity opened = open(MainActivity.class, tap).get();
        // Waits until MainActivity starts NetworkChatActivity.
        until(() -> shadowOf(opened).peekNextStartedActivity() != null
                && NetworkChatActivity.class.getName().equals(shadowOf(opened).peekNextStartedActivity().getComponent().getClassName()));
        Intent conversation = shadowOf(opened).getNextStartedActivity();
        assertEquals(anna.id, conversation.getStringExtra("peerId"));
        // The chat is asked to open at the id of the last text sent.
        assertEquals(last, conversation.getStringExtra("sourceMessage"));
        NetworkChatActivity chat = open(NetworkChatActivity.class, conversation).get();
        until(() -> chat.sourceLocated);
        View source = null;
        // The message view is found by a key ending in ':' and the message id; its foreground
        // marks it.
        for (Map.Entry<String, View> entry : chat.actions.views.entrySet()) if (entry.getKey().endsWith(":" + last)) source = entry.getValue();
        assertNotNull(source);
        assertNotNull(source.getForeground());
        assertNotEquals("Исходное сообщение недоступно", String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertTrue(shows(chat, "Ты где?") && shows(chat, "Я у входа"));

        // Nothing is shown while a screen of the app is open.
        notifications.cancelAll();
        // With the chat open, a received push shows no notification.
        PushNotifications.received(app, new JSONObject().put("sender", anna.id).put("id", UUID.randomUUID().toString()));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    /** Push arrivals the server recorded for the device. */
    private int arrivals(MessengerServer.Device device) {
        // Counts the arrivals whose "device" field is this device's id, holding the server's lock
        // while streaming them.
        synchronized (server) { return (int) auth.arrivals.stream().filter(arrival -> device.id.equals(arrival.optString("device"))).count(); }
    }

    // ------------------------------------------------------------------ J22: diagnostics

    @Test
    public void diagnosticsOfTheMessageFetchesReachTheServer() throws Exception {
        // A signed-in device whose account id and token are stored, so the transport can fetch
        // messages.
        MessengerServer.Device device = signedIn();
        StageSession.saveAccount(app, device.account.id, device.token);
        // One fetch of messages records a diagnostics event on the phone.
        try (SignalTransport transport = new SignalTransport(app, true)) { transport.receive(); }
        // Uploads wait 15 s after the last one, which in this JVM may be one of an earlier test's app still at
        // work (another process on a phone): that wait is cleared, and the next call sends the events.
        long end = System.currentTimeMillis() + 10_000;
        // Each pass clears Technical.lastAttempt and makes an API call, which sends the waiting
        // events; the loop gives up after 10 s.
        while (!uploaded(device.account)) {
            if (System.currentTimeMillis() > end) fail("no diagnostics uploaded");
            ReflectionHelpers.setStaticField(Technical.class, "lastAttempt", 0L);
            StageSession.api(app, "/api/auth/me", null);
            Thread.sleep(100);
        }
        JSONObject event;
        // The first event the server stored for the account.
        synchronized (server) { event = auth.diagnostics.get(device.account.id).values().iterator().next(); }
        assertEquals("messages", event.getString("area"));
        assertEquals("fetch", event.getString("phase"));
        // The fetch is recorded with code 0.
        assertEquals(0, event.getInt("code"));
        assertFalse(event.getString("build").isEmpty());
        // Sent events leave the phone.
        StandIn.until(() -> app.getSharedPreferences("diagnostics258", 0).getString(device.account.id, "[]").equals("[]"));
    }

    /**
     * True once the server has stored any diagnostics for the account; reads under the server's
     * lock.
     */
    private boolean uploaded(MessengerServer.Account account) {
        synchronized (server) { return auth.diagnostics.containsKey(account.id); }
    }

    // ------------------------------------------------------------------ J23: appearance

    @Test
    public void theServersThemeColoursWallpaperAndLauncherIconAreApplied() throws Exception {
        // The theme carries two colours, the legacy launcher icon and an 8 by 8 PNG wallpaper
        // encoded in Base64.
        MessengerServer.Device device = signedIn();
        BufferedImage plain = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(plain, "png", png);
        JSONObject theme = new JSONObject().put("accent", "#aa3355").put("outgoing", "#ffe0b2").put("appIcon", "legacy")
                .put("wallpaper", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        // The server's console command sets the theme for the account and confirms it by address.
        assertEquals("theme of " + device.account.email + " set", server.command("theme " + device.account.email + " " + theme));

        PackageManager packages = app.getPackageManager();
        // The two launcher aliases: the theme should leave legacy enabled and emerald disabled.
        ComponentName emerald = new ComponentName(app, app.getPackageName() + ".LauncherEmerald"), legacy = new ComponentName(app, app.getPackageName() + ".LauncherLegacy");
        // Starting from the launcher makes the app fetch and apply the theme.
        open(StandIn.launcherActivity(), StandIn.launcher());
        StandIn.until(() -> packages.getComponentEnabledSetting(legacy) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(emerald));
        // The launcher intent now resolves first to the legacy alias.
        assertEquals(legacy.getClassName(), packages.queryIntentActivities(StandIn.launcher(), 0).get(0).activityInfo.name);

        // The next start shows the colours, and a chat the wallpaper.
        MainActivity main = open(MainActivity.class, StandIn.launcher()).get();
        // 0xffaa3355 is the accent #aa3355 at full opacity; some visible text must use it.
        assertTrue(anyText(main.getWindow().getDecorView(), 0xffaa3355));
        NotesActivity notes = open(NotesActivity.class, null).get();
        // The background is given bounds before drawing, as a drawable draws nothing useful
        // without them.
        Canvas drawn = new Canvas(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888));
        notes.scroll.getBackground().setBounds(0, 0, 60, 60);
        notes.scroll.getBackground().draw(drawn);
        // Robolectric's canvas names what was drawn: the image decoded from the server's bytes, not the built-in one.
        assertTrue(shadowOf(drawn).getDescription(), shadowOf(drawn).getDescription().contains("Bitmap for " + png.size() + " bytes"));
    }

    /**
     * Depth-first search for a visible TextView drawn in the colour; a hidden view skips its whole
     * subtree, and the first match ends the search.
     */
    private static boolean anyText(View view, int color) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getCurrentTextColor() == color) return true;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (anyText(((ViewGroup) view).getChildAt(i), color)) return true;
        return false;
    }

    // ------------------------------------------------------------------ people and screens

    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** A screen started with this intent (null: none), resumed; it is closed after the test, so its work ends there. */
    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup takes the screen through create, start and resume, so it is live and shown when
        // returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller;
    }

    /**
     * Runs after each test: every recorded screen not yet destroyed is paused and stopped, unless
     * already finishing, then destroyed, so no work of it spills into the next test.
     */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) if (!screen.get().isDestroyed()) {
            if (!screen.get().isFinishing()) screen.pause().stop();
            screen.destroy();
        }
    }

    /** A session stored the way the sign-in screens store it: e-mail code through StageSession.post. */
    private MessengerServer.Device signedIn() throws Exception {
        // Requests and verifies a code with onboarding set, stores the token, gives the profile a
        // name, then returns the server's device for that token.
        String email = "nika." + UUID.randomUUID() + "@example.org";
        StageSession.post("/api/auth/request-code", new JSONObject().put("email", email).put("onboarding", true).put("client", "android"));
        JSONObject reply = StageSession.post("/api/auth/verify-code", new JSONObject().put("email", email).put("onboarding", true)
                .put("client", "android").put("code", auth.lastCode(email)));
        StageSession.save(app, reply.getString("token"));
        StageSession.api(app, "/api/profile", new JSONObject().put("name", "Ника"));
        return server.session(reply.getString("token"));
    }

    /** A named account with one signed-in device. */
    private MessengerServer.Device person(String name) {
        // StandIn.account creates a named account, then the server signs in one device for it.
        return server.signIn(StandIn.account(server, name));
    }

    /** Switches the stored session to the device (NOTES §4) and opens its transport. */
    private SignalTransport as(MessengerServer.Device device) throws Exception {
        // The session is switched before the transport opens, so the transport works as this
        // device.
        StandIn.signIn(app, device);
        return new SignalTransport(app, true);
    }

    /**
     * Linear scan of the server's accounts; a missing one fails the test with an AssertionError.
     */
    private MessengerServer.Account accountOf(String email) {
        for (MessengerServer.Account account : server.accounts.values()) if (account.email.equals(email)) return account;
        throw new AssertionError("no account " + email);
    }

    /**
     * True when the texts StandIn collects from the screen contain the value.
     */
    private static boolean shows(Activity screen, String value) {
        return StandIn.texts(screen).contains(value);
    }

    /** Idles the main looper in 100 ms steps of its clock (layout and pre-draw run) until condition holds; fails after 15 s. */
    private static void until(BooleanSupplier condition) throws Exception {
        // Passes its own label, a 15 s limit and a 100 ms step to StandIn.until.
        StandIn.until("the condition", 15, 100, condition);
    }
}
