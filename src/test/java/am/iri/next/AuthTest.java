/*
 * Drives the sign-in screens, StageSession and the auth routes under Robolectric against the
 * MessengerServer from StandIn.server(), and checks both what the app stores and what the server
 * records. The screens are operated only through the view tree. click finds a button by its label,
 * field finds the n-th EditText, shows searches the visible text, and until waits for the
 * asynchronous replies. A session comes either from the real screens through confirmEmailCode, or
 * from signedIn, which posts the code requests directly and saves the returned token. The approval
 * test turns the requirement back off in a finally block, so the other tests sign in without it.
 */
package am.iri.next;

import static am.iri.next.StandIn.find;
import static am.iri.next.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.AuthRoutes;
import standin.MessengerServer;

/** Sign-in, the stored session, approval of new accounts, support and the live wake channel. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /** The server and its origin setting exist before NextApplication loads StageSession. */
    @BeforeClass
    public static void origin() throws Exception { StandIn.server(); }

    /**
     * Fetched again before every test. auth is the server's AuthRoutes part, which the tests use
     * to read the last code sent to an address or number, to approve or reject applications and to
     * post support answers.
     */
    private MessengerServer server;
    private AuthRoutes auth;
    private Application app;

    @Before
    public void standIn() throws Exception {
        server = StandIn.server();
        auth = server.part(AuthRoutes.class);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void emailCodeSignsInStoresTheSessionAndTheProfileClearsTheRequirement() throws Exception {
        // The UUID makes the address new on every run, so the verified code creates a fresh
        // account, which the assertions below expect to still need a profile.
        String email = "anna." + UUID.randomUUID() + "@example.org";
        Activity screen = Robolectric.buildActivity(RegistrationActivity332.class).setup().get();
        confirmEmailCode(screen, email);
        // Waits for the profile step and for the second field to be filled from the server.
        // Reading field 1 earlier would see an empty text and fail the nick comparison.
        until(() -> shows(screen, "Как вас представить?") && field(screen, 1) != null && !field(screen, 1).getText().toString().isEmpty());

        String token = StageSession.load(app);
        // The token the screen saved must resolve on the server to a device whose account has the
        // confirmed address.
        MessengerServer.Device device = server.session(token);
        assertTrue(StageSession.present(app));
        assertEquals(email, device.account.email);
        assertTrue(RegistrationActivity332.needsProfile(app));
        // The nick field shows the server's automatic nick.
        assertEquals(device.account.username, field(screen, 1).getText().toString());
        // The account becomes known the way the transport learns it: /api/auth/me, then saveAccount.
        assertNull(StageSession.savedAccount(app));
        // userId comes from /api/auth/me for the stored token. Before this call savedAccount is
        // null, and after it savedAccount returns the account id.
        StageSession.saveAccount(app, StageSession.api(app, "/api/auth/me", null).getString("userId"), token);
        assertEquals(device.account.id, StageSession.savedAccount(app));

        // Field 0 is the name. Saving it must clear profileRequired on the server and needsProfile
        // locally, then finish the screen with MainActivity as the next start.
        field(screen, 0).setText("Анна");
        click(screen, "Сохранить и продолжить");
        until(() -> !RegistrationActivity332.needsProfile(app));
        assertEquals("Анна", device.account.name);
        assertFalse(device.account.profileRequired);
        until(screen::isFinishing);
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void phoneCodeSignsInAfterARepeatedRequestAndAWrongCodeAreRefusedInRussian() throws Exception {
        // The seven digits after +7912 come from 1000000 plus up to 8999998, so they stay within
        // 1000000..9999998. For example, Math.random() = 0.5 gives 1000000 + 4499999 = 5499999,
        // which makes the number +79125499999.
        String phone = "+7912" + (1000000 + (int) (Math.random() * 8999999));
        // An existing account with this number and no pending profile, so the phone sign-in below
        // logs into it instead of creating an account.
        MessengerServer.Account known = new MessengerServer.Account();
        known.phone = phone;
        known.name = "Борис";
        known.profileRequired = false;
        server.accounts.put(known.id, known);

        ActivityController<RegistrationActivity332> controller = Robolectric.buildActivity(RegistrationActivity332.class).setup();
        Activity screen = controller.get();
        // Types the number formatted as "+7 (912) 5499999": substring(0, 2) is the country code
        // and substring(2, 5) is the next three digits. The prompt awaited next shows the
        // unformatted number, so the screen must accept the formatted input.
        type(screen, phone.substring(0, 2) + " (" + phone.substring(2, 5) + ") " + phone.substring(5));
        click(screen, "Получить код");
        until(() -> shows(screen, "Код из СМС для " + phone));
        // Read right after the first request. The repeated request below is refused, and the test
        // later confirms with this code.
        String code = auth.lastCode(phone);
        // A second request for the number within the minute is refused, and requests lock for ten minutes.
        Activity again = Robolectric.buildActivity(RegistrationActivity332.class).setup().get();
        type(again, phone);
        click(again, "Получить код");
        until(() -> shows(again, "Лимит отправок СМС. Попробуйте позже.") && shows(again, "Повторить через 600 с"));

        // A wrong code that can never match the real one: "111111" when the real code is "000000",
        // otherwise "000000".
        type(screen, code.equals("000000") ? "111111" : "000000");
        click(screen, "Подтвердить");
        until(() -> shows(screen, "Код неверный или истёк. Проверьте код или запросите новый."));
        // A refused code must leave no stored session.
        assertFalse(StageSession.present(app));

        type(screen, code);
        click(screen, "Подтвердить");
        until(() -> StageSession.present(app) && screen.isFinishing());
        // A known account without a profile debt goes straight to the chats.
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("showChats", false));
        assertEquals(known, server.session(StageSession.load(app)).account);
        assertFalse(RegistrationActivity332.needsProfile(app));
    }

    @Test
    public void anApplicationIsClaimedOnceApprovedAndARejectedOneIsReported() throws Exception {
        // Approval stays required for the whole try block, and the finally turns it off even if an
        // assertion fails.
        auth.requireApproval(true);
        try {
            String email = "vera." + UUID.randomUUID() + "@example.org", other = "gleb." + UUID.randomUUID() + "@example.org";
            ActivityController<RegistrationActivity332> controller = apply(email);
            Activity screen = controller.get();
            // While the application waits, no session is stored and PhonePending holds a non-empty
            // value. The value is emptied once the approved application is claimed.
            assertFalse(StageSession.present(app));
            assertFalse(PhonePending.load(app).isEmpty());
            // Claiming while the application waits changes nothing.
            controller.pause().resume();
            // busy turns false once the claim made on resume has been answered. Only then is the
            // pending text a settled result.
            until(() -> !controller.get().busy);
            assertTrue(shows(screen, "Ожидаем одобрения"));
            assertFalse(StageSession.present(app));

            auth.approve(email);
            // After approval, the next resume claims the application. It stores a session for the
            // address, shows the profile step and empties PhonePending.
            controller.pause().resume();
            until(() -> shows(screen, "Как вас представить?"));
            assertEquals(email, server.session(StageSession.load(app)).account.email);
            assertEquals("", PhonePending.load(app));

            // A second application goes through the same steps. Here it is rejected on the server,
            // and the next resume must show the rejection.
            ActivityController<RegistrationActivity332> second = apply(other);
            auth.reject(other);
            second.pause().resume();
            until(() -> shows(second.get(), "Заявка отклонена"));
        } finally {
            auth.requireApproval(false);
        }
    }

    /** A new e-mail sign-in while approval is on: the screen ends on the pending step. */
    private ActivityController<RegistrationActivity332> apply(String email) throws Exception {
        // Clears the "next-signal-session" preferences first, so the second application starts
        // without the session that the first claim stored.
        app.getSharedPreferences("next-signal-session", 0).edit().clear().commit();
        ActivityController<RegistrationActivity332> controller = Robolectric.buildActivity(RegistrationActivity332.class).setup();
        Activity screen = controller.get();
        confirmEmailCode(screen, email);
        until(() -> shows(screen, "Ожидаем одобрения"));
        return controller;
    }

    @Test
    public void aSignedInAccountConfirmsItsPhoneAndANumberInUseIsRefused() throws Exception {
        MessengerServer.Device device = signedIn();
        // Each number is "+374" plus eight digits, from 10000000 plus up to 89999998. The two
        // numbers are drawn independently.
        String phone = "+374" + (10000000 + (int) (Math.random() * 89999999)), taken = "+374" + (10000000 + (int) (Math.random() * 89999999));
        // Another account already holds the taken number, so the link request for it must be
        // refused.
        MessengerServer.Account other = new MessengerServer.Account();
        other.phone = taken;
        server.accounts.put(other.id, other);
        // linkPhone opens LoginActivity to add a number to the signed-in account, so success must
        // keep the current session rather than replace it.
        Intent linking = new Intent(app, LoginActivity.class).putExtra("linkPhone", true);

        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, linking).setup().get();
        type(screen, taken);
        click(screen, "Получить код");
        // Waits until the request has finished and the refusal text is on screen.
        until(() -> !screen.busy && shows(screen, "Номер уже привязан к другому аккаунту."));

        type(screen, phone);
        click(screen, "Получить код");
        until(() -> !screen.busy && shows(screen, "Код отправлен на " + phone));
        // The code is read from the server for the new number and typed into the same field.
        type(screen, auth.lastCode(phone));
        click(screen, "Подтвердить");
        until(() -> shows(screen, "Номер подтверждён"));
        assertEquals(phone, device.account.phone);
        // The session stays the one that asked.
        assertEquals(device.token, StageSession.load(app));
    }

    @Test
    public void theSessionIsRenewedAndAuthMeAnswersForTheStoredToken() throws Exception {
        MessengerServer.Device device = signedIn();
        // Expiry is set one minute ahead. Renew must push it beyond 29 days, which is 29 × 24 ×
        // 3600 × 1000 = 2,505,600,000 ms from now.
        device.expires = System.currentTimeMillis() + 60_000;
        StageSession.api(app, "/api/auth/renew", new JSONObject());
        assertTrue(device.expires > System.currentTimeMillis() + 29L * 24 * 3600 * 1000);

        // /api/auth/me answers with the account id, the device id and the user object for the
        // stored token.
        JSONObject me = StageSession.api(app, "/api/auth/me", null);
        assertEquals(device.account.id, me.getString("userId"));
        assertEquals(device.id, me.getString("deviceId"));
        assertEquals(device.account.email, me.getJSONObject("user").getString("email"));

        // After the device is revoked, the same stored token must raise AuthFailure with status
        // 401 and code sign_in. fail() catches the case where the call returns normally.
        server.revoke(device);
        try {
            StageSession.api(app, "/api/auth/me", null);
            fail();
        } catch (StageSession.AuthFailure failure) {
            assertEquals(401, failure.status);
            assertEquals("sign_in", failure.code);
        }
    }

    @Test
    public void supportListsThreadsCreatesOneAndPostsAReply() throws Exception {
        signedIn();
        SupportActivity screen = Robolectric.buildActivity(SupportActivity.class).setup().get();
        // A signed-in account without threads sees the empty-list hint.
        until(() -> shows(screen, "Здесь появятся ваши обращения и ответы поддержки."));

        click(screen, "Новое обращение");
        // On the new-thread form, field 0 is the subject and field 1 the message.
        field(screen, 0).setText("Не приходит код");
        field(screen, 1).setText("Код по СМС не приходит уже час.");
        click(screen, "Отправить");
        until(() -> !screen.busy && shows(screen, "Код по СМС не приходит уже час."));
        assertTrue(shows(screen, "Не приходит код"));

        // screen.thread holds the id of the thread just created. The server answer is posted to
        // that id, and "Обновить" reloads the thread so the answer appears.
        String thread = screen.thread;
        auth.answer(thread, "Проверьте номер в настройках.");
        click(screen, "Обновить");
        until(() -> !screen.busy && shows(screen, "Проверьте номер в настройках."));
        // The answer is labelled as coming from support, and the thread is marked as answered.
        assertTrue(text(screen).contains("Поддержка · "));
        assertTrue(shows(screen, "Есть ответ"));

        field(screen, 0).setText("Номер верный.");
        click(screen, "Отправить");
        until(() -> !screen.busy && shows(screen, "Номер верный."));

        click(screen, "‹  Обращение");
        // collect ends every TextView with '\n'. So this text means the subject and the status
        // "Ожидает ответа" are consecutive visible views: after the user's reply, the thread again
        // waits for support.
        until(() -> shows(screen, "Не приходит код\nОжидает ответа"));
    }

    @Test
    public void liveWakeConnectsWithTheStoredTokenAndWakesOnAvailable() throws Exception {
        MessengerServer.Device device = signedIn();
        AtomicInteger wakes = new AtomicInteger();
        // LiveWake is closed by try-with-resources when the block ends, including when a wait
        // fails. The callback counts wakes.
        try (LiveWake live = new LiveWake(app, wakes::incrementAndGet)) {
            // The server answers the token frame with "ready".
            until(() -> wakes.get() == 1);
            // A wake sent by the server for this device must reach the callback a second time.
            server.wake(device);
            until(() -> wakes.get() == 2);
        }
    }

    @Test
    public void pushRegistrationHandsTheMessagingTokenToTheServer() throws Exception {
        MessengerServer.Device device = signedIn();
        PushNotifications.activate(Robolectric.buildActivity(Activity.class).setup().get());
        // activate stores the messaging token in the "push" preferences, and the wait ends when it
        // is non-empty.
        until(() -> !app.getSharedPreferences("push", 0).getString("token", "").isEmpty());
        // What PushRegistrationJob runs once the scheduled job starts.
        assertTrue(PushNotifications.register(app));
        // The server keeps the same token under the device's push data, and the local registered
        // flag turns true.
        assertEquals(app.getSharedPreferences("push", 0).getString("token", ""), device.data.getJSONObject("push").getString("token"));
        assertTrue(app.getSharedPreferences("push", 0).getBoolean("registered", false));
    }

    /** A session stored the way the sign-in screens store it: e-mail code through StageSession.post. */
    private MessengerServer.Device signedIn() throws Exception {
        // Requests a code for a fresh address, then verifies it with the code the server recorded.
        // The token from the reply is both saved locally and used to look up the server's device,
        // so the caller holds both sides of one session.
        String email = "dina." + UUID.randomUUID() + "@example.org";
        StageSession.post("/api/auth/request-code", new JSONObject().put("email", email).put("onboarding", true).put("client", "android"));
        JSONObject reply = StageSession.post("/api/auth/verify-code", new JSONObject().put("email", email).put("onboarding", true)
                .put("client", "android").put("code", auth.lastCode(email)));
        StageSession.save(app, reply.getString("token"));
        return server.session(reply.getString("token"));
    }

    // ----- the screen -----

    private static String text(Activity screen) {
        // The text of every visible TextView, one per line, in tree order.
        StringBuilder out = new StringBuilder();
        collect(screen.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // An invisible view is skipped together with all its children, so hidden steps of a screen
        // never match.
        if (view.getVisibility() != View.VISIBLE) return;
        // Button and EditText extend TextView, so labels and typed text are collected too.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The e-mail way on the sign-in screen: the address, then the code the server sent to it. */
    private void confirmEmailCode(Activity screen, String email) throws Exception {
        click(screen, "Почта");
        type(screen, email);
        click(screen, "Получить код");
        until(() -> shows(screen, "Код из письма для " + email));
        type(screen, auth.lastCode(email));
        click(screen, "Подтвердить");
    }

    private static boolean shows(Activity screen, String value) {
        // A plain substring match. A value can span several views only when they are consecutive
        // and the value contains the '\n' that collect puts between them.
        return text(screen).contains(value);
    }

    private static void click(Activity screen, String label) {
        // Looks for a Button with the label, using the same one-element index array that field
        // passes. assertNotNull fails with the label as its message when there is none.
        Button button = find(screen.getWindow().getDecorView(), Button.class, label, new int[] {0});
        assertNotNull(label, button);
        button.performClick();
    }

    /** The index-th text field on the screen. */
    private static EditText field(Activity screen, int index) {
        return find(screen.getWindow().getDecorView(), EditText.class, null, new int[] {index});
    }

    private static void type(Activity screen, String value) {
        // Always writes into the first text field on the screen.
        field(screen, 0).setText(value);
    }
}
