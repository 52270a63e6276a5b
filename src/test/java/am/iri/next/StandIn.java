package am.iri.next;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidKeyStoreStandIn;
import standin.MessengerServer;

/** The stand-ins of stubs/ for the tests: one server for the JVM, the keystore provider installed. */
final class StandIn {
    private static MessengerServer server;

    static synchronized MessengerServer server() throws Exception {
        AndroidKeyStoreStandIn.install();
        if (server == null) server = MessengerServer.start(0);
        return server;
    }

    /** A new named account on the server (its profile filled in), with a made-up address. */
    static MessengerServer.Account account(MessengerServer server, String name) {
        MessengerServer.Account account = new MessengerServer.Account();
        account.name = name;
        account.email = UUID.randomUUID().toString().substring(0, 8) + "@example.org";
        account.profileRequired = false;
        server.accounts.put(account.id, account);
        return account;
    }

    /** Signs this phone in as the device: the stored session and its account. */
    static void signIn(Context app, MessengerServer.Device device) throws Exception {
        StageSession.save(app, device.token);
        StageSession.saveAccount(app, device.account.id, device.token);
    }

    /** Starts the job's service as the system does and returns whether it asked to be rescheduled. */
    static boolean runJob(JobInfo job) throws Exception {
        PushRegistrationJob service = Robolectric.setupService(PushRegistrationJob.class);
        JobParameters parameters = new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(), null, 0,
                false, false, false, null, null, null);
        assertTrue(service.onStartJob(parameters));
        until(() -> shadowOf(service).getIsJobFinished());
        return shadowOf(service).getIsRescheduleNeeded();
    }

    /** The intent the host sends to start the app, and the activity the manifest's launcher entry (an alias) names. */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> launcherActivity() throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher(), 0).get(0);
        return (Class<? extends Activity>) Class.forName(info.activityInfo.targetActivity != null ? info.activityInfo.targetActivity : info.activityInfo.name);
    }

    /** Idles the main looper until condition holds; fails after 10 s. */
    static void until(BooleanSupplier condition) throws Exception {
        until("the condition", 10, 0, condition);
    }

    /**
     * Idles the main looper until condition holds, after the first round moving its clock step ms a
     * round (layout, pre-draw and the screens' timed polls run; 0: only what is due now); fails after
     * seconds s, naming what and the last toast.
     */
    static void until(String what, int seconds, long step, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + " (last toast: " + ShadowToast.getTextOfLatestToast() + ")");
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
        }
    }

    /** The texts the screen shows, one a line. */
    static String texts(Activity screen) {
        StringBuilder out = new StringBuilder();
        collect(screen.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Clicks the shown view whose text is label. */
    static void click(Activity screen, String label) {
        TextView view = find(screen.getWindow().getDecorView(), TextView.class, label, new int[] {0});
        assertNotNull(label, view);
        view.performClick();
    }

    /** The index-th shown view of this type (with this text, unless label is null). */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type, String label, int[] skip) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view) && (label == null || label.contentEquals(((TextView) view).getText())) && skip[0]-- == 0) return (T) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, label, skip);
            if (found != null) return found;
        }
        return null;
    }

    /** The shown texts under view, one an entry. */
    static List<String> lines(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(lines(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** Whether the screen shows a view whose whole text is text. */
    static boolean shows(Activity screen, String text) { return lines(screen.getWindow().getDecorView()).contains(text); }

    /** A visible view with this text or content description. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the text, or the row that holds it, and idles the main looper. */
    static void tap(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The first view of this type under view, itself included. */
    @SuppressWarnings("unchecked")
    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The nearest view, this one or a parent, that reacts to a tap. */
    static View clickable(View view) {
        for (View at = view; at != null; at = at.getParent() instanceof View parent ? parent : null)
            if (at.hasOnClickListeners()) return at;
        return null;
    }
}
