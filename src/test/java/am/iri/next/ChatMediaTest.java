/*
 * Drives two accounts through attachment flows end to end under Robolectric, using the in-process
 * MessengerServer returned by StandIn.server(). Before each test both accounts sign in and
 * register a device. Each test then saves one account's token with StageSession, opens
 * NetworkChatActivity toward the other's device id, picks files through the "+" menu and a faked
 * picker result, and sends. It then closes that screen, saves the other token and opens the
 * reverse chat to inspect what arrived. Progress is read from fields such as chat.last and
 * chat.attachments while waitFor advances the main looper's clock, since the screens' polls run on
 * that clock. Every opened screen is recorded in screens so close can tear down its controller.
 */
package am.iri.next;

import static am.iri.next.StandIn.clickable;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.MessengerServer;

/**
 * Attachments in a one-to-one chat between two accounts on the stand-in server: files picked in
 * NetworkChatActivity, uploaded encrypted by MediaTransfer, received and opened on the other side;
 * photo albums; cancel and retry; search folding.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {
    private MessengerServer server;
    private Application app;
    private MessengerServer.Account alice, bob;
    /**
     * The device ids from deviceOf are what open passes as peerId, so a chat opened with bobDevice
     * is the conversation toward Bob as seen by whoever's token is saved.
     */
    private String aliceToken, bobToken, aliceDevice, bobDevice;

    /** The origin setting must hold the server's address before the application starts. */
    @BeforeClass public static void serverFirst() throws Exception { StandIn.server(); }

    @Before
    public void twoAccounts() throws Exception {
        server = StandIn.server();
        app = RuntimeEnvironment.getApplication();
        alice = account("Алиса Смирнова");
        bob = account("Боб Петров");
        // Bob signs in before Alice, and each deviceOf call overwrites the saved session, so after
        // setup Alice's token is the saved one; the tests still save a token explicitly before
        // each screen.
        bobToken = server.signIn(bob).token;
        aliceToken = server.signIn(alice).token;
        bobDevice = deviceOf(bobToken);
        aliceDevice = deviceOf(aliceToken);
    }

    private MessengerServer.Account account(String name) {
        return StandIn.account(server, name);
    }

    /** Signs this phone in with the token and lets the transport register the device's keys. */
    private String deviceOf(String token) throws Exception {
        // The token is saved before the transport is built so the device it registers belongs to
        // that account; try-with-resources closes the transport once its id is read.
        StageSession.save(app, token);
        try (SignalTransport transport = new SignalTransport(app, true)) { return transport.deviceId; }
    }

    @Test
    public void photoAndDocumentArriveWithNamesAndSizesAndOpenByteForByte() throws Exception {
        StageSession.save(app, aliceToken);
        // The 5000-byte document is filled from Random seeded with 7, so its bytes are the same on
        // every run.
        byte[] photo = jpeg(64, 48), document = new byte[5000];
        new java.util.Random(7).nextBytes(document);
        NetworkChatActivity chat = open(bobDevice);
        pick(chat, 1, shared(photo, "Дача.jpg", "image/jpeg"));
        pick(chat, 2, shared(document, "Договор.txt", "text/plain"));
        // Send is tapped only once both drafts carry prepared=true.
        waitFor("two prepared drafts", () -> chat.attachments.size() == 2
                && chat.attachments.stream().allMatch(file -> file.optBoolean("prepared")));
        chat.send.performClick();
        // chat.last is matched as raw text: the send counts as done when it names the document,
        // has no localFile key left and no attachment in the queued state.
        waitFor("both sent", () -> chat.last.contains("Договор.txt") && !chat.last.contains("localFile")
                && !chat.last.contains("\"state\":\"queued\""));
        close(chat);

        // Switching to Bob's token and opening toward aliceDevice shows the same conversation from
        // the receiving side.
        StageSession.save(app, bobToken);
        NetworkChatActivity received = open(aliceDevice);
        waitFor("both received", () -> received.last.contains("Договор.txt") && received.last.contains("Дача.jpg"));
        assertTrue(shownTexts(received).contains("Договор.txt"));
        // The size label rounds down to whole kilobytes: 5000 / 1024 is about 4.88, shown as "4
        // КБ".
        assertTrue(shownTexts(received).contains("4 КБ"));
        TextView name = find(received, TextView.class, view -> "Договор.txt".contentEquals(view.getText()));
        assertOpens(received, clickable(name), "Договор.txt", "text/plain", document);
        // The photo preview is the first ImageView under the message list whose scale type is
        // CENTER_CROP.
        View preview = all(received.messages, view -> view instanceof ImageView
                && ((ImageView) view).getScaleType() == ImageView.ScaleType.CENTER_CROP).get(0);
        assertOpens(received, clickable(preview), "Дача.jpg", "image/jpeg", photo);
        close(received);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTwoPagePdfArrivesWithPreviewAndPagesAndAPenStrokeOnItsSecondPageComesBack() throws Exception {
        // Builds a two-page PDF in memory with PDFBox: the first page carries a filled blue
        // rectangle, the second stays blank.
        StageSession.save(app, aliceToken);
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            PDPage first = new PDPage();
            document.addPage(first);
            document.addPage(new PDPage());
            try (PDPageContentStream blue = new PDPageContentStream(document, first)) {
                blue.setNonStrokingColor(0f, 0f, 1f);
                // addRect takes x, y, width, height, so the fill spans 100..512 by 100..692 on the
                // default page and covers its centre, where the preview check samples.
                blue.addRect(100, 100, 412, 592);
                blue.fill();
            }
            document.save(pdf);
        }
        NetworkChatActivity chat = open(bobDevice);
        pick(chat, 2, shared(pdf.toByteArray(), "Счёт.pdf", "application/pdf"));
        waitFor("a prepared draft", () -> chat.attachments.size() == 1 && chat.attachments.get(0).optBoolean("prepared"));
        chat.send.performClick();
        waitFor("the message", () -> chat.last.contains("Счёт.pdf") && !chat.last.contains("localFile")
                && !chat.last.contains("\"state\":\"queued\""));
        close(chat);

        // Bob sees the first page's preview and the page count, leafs through and draws on page 2.
        StageSession.save(app, bobToken);
        NetworkChatActivity received = open(aliceDevice);
        waitFor("the message received", () -> received.last.contains("Счёт.pdf"));
        // shownTexts ends each view's text with a newline, so this finds the page-count suffix
        // ending some TextView's text.
        assertTrue(shownTexts(received).contains(" · 2 стр.\n"));
        // The preview card is recognised as the ImageView whose bitmap is 320 pixels high; the
        // pixel at half its width and row 160 (half of 320) must lie inside the blue fill.
        ImageView card = find(received, ImageView.class, view -> view.getDrawable() instanceof BitmapDrawable drawn && drawn.getBitmap().getHeight() == 320);
        Bitmap preview = ((BitmapDrawable) card.getDrawable()).getBitmap();
        assertTrue(Color.blue(preview.getPixel(preview.getWidth() / 2, 160)) > 200);
        TextView name = find(received, TextView.class, view -> "Счёт.pdf".contentEquals(view.getText()));
        // The viewer is built from the intent that tapping the file name started, not from an
        // intent made here.
        MediaViewerActivity viewer = Robolectric.buildActivity(MediaViewerActivity.class, viewerOf(received, clickable(name))).setup().get();
        waitFor("the first page", () -> !viewer.loading && "1 / 2".contentEquals(viewer.pageLabel.getText()));
        // "›" turns to the next page; the label changes from "1 / 2" to "2 / 2" once loading ends.
        button(viewer, "›").performClick();
        waitFor("the second page", () -> !viewer.loading && "2 / 2".contentEquals(viewer.pageLabel.getText()));
        // The pencil tool is found by its content description, then the "Перо" pen is chosen among
        // its options.
        find(viewer, Button.class, view -> "Карандаш".contentEquals(String.valueOf(view.getContentDescription()))).performClick();
        button(viewer, "Перо").performClick();
        View root = viewer.getWindow().getDecorView();
        // The whole window is drawn once onto an offscreen bitmap the size of the decor view
        // before the stroke is dispatched.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        float x = viewer.ink.getWidth() / 2f, y = viewer.ink.getHeight() / 2f;
        // One stroke from the ink view's centre: down at (x, y), move to (x+30, y+30), up at
        // (x+60, y+60).
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 30}, {MotionEvent.ACTION_UP, 60}}) {
            // obtain takes down time, event time, action, x, y and meta state; each event is
            // recycled after dispatch.
            MotionEvent event = MotionEvent.obtain(0, 0, step[0], x + step[1], y + step[1], 0);
            viewer.ink.dispatchTouchEvent(event);
            event.recycle();
        }
        button(viewer, "Отправить").performClick();
        // Sending closes the viewer first; the marked-up copy then has to appear, uploaded, in the
        // chat the viewer was opened from.
        waitFor("the marked-up copy queued", viewer::isFinishing);
        waitFor("the marked-up copy sent", () -> received.last.contains("Разметка.pdf") && !received.last.contains("localFile")
                && !received.last.contains("\"state\":\"queued\""));
        close(received);

        // Alice gets both pages back, the pen's red on the second only.
        StageSession.save(app, aliceToken);
        NetworkChatActivity back = open(bobDevice);
        waitFor("the marked-up copy received", () -> back.last.contains("Разметка.pdf"));
        Intent markup = viewerOf(back, clickable(find(back, TextView.class, view -> "Разметка.pdf".contentEquals(view.getText()))));
        // The file extra is a path relative to MediaTransfer.root, the same convention assertOpens
        // relies on.
        try (PDDocument document = Loader.loadPDF(new File(MediaTransfer.root(app), markup.getStringExtra("file")))) {
            assertEquals(2, document.getNumberOfPages());
            PDFRenderer pages = new PDFRenderer(document);
            // Page index 0 must be free of the pen colour and index 1 must contain it, so the
            // stroke landed only on the page being viewed.
            assertFalse(hasPenColour(pages.renderImage(0)));
            assertTrue(hasPenColour(pages.renderImage(1)));
        }
        close(back);
    }

    /**
     * Scans every pixel until one lies within 11 on each channel of the RGB triple e8/3b/40;
     * getRGB returns packed ARGB, which Color.red, green and blue read directly.
     */
    private static boolean hasPenColour(BufferedImage page) {
        for (int y = 0; y < page.getHeight(); y++) for (int x = 0; x < page.getWidth(); x++) {
            int pixel = page.getRGB(x, y);
            if (Math.abs(Color.red(pixel) - 0xe8) < 12 && Math.abs(Color.green(pixel) - 0x3b) < 12 && Math.abs(Color.blue(pixel) - 0x40) < 12) return true;
        }
        return false;
    }

    @Test
    public void threePhotosSentTogetherShowAsOneAlbumGrid() throws Exception {
        StageSession.save(app, aliceToken);
        NetworkChatActivity chat = open(bobDevice);
        // Three photos of different shapes (40x30, 30x40, 50x50) are picked in one picker result.
        pick(chat, 1, shared(jpeg(40, 30), "1.jpg", "image/jpeg"), shared(jpeg(30, 40), "2.jpg", "image/jpeg"),
                shared(jpeg(50, 50), "3.jpg", "image/jpeg"));
        waitFor("three prepared drafts", () -> chat.attachments.size() == 3
                && chat.attachments.stream().allMatch(file -> file.optBoolean("prepared")));
        chat.send.performClick();
        // Three occurrences of the "attachment" key split the text into four pieces, so this waits
        // for all three attachments in chat.last.
        waitFor("album sent", () -> chat.last.split("\"attachment\"").length == 4);
        close(chat);

        StageSession.save(app, bobToken);
        NetworkChatActivity received = open(aliceDevice);
        waitFor("album received", () -> received.last.split("\"album\"").length == 4);
        // The album must render as exactly one view tagged "album-grid" holding all three images.
        List<View> grids = all(received.messages, view -> "album-grid".equals(view.getTag()));
        assertEquals(1, grids.size());
        assertEquals(3, all(grids.get(0), view -> view instanceof ImageView).size());
        close(received);
    }

    @Test
    public void aCancelledUploadStopsAndCanBeRetried() throws Exception {
        StageSession.save(app, aliceToken);
        NetworkChatActivity chat = open(bobDevice);
        pick(chat, 2, shared("проект договора".getBytes(), "Проект.txt", "text/plain"));
        waitFor("a prepared draft", () -> chat.attachments.size() == 1 && chat.attachments.get(0).optBoolean("prepared"));
        // The draft id is what the server logs as "media stored <id>" once the upload lands.
        String id = chat.attachments.get(0).optString("id");
        chat.send.performClick();
        // Only what is due runs here; the next poll, which would upload, waits on the clock.
        waitWithoutPolling("the pending row", () -> button(chat, "Отменить") != null);
        // Cancel is tapped before the clock has moved, so the upload has not yet run.
        button(chat, "Отменить").performClick();
        waitWithoutPolling("the cancel", () -> button(chat, "Повторить") != null);
        // Advancing the clock six seconds lets any scheduled polls run; the retry button still
        // showing and no stored-media line prove they did not resume the cancelled upload.
        idle(6000);
        assertTrue(button(chat, "Повторить") != null);
        assertFalse(server.log.contains("media stored " + id));

        button(chat, "Повторить").performClick();
        // waitFor moves the clock again, so after the retry the upload runs and reaches the
        // server.
        waitFor("the upload", () -> server.log.contains("media stored " + id));
        waitFor("the message", () -> button(chat, "Повторить") == null && button(chat, "Отменить") == null
                && chat.last.contains("\"attachment\""));
        close(chat);
    }

    @Test
    public void aSearchForAChatNameInOtherLetterCaseFindsIt() throws Exception {
        StageSession.save(app, aliceToken);
        // Without a peer, open waits only for the transport; the chat is then chosen by typing
        // Bob's email and tapping open.
        NetworkChatActivity chat = open(null);
        chat.email.setText(bob.email);
        chat.open.performClick();
        waitFor("the chat", () -> !chat.remote.isEmpty());
        chat.input.setText("Привет");
        chat.send.performClick();
        waitFor("the message", () -> chat.last.contains("Привет"));
        close(chat);
        // Added to screens so close can find and destroy its controller.
        ActivityController<UnifiedSearchActivity> search = Robolectric.buildActivity(UnifiedSearchActivity.class,
                new Intent(app, UnifiedSearchActivity.class)).setup();
        screens.add(search);
        // The query is typed only after the history has loaded.
        waitFor("the history", () -> !search.get().loading);
        // The query changes the case of every letter against the stored name, yet the row "Боб
        // Петров  ›" must appear after the 100 ms idle.
        search.get().query.setText("БОБ пЕТРОВ");
        idle(100);
        assertTrue(shownTexts(search.get()).contains("Боб Петров  ›"));
        close(search.get());
    }

    // ------------------------------------------------------------------ the screens

    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * The peerId extra is set only for a non-null peer; with one, open also waits until the chat's
     * remote side is known.
     */
    private NetworkChatActivity open(String peer) throws Exception {
        Intent intent = new Intent(app, NetworkChatActivity.class);
        if (peer != null) intent.putExtra("peerId", peer);
        ActivityController<NetworkChatActivity> controller = Robolectric.buildActivity(NetworkChatActivity.class, intent).setup();
        screens.add(controller);
        NetworkChatActivity chat = controller.get();
        waitFor("the chat", () -> chat.transport != null && (peer == null || !chat.remote.isEmpty()));
        return chat;
    }

    private void close(Activity activity) {
        // Controllers are matched by identity to the activity; an activity never added to screens
        // is left running, but the looper is still idled.
        for (ActivityController<?> controller : screens) if (controller.get() == activity) controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps "+", chooses the menu item (1 photos and videos, 2 files) and answers the picker with the uris. */
    private void pick(NetworkChatActivity chat, int item, Uri... uris) {
        find(chat, Button.class, view -> "Добавить вложение".contentEquals(String.valueOf(view.getContentDescription()))).performClick();
        // The latest dialog is the menu the "+" tap just opened.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(item);
        // The picker intent is taken from the queue of activities started for a result and
        // answered with a ClipData: the first uri creates the clip, each further uri is added as
        // an item.
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        ClipData clip = ClipData.newRawUri("picked", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, result);
    }

    /** A file as another app would share it: this phone's media provider with a display name and type. */
    private Uri shared(byte[] content, String name, String mime) throws Exception {
        // A random UUID with a ".source" suffix keeps each shared file distinct within the
        // MediaTransfer directory.
        File file = MediaTransfer.file(app, UUID.randomUUID().toString(), ".source");
        Files.write(file.toPath(), content);
        // shareUri attaches the display name and MIME type the chat later shows and hands to the
        // viewer.
        return ConversationFiles.shareUri(file, name, mime);
    }

    /** Taps the bubble, follows the viewer intent it starts and checks the viewer accepts the decrypted file. */
    private void assertOpens(NetworkChatActivity chat, View bubble, String name, String mime, byte[] original) throws Exception {
        Intent viewer = viewerOf(chat, bubble);
        assertEquals(name, viewer.getStringExtra("name"));
        assertEquals(mime, viewer.getStringExtra("mime"));
        // The file the viewer would read must equal the original byte for byte, which checks the
        // encrypt, upload, download and decrypt round trip.
        assertArrayEquals(original, Files.readAllBytes(new File(MediaTransfer.root(app), viewer.getStringExtra("file")).toPath()));
        MediaViewerActivity shown = Robolectric.buildActivity(MediaViewerActivity.class, viewer).setup().get();
        // After 100 ms of looper time the viewer must still be open, meaning it accepted the file.
        idle(100);
        assertFalse(shown.isFinishing());
        shown.finish();
    }

    /** Taps the bubble and returns the viewer intent it starts. */
    private static Intent viewerOf(NetworkChatActivity chat, View bubble) throws Exception {
        while (shadowOf(chat).getNextStartedActivity() != null) shadowOf(Looper.getMainLooper()).idle();
        // Any activities started before this are drained in the line above, so the one read after
        // the tap is the one this tap started.
        bubble.performClick();
        // peek waits without consuming, so the get below still returns the started intent.
        waitFor("the viewer", () -> shadowOf(chat).peekNextStartedActivity() != null);
        return shadowOf(chat).getNextStartedActivity();
    }

    // ------------------------------------------------------------------ helpers

    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Each pixel gets red 4x, green 4y and blue 128; for the sizes used here (at most 64 wide
        // and 50 high) channels stay in range, e.g. x = 63 gives red 252.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) bitmap.setPixel(x, y, Color.rgb(x * 4, y * 4, 128));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Advances the main looper's clock by the given time and runs every task that becomes due.
     */
    private static void idle(long millis) { ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS); }

    /** Runs the main looper (its clock moving, so the screens' polls run) until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // The limit is 90 s of wall time; each round moves looper time 250 ms and sleeps 25 ms so
        // work on other threads can progress. The failure message quotes the latest toast.
        long end = System.currentTimeMillis() + 90_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no " + what + " (last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ")");
            idle(250);
            Thread.sleep(25);
        }
    }

    /**
     * Runs only tasks already due, never moving the clock, so timed polls stay pending; gives up
     * after 30 s of wall time.
     */
    private static void waitWithoutPolling(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /**
     * Depth-first and parent before children, with the root included, so index 0 is the first
     * match in layout order.
     */
    private static List<View> all(View root, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        if (test.test(root)) found.add(root);
        if (root instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i), test));
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(Activity activity, Class<T> type, Predicate<T> test) {
        // Returns null when nothing matches; tests rely on that through button to mean "not on
        // screen".
        List<View> found = all(activity.getWindow().getDecorView(), view -> type.isInstance(view) && test.test((T) view));
        return found.isEmpty() ? null : (T) found.get(0);
    }

    private static Button button(Activity activity, String text) {
        // Only shown buttons match, so a hidden "Повторить" or "Отменить" counts as absent.
        return find(activity, Button.class, view -> text.contentEquals(view.getText()) && view.isShown());
    }

    private static String shownTexts(Activity activity) {
        StringBuilder out = new StringBuilder();
        // EditText views are skipped so typed input, such as the search query, never matches an
        // expected result text.
        for (View view : all(activity.getWindow().getDecorView(), view -> view instanceof TextView && !(view instanceof EditText)))
            out.append(((TextView) view).getText()).append('\n');
        return out.toString();
    }
}
