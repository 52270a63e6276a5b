package am.iri.next;

import android.app.Activity;
import android.app.Application;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.AuthRoutes;
import standin.MessengerServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchStartDiag {
    @BeforeClass public static void server() throws Exception { StandIn.server(); }

    interface Step { Object run() throws Exception; }
    static void step(String name, Step s) {
        try { System.out.println("DIAG " + name + " -> " + s.run()); }
        catch (Throwable t) { System.out.println("DIAG " + name + " FAILED"); t.printStackTrace(System.out); }
    }

    @Test public void diag() throws Exception {
        MessengerServer server = StandIn.server();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("DIAG app class " + app.getClass());
        String email = "diag." + UUID.randomUUID() + "@example.org";
        StageSession.post("/api/auth/request-code", new JSONObject().put("email", email).put("onboarding", true).put("client", "android"));
        JSONObject reply = StageSession.post("/api/auth/verify-code", new JSONObject().put("email", email).put("onboarding", true)
                .put("client", "android").put("code", server.part(AuthRoutes.class).lastCode(email)));
        StageSession.save(app, reply.getString("token"));
        MessengerServer.Device device = server.session(reply.getString("token"));
        step("appearance", () -> StageSession.api(app, "/api/appearance", null).getJSONObject("theme"));
        step("applyIcon", () -> { AppAppearance.applyIcon(app); return "ok"; });
        step("reconcile", () -> { GroupLocationService.reconcile(app); return GroupLocationService.groups(app); });
        step("appVersion", () -> StageSession.api(app, "/api/app-version", new JSONObject().put("platform", "android").put("version", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName).put("build", String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode()))));
        step("push activate", () -> { Activity a = Robolectric.buildActivity(Activity.class).setup().get(); PushNotifications.activate(a); StandIn.until(() -> !app.getSharedPreferences("push", 0).getString("token", "").isEmpty()); return app.getSharedPreferences("push", 0).getAll(); });
        step("push register", () -> PushNotifications.register(app));
        step("live", () -> { AtomicInteger w = new AtomicInteger(); try (LiveWake l = new LiveWake(app, w::incrementAndGet)) { StandIn.until(() -> w.get() == 1); server.wake(device); StandIn.until(() -> w.get() == 2); } return w.get(); });
        step("transport", () -> {
            try (SignalTransport t = new SignalTransport(app, true)) {
                step("validateSession", () -> { t.validateSession(); return "ok"; });
                step("peers", () -> t.peers());
                step("receive", () -> { t.receive(() -> {}); return "ok"; });
                step("retryAllPending", () -> { t.retryAllPending(); return "ok"; });
                step("refreshContacts", () -> { t.refreshContacts(); return "ok"; });
                step("callHistory", () -> t.callHistory(true));
                step("missed", () -> t.missedCallBadge(t.callHistory(false), false));
                step("historyJobs", () -> t.historyJobs398());
                step("savedAccount", () -> StageSession.savedAccount(app));
                step("accountingPoll", () -> { DesktopAccountingSync.poll(t); return "ok"; });
            }
            return "closed";
        });
        step("mediaResume", () -> { MediaTransfer.resume(app); return "ok"; });
        step("calls", () -> StageSession.api(app, "/api/calls", null));
        step("rooms", () -> StageSession.api(app, "/api/calls/rooms", null));
        step("renew", () -> StageSession.api(app, "/api/auth/renew", new JSONObject()));
    }
}
