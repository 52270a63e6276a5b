package am.iri.next;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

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
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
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
}
