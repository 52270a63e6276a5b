package am.iri.next;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.MessengerServer;

/**
 * People on the stand-in server taking turns on this phone (the stored session is switched
 * between them), and the screens they open: the groups tests' common ground.
 */
final class People {
    final MessengerServer server;
    final Application app = RuntimeEnvironment.getApplication();
    final List<ActivityController<?>> screens = new ArrayList<>();

    People() throws Exception { server = StandIn.server(); }

    /** A new account with one signed-in device whose keys are registered. */
    MessengerServer.Device person(String name) throws Exception {
        MessengerServer.Device device = server.signIn(StandIn.account(server, name));
        switchTo(device);
        new SignalTransport(app, true).close();
        return device;
    }

    /** Closes the open screens and signs this phone in as the device. */
    void switchTo(MessengerServer.Device device) throws Exception {
        closeAll();
        StandIn.signIn(app, device);
    }

    /**
     * The creator's group with the members, made and sent through GroupChat as the screens do:
     * one message per text and one per photo (a JPEG named photoName), then every member takes
     * its messages. Returns the group id.
     */
    String group(MessengerServer.Device creator, String name, MessengerServer.Device[] members, String photoName, String... texts) throws Exception {
        switchTo(creator);
        String gid;
        try (SignalTransport transport = new SignalTransport(app, true)) {
            JSONArray ids = new JSONArray();
            for (MessengerServer.Device member : members) ids.put(member.id);
            gid = GroupChat.create(app, transport, name, "", ids);
            for (String text : texts) { GroupChat.queueRich(transport, gid, text, new JSONObject(), null); Thread.sleep(2); }
            if (photoName != null) {
                String id = UUID.randomUUID().toString();
                Files.write(MediaTransfer.file(app, id, ".source").toPath(), jpeg(40, 30));
                GroupChat.queueRich(transport, gid, "", new JSONObject(), new JSONObject().put("id", id).put("localFile", id + ".source")
                        .put("mime", "image/jpeg").put("name", photoName).put("original", false));
            }
            GroupChat.retry(app, transport);
        }
        for (MessengerServer.Device member : members) {
            switchTo(member);
            try (SignalTransport transport = new SignalTransport(app, true)) { transport.receive(); }
        }
        return gid;
    }

    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) bitmap.setPixel(x, y, Color.rgb(x * 5, y * 5, 90));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The screen opened last. */
    Activity current() { return screens.get(screens.size() - 1).get(); }

    void closeAll() {
        for (ActivityController<?> screen : screens) if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        screens.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper with its clock moving (so the screens' polls run) until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no " + what + " (last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ")");
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    static List<View> all(View root, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        if (root == null || root.getVisibility() != View.VISIBLE) return found;
        if (test.test(root)) found.add(root);
        if (root instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i), test));
        return found;
    }

    /** The shown texts under root (not the text fields), one a line. */
    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        for (View view : all(root, view -> view instanceof TextView && !(view instanceof EditText) && ((TextView) view).length() > 0))
            out.append(((TextView) view).getText()).append('\n');
        return out.toString();
    }

    static String texts(Activity screen) { return texts(screen.getWindow().getDecorView()); }

    /** Taps the first shown view whose text or description is label. */
    static void tap(View root, String label) {
        List<View> found = all(root, view -> label.contentEquals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && label.contentEquals(((TextView) view).getText()));
        assertFalse("no " + label + " in\n" + texts(root), found.isEmpty());
        // As a finger does: the view itself, or the nearest one around it that takes taps.
        View view = found.get(0);
        while (!view.isClickable() && view.getParent() instanceof View parent) view = parent;
        view.performClick();
    }

    static void tap(Activity screen, String label) { tap(screen.getWindow().getDecorView(), label); }

    /** The next activity the screen started of this type (others it started, such as permission requests, are passed over). */
    static Intent started(Activity screen, Class<? extends Activity> type) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName(), () -> {
            for (Intent next; found[0] == null && (next = shadowOf(screen).getNextStartedActivity()) != null; )
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /** In the group's details, opens the member's menu and chooses the item. */
    static void member(GroupActivity chat, String name, int item) {
        all(chat.getWindow().getDecorView(), v -> "Управление участником".contentEquals(String.valueOf(v.getContentDescription()))
                && texts((View) v.getParent()).contains(name + "\n")).get(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    static <T extends View> T first(View root, Class<T> type) {
        List<View> found = all(root, type::isInstance);
        assertFalse("no " + type.getSimpleName(), found.isEmpty());
        return type.cast(found.get(0));
    }
}
