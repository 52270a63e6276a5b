/*
 * Runs the group live-location feature end to end under Robolectric, against the MessengerServer
 * created once for the class. Both tests start from sharing, where the admin turns location on
 * from the rights screen and a member consents, which queues GroupLocationService to start. The
 * first test builds that service from the queued intent and feeds it a simulated fix. It then
 * makes the third person an admin so the sharing member must acknowledge a notice, and has the
 * admin view the map, switch location off and hand over ownership. The second test checks that the
 * same admin change reaches a member who has left the app, as a push notification. Each step after
 * people.switchTo acts as the person last switched to, on the one people.app.
 */
package am.iri.next;

import static am.iri.next.People.tap;
import static am.iri.next.People.texts;
import static am.iri.next.People.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Switch;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.MessengerServer;

/** Live location in a group: the admins' rights screen, a member's consent, the service and the map. */
@RunWith(RobolectricTestRunner.class)
public class GroupLocationTest {
    /**
     * Set inside each test so close can release it; it stays null if a test fails before creating
     * it.
     */
    private People people;
    private ServiceController<GroupLocationService> service;

    /**
     * Every test creates people and sessions against this server, so it must exist before any test
     * runs.
     */
    @BeforeClass public static void serverFirst() throws Exception { StandIn.server(); }

    /**
     * The service is destroyed before the people's screens are closed, so a running location
     * service does not outlive its test.
     */
    @After public void close() {
        if (service != null) service.destroy();
        if (people != null) people.closeAll();
    }

    @Test
    public void aMembersSharedLocationShowsOnTheAdminsMapAndStopsWhenSwitchedOff() throws Exception {
        people = new People();
        MessengerServer.Device anna = people.person("Анна"), boris = people.person("Борис"), vera = people.person("Вера");
        String gid = sharing(anna, boris, vera);

        // The service sends the phone's fix.
        Intent started = shadowOf(people.app).getNextStartedService();
        // Consenting in sharing only queues the service's start; the test builds the service from
        // that same intent so it runs under the test's control.
        assertEquals(GroupLocationService.class.getName(), started.getComponent().getClassName());
        LocationManager manager = people.app.getSystemService(LocationManager.class);
        // The fix simulated below comes from the network provider, so that provider is enabled
        // before the service is created.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1; the foreground
        // notification is then looked up by GroupLocationService.NOTE.
        service = Robolectric.buildService(GroupLocationService.class, started).create().startCommand(0, 1);
        assertEquals("ИРИ · передача геопозиции", shadowOf(people.app.getSystemService(NotificationManager.class))
                .getNotification(GroupLocationService.NOTE).extras.getString("android.title"));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(67.5);
        fix.setLongitude(33.4);
        // An accuracy of 40 is what the admin's map later shows in the member's row, as " · ±40
        // м".
        fix.setAccuracy(40);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        // Polls the member's stored point on the server until the service has uploaded the fix.
        waitFor("the point on the server", () -> point(boris, gid) != null);

        // A new admin: the member is told, and acknowledges.
        people.switchTo(anna);
        // Acting as the admin, the transport syncs groups first and then sets the third person's
        // role to admin; try-with-resources closes the transport.
        try (SignalTransport transport = new SignalTransport(people.app, true)) {
            GroupChat.sync(people.app, transport);
            GroupChat.change(people.app, transport, gid, "role", vera.id, "admin", null, null);
        }
        people.switchTo(boris);
        GroupLocationActivity told = people.start(GroupLocationActivity.class, new Intent(people.app, GroupLocationActivity.class).putExtra("groupId", gid).putExtra("name", "Экспедиция"));
        // The new-admin dialog must appear on the member's screen. Accepting it must clear the
        // member's pending notices on the server, which notices then reports as 0.
        waitFor("the notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Новый администратор".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the notice taken", () -> notices() == 0);

        // The admin's map shows the member; switching location off ends the sharing.
        people.switchTo(anna);
        GroupLocationActivity map = people.start(GroupLocationActivity.class, new Intent(people.app, GroupLocationActivity.class).putExtra("groupId", gid).putExtra("name", "Экспедиция"));
        // The map button only appears while location is on for the group.
        waitFor("the map button", () -> texts(map).contains("Карта участников\n"));
        tap(map, "Карта участников");
        // The member's row carries the name and the accuracy from the fix, and exactly one Marker
        // overlay is expected for the single sharing member.
        waitFor("the member on the map", () -> texts(map).contains("Борис\n") && texts(map).contains(" · ±40 м\n") && map.map != null);
        assertEquals(1, map.map.getOverlays().stream().filter(o -> o instanceof org.osmdroid.views.overlay.Marker).count());
        // Back from another app the map waits for its next reload, while the member's row still
        // takes a tap.
        people.screens.get(people.screens.size() - 1).pause().resume();
        // Finds the member's row among all buttons by its first line, the name, and taps it after
        // the pause and resume.
        People.all(map.getWindow().getDecorView(), view -> view instanceof android.widget.Button b && b.getText().toString().startsWith("Борис\n")).get(0).performClick();
        tap(map, "К настройкам");
        // The first Switch on the settings is the same location toggle that sharing turned on;
        // unchecking and saving it must remove the member's point from the server.
        People.first(map.getWindow().getDecorView(), Switch.class).setChecked(false);
        tap(map, "Сохранить права");
        waitFor("location off", () -> texts(map).contains("Геопозиция в группе отключена\n"));
        assertTrue(point(boris, gid) == null);
        // The owner hands the group over.
        tap(map, "Передать владение");
        // Picks the first entry in the owner chooser and confirms; the asserts below require that
        // entry to be the sharing member.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The transfer button disappears once the admin no longer owns the group, and the synced
        // policy must name the member as owner.
        waitFor("the new owner", () -> !texts(map).contains("Передать владение\n"));
        try (SignalTransport transport = new SignalTransport(people.app, true)) {
            GroupChat.sync(people.app, transport);
            assertEquals(boris.id, GroupChat.get(transport, gid).getJSONObject("policy").getString("owner"));
        }

        people.switchTo(boris);
        GroupLocationActivity stopped = people.start(GroupLocationActivity.class, new Intent(people.app, GroupLocationActivity.class).putExtra("groupId", gid).putExtra("name", "Экспедиция"));
        waitFor("sharing off at the member", () -> texts(stopped).contains("Геопозиция в группе отключена\n"));
        // On the member's side the service's list of sharing groups must be empty.
        assertEquals(0, GroupLocationService.groups(people.app).length());
    }

    @Test
    public void aSharingMemberAwayFromTheAppIsPushedTheNewAdminNoticeWhoseTapOpensTheGroup() throws Exception {
        people = new People();
        MessengerServer.Device anna = people.person("Анна"), boris = people.person("Борис"), vera = people.person("Вера");
        String gid = sharing(anna, boris, vera);
        // Boris starts the app, which registers the phone for pushes, and leaves it.
        people.start(MainActivity.class, StandIn.launcher());
        // Waits until a push token is stored under "token" in the "push" preferences; the pending
        // PushNotifications job is then run, and runJob must return false.
        waitFor("the token", () -> !people.app.getSharedPreferences("push", 0).getString("token", "").isEmpty());
        assertFalse(StandIn.runJob(people.app.getSystemService(JobScheduler.class).getPendingJob(PushNotifications.JOB)));

        // The admin appoints Vera from the group settings.
        people.switchTo(anna);
        // The server must no longer count the member as live, so the admin change has to reach the
        // member as a push.
        waitFor("Boris away", () -> !people.server.live(boris));
        GroupActivity chat = people.start(GroupActivity.class, new Intent(people.app, GroupActivity.class).putExtra("groupId", gid));
        waitFor("the chat", () -> chat.group != null && chat.draft != null);
        tap(chat, "Участники и настройки группы");
        waitFor("the settings", () -> !chat.busy && texts(chat).contains("Вера"));
        // Acts on the named person's row in the group settings; the push text asserted below shows
        // this changes the admins.
        People.member(chat, "Вера", 0);
        // The push waits for the phone's main thread, which runs once the admin's screen is closed.
        long end = System.currentTimeMillis() + 10_000;
        while (!people.server.log.contains("push to device " + boris.id)) {
            assertTrue("no push", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }

        people.switchTo(boris);
        // Exactly one notification is expected. Its content intent, replayed into MainActivity,
        // must open GroupActivity for this group.
        List<Notification> shown = shadowOf(people.app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Изменился состав администраторов группы с геопозицией", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        MainActivity opened = people.start(MainActivity.class, shadowOf(shown.get(0).contentIntent).getSavedIntent());
        assertEquals(gid, People.started(opened, GroupActivity.class).getStringExtra("groupId"));
    }

    /**
     * The admin's group "Экспедиция" with the member and another: the admin turns location on, from
     * the group's details, and the member consents to share his. Returns the group id.
     */
    private String sharing(MessengerServer.Device admin, MessengerServer.Device member, MessengerServer.Device other) throws Exception {
        // Creates the group on the server with the admin as creator and the member and the other
        // person in it.
        String gid = people.group(admin, "Экспедиция", new MessengerServer.Device[] {member, other}, null);
        people.switchTo(admin);
        GroupLocationActivity rights = rights(gid);
        waitFor("the rights", () -> texts(rights).contains("Геопозиция участников\n"));
        // The location switch is the first Switch on the rights screen; saving it turns location
        // on, which shows the map button.
        People.first(rights.getWindow().getDecorView(), Switch.class).setChecked(true);
        tap(rights, "Сохранить права");
        waitFor("location on", () -> texts(rights).contains("Карта участников\n"));
        people.switchTo(member);
        // The member is granted location and notification permissions before the screen opens, so
        // consenting meets no permission prompt.
        shadowOf(people.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        GroupLocationActivity mine = people.start(GroupLocationActivity.class, new Intent(people.app, GroupLocationActivity.class).putExtra("groupId", gid).putExtra("name", "Экспедиция"));
        waitFor("the offer", () -> texts(mine).contains("Поделиться с администраторами\n"));
        tap(mine, "Поделиться с администраторами");
        // The consent dialog's positive button confirms sharing, which then shows the
        // active-sharing line with the group name.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("sharing on", () -> texts(mine).contains("Передача включена · Экспедиция\n"));
        return gid;
    }

    /** The group's "Права и геопозиция", from its details in the chat. */
    private GroupLocationActivity rights(String gid) throws Exception {
        // Reaches the rights screen the way a user does, through the chat's settings, and starts
        // it from the intent the chat launched.
        GroupActivity chat = people.start(GroupActivity.class, new Intent(people.app, GroupActivity.class).putExtra("groupId", gid));
        waitFor("the chat", () -> chat.group != null && chat.draft != null);
        tap(chat, "Участники и настройки группы");
        tap(chat, "Права и геопозиция");
        return people.start(GroupLocationActivity.class, People.started(chat, GroupLocationActivity.class));
    }

    /** The member's last point in the group, as the server keeps it. */
    private static JSONObject point(MessengerServer.Device member, String gid) {
        // Walks location, then the group id, then point in the member's server data, and returns
        // null at any missing level, so callers can poll before anything is uploaded.
        JSONObject sessions = member.data.optJSONObject("location");
        JSONObject session = sessions == null ? null : sessions.optJSONObject(gid);
        return session == null ? null : session.optJSONObject("point");
    }

    /** The signed-in device's unacknowledged notices. */
    private int notices() {
        // Returns -1 on any failure, so a wait for 0 keeps polling through errors instead of
        // throwing.
        try { return StageSession.api(people.app, "/api/groups/notices", null).getJSONArray("notices").length(); }
        catch (Exception e) { return -1; }
    }
}
