/*
 * Drives voice calls between two people on one phone by swapping the stored session and the
 * `PersonalCalls` singleton between them. Only one side polls at a time. Before each switch the
 * test removes the active side's poll from the main looper, signs the phone in as the other
 * person, reinstalls that side's `PersonalCalls` as the instance, and posts its poll again.
 * Progress is checked in two ways: by pumping the looper until a field changes, and by reading the
 * server's `/api/calls` routes with each device's token. The three tests cover answer, network
 * recovery and hang-up; decline and ring timeout with the missed-call badge; and screen sharing
 * that is stopped and gives the camera track back.
 */
package am.iri.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import standin.MessengerServer;

/**
 * Runs under Robolectric, so the main looper advances only when `pump` or the explicit idling in a
 * test moves it.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalCallFlowTest {
    MessengerServer server;
    Application app;

    /**
     * One person's server account and the single device it signed in with.
     */
    static final class Person { MessengerServer.Account account; MessengerServer.Device device; }

    /**
     * Builds the account directly and puts it into `server.accounts` under its own id, then signs
     * it in. Unlike `People.person`, the phone's session is not switched here.
     */
    Person person(String name) throws Exception {
        Person p = new Person();
        p.account = new MessengerServer.Account();
        p.account.name = name;
        p.account.email = name.toLowerCase() + "@example.org";
        server.accounts.put(p.account.id, p.account);
        p.device = server.signIn(p.account);
        return p;
    }

    /**
     * Stores the device's session on this phone, then opens a `SignalTransport` with the flag true
     * and closes it at once, the same step `People.person` takes after signing in.
     */
    void as(Person p) throws Exception {
        StandIn.signIn(app, p.device);
        new SignalTransport(app, true).close();
    }

    /**
     * Up to 400 rounds, each moving the main looper clock 100 ms and sleeping 15 ms of real time
     * so background threads can post. That is at most 40 s of looper time before the
     * `AssertionError` names `what`.
     */
    void pump(BooleanSupplier until, String what) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (until.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(15);
        }
        throw new AssertionError("timed out: " + what);
    }

    /**
     * Depth-first search returning the first view in pre-order whose content description equals
     * `description`. A missing description is compared as the empty string, and null comes back
     * when nothing matches.
     */
    static View find(View root, String description) {
        if (description.contentEquals(root.getContentDescription() == null ? "" : root.getContentDescription())) return root;
        if (root instanceof android.view.ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) { View found = find(group.getChildAt(i), description); if (found != null) return found; }
        return null;
    }

    /**
     * Sums the `events` arrays of every call the device sees on `/api/calls`. Any failure is
     * rethrown unchecked so the method can be used inside `BooleanSupplier` lambdas, which cannot
     * throw checked exceptions.
     */
    int events(Person p) {
        try (var response = new OkHttpClient().newCall(new Request.Builder().url(server.origin() + "/api/calls")
                .header("Authorization", "Bearer " + p.device.token).build()).execute()) {
            JSONArray calls = new JSONObject(response.body().string()).getJSONArray("calls");
            int count = 0;
            for (int i = 0; i < calls.length(); i++) count += calls.getJSONObject(i).getJSONArray("events").length();
            return count;
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * The device's call history from the server, one object per call, with failures rethrown
     * unchecked for use in `pump` conditions.
     */
    JSONArray history(Person p) {
      try {
        try (var response = new OkHttpClient().newCall(new Request.Builder().url(server.origin() + "/api/calls/history")
                .header("Authorization", "Bearer " + p.device.token).build()).execute()) {
            return new JSONObject(response.body().string()).getJSONArray("calls");
        }
      } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Holds Alice's `PersonalCalls` after `ring` replaces `PersonalCalls.instance` with Bob's.
     */
    PersonalCalls caller;

    /** Alice calls Bob by voice: Bob's ringing call screen, his calls then PersonalCalls.instance and hers caller. */
    CallActivity ring(Person alice, Person bob) throws Exception {
        // Bob goes through `as` once before Alice, so both devices have been set up on this phone
        // before the call starts.
        as(bob);
        as(alice);
        Robolectric.buildActivity(CallActivity.class, new Intent(app, CallActivity.class)
                .putExtra("remote", bob.device.id).putExtra("name", "Bob").putExtra("video", false)).setup();
        PersonalCalls a = caller = PersonalCalls.instance;
        pump(() -> a.signallingReady, "offer sent");
        // Alice's poll must stop before the session changes, otherwise it would run under Bob's
        // stored session.
        a.main.removeCallbacks(a.poll);
        as(bob);
        // Clearing the singleton makes `get` build a new `PersonalCalls` bound to Bob's session.
        PersonalCalls.instance = null;
        PersonalCalls b = PersonalCalls.get(app);
        pump(() -> !b.offer.isEmpty(), "offer received");
        // Skips other started activities until the ringing `CallActivity` intent appears.
        Intent ring = shadowOf(app).getNextStartedActivity();
        while (ring != null && !CallActivity.class.getName().equals(ring.getComponent().getClassName())) ring = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(CallActivity.class, ring).setup().get();
    }

    /**
     * Starts the server once before any test builds the application.
     */
    @org.junit.BeforeClass
    public static void serverFirst() throws Exception { StandIn.server(); }

    /** The singleton and the server's ring time outlive a test: each test starts with a fresh one. */
    @org.junit.Before
    public void freshCalls() throws Exception {
        // Removes the old instance's pending poll so it cannot keep running on the shared main
        // looper into this test.
        if (PersonalCalls.instance != null) PersonalCalls.instance.main.removeCallbacks(PersonalCalls.instance.poll);
        PersonalCalls.instance = null;
        server = StandIn.server();
        // Resets the ring time, because `declinedAndUnansweredCallsAreRecordedAsSuch` lowers it to
        // 1.5 s.
        server.part(standin.CallRoutes.class).ringMillis = 45_000;
        app = RuntimeEnvironment.getApplication();
        // The voice call needs the microphone permission before `CallActivity` starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void audioCallRingsIsAnsweredConnectsAndEndsOnBoth() throws Exception {
        Person alice = person("Alice"), bob = person("Bob");
        as(bob);
        as(alice);

        CallActivity aliceScreen = Robolectric.buildActivity(CallActivity.class, new Intent(app, CallActivity.class)
                .putExtra("remote", bob.device.id).putExtra("name", "Bob").putExtra("video", false)).setup().get();
        PersonalCalls a = PersonalCalls.instance;
        pump(() -> a.signallingReady, "offer sent");
        // Once the offer is out, Alice's status is the waiting-for-answer text.
        assertEquals("Ожидаем ответа…", a.status);

        // Bob's phone: its own PersonalCalls under Bob's session.
        a.main.removeCallbacks(a.poll);
        as(bob);
        PersonalCalls.instance = null;
        PersonalCalls b = PersonalCalls.get(app);
        pump(() -> !b.offer.isEmpty(), "offer received");
        // Bob's side sees the offer as an incoming call.
        assertTrue(b.incoming);
        Intent ring = shadowOf(app).getNextStartedActivity();
        while (ring != null && !CallActivity.class.getName().equals(ring.getComponent().getClassName())) ring = shadowOf(app).getNextStartedActivity();
        CallActivity bobScreen = Robolectric.buildActivity(CallActivity.class, ring).setup().get();
        // The answer button is found by its content description.
        find(bobScreen.getWindow().getDecorView(), "Ответить").performClick();
        pump(() -> b.signallingReady, "answer sent");

        b.main.removeCallbacks(b.poll);
        as(alice);
        PersonalCalls.instance = a;
        // Reinstalling Alice's instance and reposting her poll lets her pick up Bob's answer.
        a.main.post(a.poll);
        pump(() -> a.connectedAt > 0 && b.connectedAt > 0, "both connected");
        assertEquals("В разговоре", a.status);
        assertEquals("В разговоре", b.status);

        // Reports a network change. Alice then moves to the reconnecting status and starts
        // recovery, which sends a restart offer.
        CallNetworks.changed();
        assertEquals("Восстанавливаем связь…", a.status);
        assertTrue(a.recovery.running);
        // Alice's io thread posts with the stored session: switch persons only once it has.
        int seen = events(bob);
        pump(() -> events(bob) > seen, "restart offer reached the server");
        a.main.removeCallbacks(a.poll);
        as(bob);
        PersonalCalls.instance = b;
        b.main.post(b.poll);
        // A restart answer gives Bob a new local description, so a change from this snapshot shows
        // that Bob answered.
        String before = b.peer.getLocalDescription().description;
        pump(() -> !b.peer.getLocalDescription().description.equals(before), "bob answered restart");
        // Runs 20 more rounds, 2 s of looper time, so Bob's answer is posted before his poll is
        // removed.
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(15); }
        b.main.removeCallbacks(b.poll);
        as(alice);
        PersonalCalls.instance = a;
        a.main.post(a.poll);
        pump(() -> !a.recovery.running, "alice recovered");
        assertEquals("В разговоре", a.status);

        find(aliceScreen.getWindow().getDecorView(), "Завершить").performClick();
        // Alice's hang-up counts as done once her history on the server holds one call.
        pump(() -> history(alice).length() == 1, "end reached the server");
        a.main.removeCallbacks(a.poll);
        as(bob);
        PersonalCalls.instance = b;
        b.main.post(b.poll);
        pump(() -> !b.active, "bob's side ended");
        assertEquals("Звонок завершён", b.status);
        assertFalse(a.active);
        // Each side's record: Alice's is outgoing with Bob's device as the peer, and Bob's is
        // incoming and not missed because he answered.
        JSONObject mine = history(alice).getJSONObject(0), theirs = history(bob).getJSONObject(0);
        assertEquals("outgoing", mine.getString("direction"));
        assertEquals("incoming", theirs.getString("direction"));
        assertEquals(bob.device.id, mine.getString("peer"));
        assertFalse(theirs.getBoolean("missed"));
        System.out.println("history " + mine + "\n" + theirs);
        System.out.println(String.join("\n", new ArrayList<>(server.log)));
    }

    @Test
    public void declinedAndUnansweredCallsAreRecordedAsSuch() throws Exception {
        Person alice = person("Alice"), bob = person("Bob");
        // After `ring`, `caller` is Alice's instance and `PersonalCalls.instance` is Bob's.
        CallActivity bobScreen = ring(alice, bob);
        PersonalCalls a = caller, b = PersonalCalls.instance;
        find(bobScreen.getWindow().getDecorView(), "Отклонить").performClick();
        pump(() -> history(bob).length() == 1, "decline recorded");
        // A declined call is recorded for Bob but not as missed.
        assertFalse(history(bob).getJSONObject(0).getBoolean("missed"));
        b.main.removeCallbacks(b.poll);
        as(alice);
        PersonalCalls.instance = a;
        a.main.post(a.poll);
        pump(() -> !a.active, "alice sees the decline");
        System.out.println("alice status after decline: " + a.status);

        // A 1.5 s ring time lets the second, unanswered call time out within `pump`'s limit.
        server.part(standin.CallRoutes.class).ringMillis = 1_500;
        // The phone is still signed in as Alice, so her existing `PersonalCalls` places this call.
        CallActivity again = Robolectric.buildActivity(CallActivity.class, new Intent(app, CallActivity.class)
                .putExtra("remote", bob.device.id).putExtra("name", "Bob").putExtra("video", false)).setup().get();
        pump(() -> a.signallingReady && a.active, "second offer sent");
        pump(() -> !a.active, "unanswered call ends");
        System.out.println("alice status after timeout: " + a.status);
        // Index 0 must be the unanswered call, since the declined one was recorded with `missed`
        // false.
        JSONObject missed = history(bob).getJSONObject(0);
        assertTrue(missed.getBoolean("missed"));
        a.main.removeCallbacks(a.poll);
        as(bob);
        // The badge is read under Bob's session and counts only the one missed call, not the
        // declined one.
        try (SignalTransport t = new SignalTransport(app, true)) {
            JSONArray calls = t.callHistory(true);
            System.out.println("badge " + t.missedCallBadge(calls, false) + " " + calls);
            assertEquals(1, t.missedCallBadge(calls, false));
        }
    }

    @Test
    public void screenShareStoppedFromTheCallGivesTheCameraBackAndTheCallGoesOn() throws Exception {
        Person alice = person("Alice"), bob = person("Bob");
        CallActivity bobScreen = ring(alice, bob);
        PersonalCalls b = PersonalCalls.instance;
        find(bobScreen.getWindow().getDecorView(), "Ответить").performClick();
        // Bob's camera track exists only after answering. It is kept so the test can check that
        // the same track comes back.
        pump(() -> b.camera != null, "bob's tracks made");
        org.webrtc.VideoTrack camera = b.camera;

        // Two rounds: the first stops sharing from the share button, the second by ending the
        // call.
        for (int round = 0; round < 2; round++) {
            find(bobScreen.getWindow().getDecorView(), "Демонстрация экрана / остановить").performClick();
            // Grants the screen-capture request that the share button started, with a result of
            // OK.
            shadowOf(bobScreen).receiveResult(shadowOf(bobScreen).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new Intent());
            Intent share = shadowOf(app).getNextStartedService();
            while (!ScreenShareService.class.getName().equals(share.getComponent().getClassName())) share = shadowOf(app).getNextStartedService();
            // Creating the service and delivering its start command is what begins the share.
            Robolectric.buildService(ScreenShareService.class, share).create().startCommand(0, 1);
            assertTrue(StandIn.shows(bobScreen, "Вы показываете экран"));
            // While sharing, video is on and the camera track has been replaced.
            assertTrue(b.camera != camera && b.video);
            // First stopped from the call's top bar, then by the end of the call.
            find(bobScreen.getWindow().getDecorView(), round == 0 ? "Демонстрация экрана / остановить" : "Завершить").performClick();
            assertFalse(ScreenShareService.active());
            // Stopping the share leaves the call active in round 0, while ending the call in round
            // 1 clears it.
            assertEquals(round == 0, b.active);
            if (round == 0) assertTrue(b.camera == camera && !b.video && !StandIn.shows(bobScreen, "Вы показываете экран"));
        }
    }
}
