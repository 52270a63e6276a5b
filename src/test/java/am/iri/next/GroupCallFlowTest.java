/*
 * Plays a two-person group voice call on one emulated phone by signing in as each person in turn.
 * The first person starts a call and the second is rung, answers, leaves and rejoins by room id.
 * Finally the host's leave closes the call on the other side. Each Person keeps its own
 * GroupCalls, and as() puts it into GroupCalls.instance, so the shared static field holds the
 * signed-in person's object. Since a side only advances while it is current, alternate() switches
 * back and forth until both sides report a connected link. settle() and pump() move the main
 * looper in steps with short real sleeps between them.
 */
package am.iri.next;

import static am.iri.next.PersonalCallFlowTest.find;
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
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import standin.MessengerServer;

@RunWith(RobolectricTestRunner.class)
public class GroupCallFlowTest {
    MessengerServer server;
    Application app;

    /**
     * One participant: the server account, the device signed in for it, and the call state, which
     * as() creates the first time it switches to this person.
     */
    static final class Person { MessengerServer.Account account; MessengerServer.Device device; GroupCalls calls; }

    @BeforeClass public static void serverFirst() throws Exception { StandIn.server(); }

    /**
     * Registers a new account on the server and signs in a device for it; calls stays null until
     * the first as().
     */
    Person person(String name) throws Exception {
        Person p = new Person();
        p.account = new MessengerServer.Account();
        p.account.name = name;
        server.accounts.put(p.account.id, p.account);
        p.device = server.signIn(p.account);
        return p;
    }

    Person current;

    /**
     * The order matters. Pending main-thread work runs first, and then the outgoing person's tick
     * callback is removed so it does not fire while another account is signed in. After that the
     * device is signed in, a transport is opened and closed with it, and the static instance is
     * replaced. GroupCalls.get fills it on a person's first turn, and the person's calls are then
     * put in the foreground.
     */
    void as(Person p) throws Exception {
        settle(600);
        if (current != null && current.calls != null) current.calls.main.removeCallbacks(current.calls.tick);
        StandIn.signIn(app, p.device);
        new SignalTransport(app, true).close();
        GroupCalls.instance = p.calls;
        if (p.calls == null) p.calls = GroupCalls.get(app);
        current = p;
        p.calls.foreground();
    }

    /**
     * Advances the main looper in ms / 50 steps of 50 ms each, so 600 gives 12 steps, with a 10 ms
     * real sleep after each step. Any ms below 50 does nothing.
     */
    void settle(int ms) throws Exception {
        for (int i = 0; i < ms / 50; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10); }
    }

    /**
     * Polls the condition up to 300 times, each poll followed by 100 ms of looper time and a 15 ms
     * real sleep. That is about 30 s of looper time before it fails with both sides' status in the
     * message.
     */
    void pump(BooleanSupplier until, String what) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (until.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(15);
        }
        throw new AssertionError("timed out: " + what + " a=" + (a() == null ? "" : a().status) + " b=" + (b() == null ? "" : b().status));
    }

    Person alice, bob;
    GroupCalls a() { return alice == null ? null : alice.calls; }
    GroupCalls b() { return bob == null ? null : bob.calls; }

    /**
     * Drains the queue of started activities, dropping intents for other classes, and returns the
     * first one of the given type. It returns null when none is left, and the skipped intents are
     * gone.
     */
    Intent started(Class<?> type) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null)
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) return next;
        return null;
    }

    /**
     * Connected means joined with at least one peer link marked connected; an empty links map
     * gives false.
     */
    boolean connected(GroupCalls calls) { return calls.joined && calls.links.values().stream().anyMatch(l -> l.connected); }

    /**
     * At most 12 rounds, each giving every side 2.5 s of looper time in turn, stopping early once
     * the condition holds. The assertion fails if the condition never held.
     */
    void alternate(BooleanSupplier until, String what) throws Exception {
        for (int round = 0; round < 12 && !until.getAsBoolean(); round++) {
            as(alice); settle(2500);
            as(bob); settle(2500);
        }
        assertTrue(what, until.getAsBoolean());
    }

    @Test
    public void groupCallReachesMemberWhoLeavesRejoinsAndHostEndsIt() throws Exception {
        server = StandIn.server();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        alice = person("Alice"); bob = person("Bob");
        // Switching to bob first creates his GroupCalls before alice places the call.
        as(bob);
        as(alice);
        // The call screen gets a group id, a name, an audio-only flag and the member list as a
        // JSON array of device ids. Once alice has joined, her calls' id is kept as the room.
        Robolectric.buildActivity(GroupCallActivity.class, new Intent(app, GroupCallActivity.class).putExtra("groupId", "team")
                .putExtra("name", "Команда").putExtra("video", false).putExtra("members", new JSONArray().put(bob.device.id).toString())).setup();
        pump(() -> a().joined, "alice joined");
        String room = a().id;

        as(bob);
        // Bob's calls take the room id only while he is current. The activity intent queued for
        // him is then built into his call screen.
        pump(() -> room.equals(b().id), "bob rings");
        GroupCallActivity bobScreen = Robolectric.buildActivity(GroupCallActivity.class, started(GroupCallActivity.class)).setup().get();
        find(bobScreen.getWindow().getDecorView(), "Ответить").performClick();
        pump(() -> b().joined, "bob joined");
        alternate(() -> connected(a()) && connected(b()), "both linked");
        // The status counts the people in the talk: two here.
        assertEquals("В разговоре · 2", b().status);

        // After "Выйти", bob's calls must be inactive, and once alice has run for a while her
        // links must be empty.
        find(bobScreen.getWindow().getDecorView(), "Выйти").performClick();
        settle(1000);
        assertFalse(b().active);
        as(alice); settle(2500);
        assertTrue(a().links.isEmpty());
        as(bob);
        // The rejoin passes only the saved room id, not the group details.
        Robolectric.buildActivity(GroupCallActivity.class, new Intent(app, GroupCallActivity.class).putExtra("rejoinRoom", room)).setup();
        pump(() -> b().joined, "bob rejoined");
        alternate(() -> connected(a()) && connected(b()), "linked again");

        as(alice);
        // The host's leave(true); bob's side must then turn inactive without any action of his
        // once he is current.
        a().leave(true);
        settle(1000);
        as(bob);
        pump(() -> !b().active, "bob's side closed");
        System.out.println("bob history " + b().status);
        System.out.println(String.join("\n", server.log));
    }
}
