/*
 * Exercises group chats end to end against the server, with several people signed in on one
 * emulated phone in turn through People.switchTo. The tests create groups and send text, photos,
 * albums, a location and a voice note. They also add and remove members, rename a group, delete a
 * message for everyone and leave. Each test drives GroupActivity screens by tapping labelled views
 * and filling dialogs, then switches to another member and opens the same group id to see what
 * arrived. Several waits count the server log's "group batch" lines for the group to know when
 * sending has finished.
 */
package am.iri.next;

import static am.iri.next.People.member;
import static am.iri.next.People.tap;
import static am.iri.next.People.texts;
import static am.iri.next.People.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import standin.MessengerServer;

/** The group chat from where a user starts it: three people take turns on this phone. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    private People people;

    @BeforeClass public static void serverFirst() throws Exception { StandIn.server(); }

    @After public void close() { if (people != null) people.closeAll(); }

    /** The creator's "new group" screen: name, members picked by address, then "Создать группу". */
    private String create(MessengerServer.Device creator, String name, MessengerServer.Device... members) throws Exception {
        people.switchTo(creator);
        GroupActivity screen = people.start(GroupActivity.class, new Intent(people.app, GroupActivity.class));
        waitFor("the form", () -> texts(screen).contains("Выбрать участников"));
        for (MessengerServer.Device member : members) pick(screen, "Выбрать участников", member);
        ((EditText) People.all(screen.getWindow().getDecorView(), v -> v instanceof EditText && "Название группы".contentEquals(((EditText) v).getHint())).get(0)).setText(name);
        tap(screen, "Создать группу");
        // A non-empty gid with a composer present marks the group as created; the same screen then
        // serves as its chat.
        waitFor("the group", () -> !screen.gid.isEmpty() && screen.draft != null);
        return screen.gid;
    }

    /** Taps the screen's button for the member picker, finds the person by address and adds him. */
    private static void pick(GroupActivity screen, String button, MessengerServer.Device member) throws Exception {
        tap(screen, button);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        View form = shadowOf(picker).getView();
        People.first(form, EditText.class).setText(member.account.email);
        tap(form, "Найти пользователя");
        // The search result appears as a checkbox row, and only the first one is ticked.
        waitFor("the person found", () -> !People.all(form, v -> v instanceof CheckBox).isEmpty());
        People.first(form, CheckBox.class).setChecked(true);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the dialog to close and the name to be listed, so a following pick starts with
        // a fresh dialog.
        waitFor("the member listed", () -> !picker.isShowing() && texts(screen).contains(member.account.name));
    }

    @Test
    public void aGroupIsCreatedWithTwoMembersAndMessagesAPhotoAndALocationGoBothWays() throws Exception {
        people = new People();
        MessengerServer.Device anna = people.person("Анна"), boris = people.person("Борис"), vera = people.person("Вера");
        String gid = create(anna, "Проект", boris, vera);
        // create leaves the new group's screen as the current activity.
        GroupActivity chat = (GroupActivity) people.current();
        byte[] photo = People.jpeg(48, 36);
        // Menu item 1 starts an activity for a result, which the test answers with the shared JPEG
        // as clip data.
        attach(chat, 1);
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("picked", shared(photo, "Объект.jpg")));
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, picked);
        // Sending waits until the single attachment is marked prepared.
        waitFor("the prepared photo", () -> chat.attachments.size() == 1 && chat.attachments.get(0).optBoolean("prepared"));
        say(chat, "Фото с объекта");

        people.switchTo(boris);
        GroupActivity boriss = open(gid);
        waitFor("Anna's photo", () -> texts(boriss).contains("Фото с объекта\n") && texts(boriss).contains("Объект.jpg\n"));
        assertTrue(texts(boriss).contains("Анна\n"));
        JSONObject received = ConversationFiles.attachment(row(boriss, "Фото с объекта"));
        // The received attachment's local file must hold exactly the sent JPEG bytes.
        assertArrayEquals(photo, java.nio.file.Files.readAllBytes(ConversationFiles.file(people.app, received).toPath()));
        // Menu item 3 starts LocationPickerActivity, as the assertion below checks.
        attach(boriss, 3);
        Intent pick = shadowOf(boriss).getNextStartedActivityForResult().intent;
        assertEquals(LocationPickerActivity.class.getName(), pick.getComponent().getClassName());
        String point = pickPoint(pick, 55.751244, 37.618423);
        shadowOf(boriss).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("locationText", point));
        // The point goes as its own message, accepted once its stored state is no longer "queued".
        waitFor("the point sent", () -> accepted(boriss, point));
        say(boriss, "Привет от Бориса");

        people.switchTo(anna);
        GroupActivity annas = open(gid);
        // The location row shows a label line and then latitude,longitude as picked.
        waitFor("Boris's point and reply", () -> texts(annas).contains("📍 Местоположение\n55.751244,37.618423\n")
                && texts(annas).contains("Привет от Бориса\n"));
        assertEquals("Проект", annas.title.getText().toString());
    }

    @Test
    public void aCaptionedAlbumShowsItsCaptionAtTheOtherMemberWhateverOrderItsPhotosAreRelayedIn() throws Exception {
        people = new People();
        MessengerServer.Device anna = people.person("Анна"), boris = people.person("Борис");
        GroupActivity chat = photos(anna, boris);
        String gid = chat.gid;
        // The sender's queue goes out in the order of the photos' ids: the captioned photo, the
        // first one picked, is relayed first, second and last in turn.
        for (int album = 0; album < 3; album++) {
            for (int photo = 0; photo < 3; photo++)
                addPhoto(chat, String.format("%08x-0000-4000-8000-%012x", album, (photo + album) % 3), "Фото.jpg");
            waitFor("the prepared photos", () -> chat.attachments.stream().allMatch(item -> item.optBoolean("prepared")));
            say(chat, "Подпись " + album);
            // The count grows by three per album on top of one earlier batch for the group: 4, 7,
            // then 10.
            long batches = 4 + 3 * album;
            waitFor("the album sent", () -> people.server.log.stream().filter(line -> line.startsWith("group batch") && line.contains(gid)).count() == batches);
        }

        people.switchTo(boris);
        GroupActivity boriss = open(gid);
        waitFor("three albums of three photos", () -> {
            // Albums are found by the "album-grid" tag; there must be three, each with three image
            // tiles.
            List<View> grids = People.all(boriss.getWindow().getDecorView(), v -> "album-grid".equals(v.getTag()));
            return grids.size() == 3 && grids.stream().allMatch(grid -> People.all(grid, v -> v instanceof ImageView).size() == 3);
        });
        for (int album = 0; album < 3; album++) assertTrue(texts(boriss), texts(boriss).contains("Подпись " + album + "\n"));
    }

    /**
     * GroupChat reads Robolectric's clock (its calls are instrumented), which stands still while the
     * main looper runs without moving it (StandIn.until): the send loop queues the photos at one time.
     */
    @Test
    @Config(instrumentedPackages = "am.iri.next.GroupChat")
    public void aCaptionedAlbumWhosePhotosAreQueuedAtOneTimeShowsInThePickedOrderWithItsCaption() throws Exception {
        people = new People();
        MessengerServer.Device anna = people.person("Анна"), boris = people.person("Борис");
        GroupActivity chat = photos(anna, boris);
        String gid = chat.gid;
        // Picked against the order of their ids, which would settle a tie of times.
        String prefix = UUID.randomUUID().toString().substring(0, 24);
        for (int photo = 0; photo < 3; photo++) addPhoto(chat, prefix + String.format("%012x", 2 - photo), "Фото " + photo);
        waitFor("the prepared photos", () -> chat.attachments.stream().allMatch(item -> item.optBoolean("prepared")) && chat.draft != null);
        chat.draft.setText("Подпись");
        tap(chat, "Отправить");
        // StandIn.until runs the looper until the draft's attachments are gone, with the clock
        // standing still as noted above.
        StandIn.until(() -> chat.attachments.isEmpty());
        // Four batches: the earlier one plus the three photos.
        waitFor("the album sent", () -> people.server.log.stream().filter(line -> line.startsWith("group batch") && line.contains(gid)).count() == 4);
        waitFor("the album in order", () -> album(chat).equals("Фото 0, Фото 1, Фото 2") && texts(chat).contains("Подпись\n"));

        people.switchTo(boris);
        GroupActivity boriss = open(gid);
        waitFor("the album in order at Boris", () -> album(boriss).equals("Фото 0, Фото 1, Фото 2") && texts(boriss).contains("Подпись\n"));
    }

    /** Anna's open chat of a new group "Фото" with Boris. */
    private GroupActivity photos(MessengerServer.Device anna, MessengerServer.Device boris) throws Exception {
        String gid = people.group(anna, "Фото", new MessengerServer.Device[] {boris}, null);
        people.switchTo(anna);
        return open(gid);
    }

    /** A JPEG picked into the chat's draft under the media id and name. */
    private void addPhoto(GroupActivity chat, String id, String name) throws Exception {
        // The JPEG is written where MediaTransfer.file puts id + ".source", the name that
        // localFile refers to.
        java.nio.file.Files.write(MediaTransfer.file(people.app, id, ".source").toPath(), People.jpeg(40, 30));
        chat.addAttachment(new JSONObject().put("id", id).put("localFile", id + ".source")
                .put("mime", "image/jpeg").put("name", name).put("original", false));
    }

    /** The photos of the screen's first album grid, by name. */
    private static String album(GroupActivity chat) {
        // Returns an empty string when no album is drawn. The tiles' content descriptions carry
        // the photo names.
        List<View> grids = People.all(chat.getWindow().getDecorView(), v -> "album-grid".equals(v.getTag()));
        return grids.isEmpty() ? "" : String.join(", ", People.all(grids.get(0), v -> v instanceof ImageView).stream()
                .map(tile -> String.valueOf(tile.getContentDescription())).toList());
    }

    @Test
    public void aMemberAddedFromTheGroupSettingsOpensTheGroupFromHisChatListAndWrites() throws Exception {
        people = new People();
        MessengerServer.Device anna = people.person("Анна"), boris = people.person("Борис"), vera = people.person("Вера");
        // The group starts with one message, "Добро пожаловать", already posted.
        String gid = people.group(anna, "Клуб", new MessengerServer.Device[] {boris}, null, "Добро пожаловать");
        people.switchTo(anna);
        GroupActivity chat = open(gid);
        waitFor("the chat", () -> chat.group != null && !chat.busy);
        tap(chat, "Участники и настройки группы");
        waitFor("the settings", () -> !chat.busy && texts(chat).contains("Добавить участников"));
        // A member is added from the settings through the same picker used on creation.
        pick(chat, "Добавить участников", vera);
        tap(chat, "К сообщениям");
        say(chat, "Вера теперь с нами");

        // Vera's chat list takes the group's packets while the chat, opened from it, asks the server.
        people.switchTo(vera);
        MainActivity list = people.start(MainActivity.class, StandIn.launcher());
        // The group's row in the list is the view tagged with its id.
        waitFor("the group in the list", () -> list.library != null && list.library.rows != null && list.library.rows.findViewWithTag(gid) != null);
        list.library.rows.findViewWithTag(gid).performClick();
        GroupActivity veras = people.start(GroupActivity.class, People.started(list, GroupActivity.class));
        waitFor("the welcome", () -> texts(veras).contains("Вера теперь с нами\n"));
        say(veras, "Спасибо!");
    }

    @Test
    public void anAdminAppointsRemovesAndRenamesAndAnEmptyNameIsRefused() throws Exception {
        people = new People();
        MessengerServer.Device anna = people.person("Анна"), boris = people.person("Борис"), vera = people.person("Вера");
        people.switchTo(anna);
        GroupActivity form = people.start(GroupActivity.class, new Intent(people.app, GroupActivity.class));
        waitFor("the form", () -> texts(form).contains("Создать группу"));
        // Creating with no name is refused on the form itself through an error on the name field.
        // The group is then made by create() on a new screen.
        tap(form, "Создать группу");
        assertEquals("Введите название группы", String.valueOf(form.name.getError()));
        String gid = create(anna, "Склад", boris, vera);
        GroupActivity chat = (GroupActivity) people.current();
        tap(chat, "Участники и настройки группы");
        // In the member's menu, index 0 makes him an admin and index 1 asks to remove him; the
        // removal is confirmed with the positive button.
        member(chat, "Борис", 0);
        waitFor("Boris an admin", () -> texts(chat).contains("Борис · Администратор\n"));
        member(chat, "Вера", 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("Vera removed", () -> !texts(chat).contains("Вера"));
        tap(chat, "Изменить название");
        AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(naming).getView()).setText("   ");
        naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the refusal", () -> texts(chat).contains("Не удалось выполнить"));
        tap(chat, "Изменить название");
        naming = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(naming).getView()).setText("Склад №2");
        naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty status means nothing is left over from the refused attempt.
        waitFor("the new name", () -> chat.title.getText().toString().equals("Склад №2") && chat.status.length() == 0);
        waitFor("the change sent", () -> people.server.log.stream().filter(line -> line.startsWith("group batch") && line.contains(gid)).count() == 4);

        people.switchTo(boris);
        GroupActivity boriss = open(gid);
        waitFor("the new name at Boris", () -> boriss.group != null && "Склад №2".equals(boriss.group.optString("name")));
        tap(boriss, "Участники и настройки группы");
        String details = texts(boriss);
        // Boris's settings must start with the new name, show him as himself and an admin, and not
        // list Vera.
        assertTrue(details, details.startsWith("Склад №2\n") && details.contains("Борис · Вы · Администратор\n") && !details.contains("Вера"));
        people.switchTo(vera);
        GroupActivity veras = open(gid);
        // The removed member can still open the group and sees the notice that he is out.
        waitFor("Vera out", () -> texts(veras).contains("Вы больше не участвуете в группе. История сохранена."));
    }

    @Test
    public void aVoiceNoteRecordedByHoldingTheMicReachesTheOtherMember() throws Exception {
        people = new People();
        MessengerServer.Device anna = people.person("Анна"), boris = people.person("Борис");
        people.switchTo(anna);
        String gid;
        try (SignalTransport transport = new SignalTransport(people.app, true)) {
            // The group is created directly through GroupChat.create with a transport, not through
            // the form.
            gid = GroupChat.create(people.app, transport, "Голос", "", new JSONArray().put(boris.id));
        }
        shadowOf(people.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        GroupActivity chat = open(gid);
        waitFor("the composer", () -> chat.composeSend != null && chat.group != null && chat.group.optBoolean("active"));
        // Holding the send button records: ACTION_DOWN starts recording with a 0:00 timer, and
        // ACTION_UP after 1200 ms of looper time ends it.
        touch(chat.composeSend, MotionEvent.ACTION_DOWN);
        assertTrue(texts(chat).contains("● 0:00\n"));
        // The host records nothing: what a microphone would have written, with its length.
        java.nio.file.Files.write(chat.voiceNotes.file.toPath(), new byte[3000]);
        // The file is given a 1200 ms duration, which the receiver must show as 0:02 according to
        // the check below.
        ShadowMediaMetadataRetriever.addMetadata(chat.voiceNotes.file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1200");
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        touch(chat.composeSend, MotionEvent.ACTION_UP);
        waitFor("the voice note sent", () -> voice(chat) != null && !voice(chat).optString("state").equals("queued"));

        people.switchTo(boris);
        GroupActivity boriss = open(gid);
        waitFor("the voice note at Boris", () -> voice(boriss) != null && texts(boriss).contains("0:02\n"));
        // Exactly one play button is expected in the receiver's chat.
        assertEquals(1, People.all(boriss.getWindow().getDecorView(), v -> "Воспроизвести голосовое сообщение".contentEquals(String.valueOf(v.getContentDescription()))).size());
    }

    @Test
    public void aMessageDeletedForEveryoneShowsDeletedAndTheChatSearchFiltersRows() throws Exception {
        people = new People();
        MessengerServer.Device anna = people.person("Анна"), boris = people.person("Борис");
        String gid = people.group(anna, "Офис", new MessengerServer.Device[] {boris}, null, "Первое сообщение", "Второе сообщение");
        people.switchTo(anna);
        GroupActivity chat = open(gid);
        waitFor("the messages", () -> texts(chat).contains("Второе сообщение\n"));
        People.all(chat.getWindow().getDecorView(), v -> v instanceof android.widget.TextView
                && "Первое сообщение".contentEquals(((android.widget.TextView) v).getText())).get(0).performLongClick();
        // Menu item 4 of the long press deletes for everyone, confirmed with the positive button;
        // four batches must then be logged.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the deletion sent", () -> texts(chat).contains("⊘ Данное сообщение удалено\n")
                && people.server.log.stream().filter(line -> line.startsWith("group batch") && line.contains(gid)).count() == 4);

        people.switchTo(boris);
        GroupActivity boriss = open(gid);
        waitFor("the deletion at Boris", () -> texts(boriss).contains("⊘ Данное сообщение удалено\n") && texts(boriss).contains("Второе сообщение\n"));
        // "⌕" opens the chat search. The lower-case "второе" must still find "Второе сообщение",
        // and the deleted row must be filtered out.
        tap(boriss, "⌕");
        boriss.chatSearch.setText("второе");
        assertTrue(texts(boriss).contains("Второе сообщение\n"));
        assertTrue(!texts(boriss).contains("⊘ Данное сообщение удалено\n"));
    }

    @Test
    public void theOwnerCannotLeaveBeforeHandingOverWhileAMemberLeavesKeepingTheHistory() throws Exception {
        people = new People();
        MessengerServer.Device anna = people.person("Анна"), boris = people.person("Борис");
        String gid = people.group(anna, "Клуб", new MessengerServer.Device[] {boris}, null, "Добро пожаловать");
        // The owner goes first and is refused as the last admin; then the member leaves.
        for (MessengerServer.Device person : new MessengerServer.Device[] {anna, boris}) {
            people.switchTo(person);
            GroupActivity chat = open(gid);
            waitFor("the chat", () -> chat.group != null && chat.draft != null);
            tap(chat, "Участники и настройки группы");
            // A change asked for while the screen's job runs is dropped, so the job ends first.
            waitFor("the settings", () -> !chat.busy && texts(chat).contains("Выйти из группы"));
            tap(chat, "Выйти из группы");
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            if (person == anna) waitFor("the refusal", () -> texts(chat).contains("Последний администратор должен сначала назначить другого."));
            else {
                // The member is out once his copy of the group is no longer active; the history
                // before it stays shown.
                waitFor("the member out", () -> !chat.group.optBoolean("active"));
                tap(chat, "К сообщениям");
                assertTrue(texts(chat).contains("Добро пожаловать\n") && texts(chat).contains("Вы больше не участвуете в группе. История сохранена.\n"));
            }
        }
    }

    private static void touch(View view, int action) {
        // A one-point event at (10, 10) that uses the current uptime as both its down time and its
        // event time; it is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Reads the stored messages, not the screen, and returns the first one with a voice
     * attachment. It returns null when there is none or any error occurs.
     */
    private static JSONObject voice(GroupActivity chat) {
        try {
            JSONArray rows = GroupChat.messages(chat.t, chat.gid);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject file = ConversationFiles.attachment(rows.getJSONObject(i));
                if (file != null && file.optBoolean("voice")) return rows.getJSONObject(i);
            }
        } catch (Exception ignored) { }
        return null;
    }

    /** Taps "+" in the chat's composer and chooses the menu item. */
    private static void attach(GroupActivity chat, int item) {
        waitForQuietly(() -> chat.draft != null);
        ((ViewGroup) chat.draft.getParent()).getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void waitForQuietly(java.util.function.BooleanSupplier condition) {
        // Wraps checked exceptions from waitFor in an AssertionError, so attach needs no throws
        // clause.
        try { waitFor("the screen", condition); } catch (Exception e) { throw new AssertionError(e); }
    }

    /** The picker as the chat started it: "Моё местоположение" takes the phone's fix, "Отправить точку" returns it. */
    private String pickPoint(Intent intent, double latitude, double longitude) throws Exception {
        shadowOf(people.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationPickerActivity picker = people.start(LocationPickerActivity.class, intent);
        LocationManager manager = picker.getSystemService(LocationManager.class);
        // GPS is enabled and both location permissions are granted before the tap. A reading of
        // the given coordinates at 12 m accuracy is then delivered, which the screen reports as
        // "точность около 12 м".
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tap(picker, "Моё местоположение");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        waitFor("the fix", () -> picker.status.getText().toString().contains("точность около 12 м"));
        tap(picker, "Отправить точку");
        assertTrue(picker.isFinishing());
        // "Отправить точку" finishes the picker, and its result carries the text under
        // "locationText".
        return shadowOf(picker).getResultIntent().getStringExtra("locationText");
    }

    private static JSONObject row(GroupActivity chat, String text) throws Exception {
        // Looks for an exact text match among the screen's rows and fails the test when none
        // exists.
        for (int i = 0; i < chat.rows.length(); i++) if (text.equals(chat.rows.getJSONObject(i).optString("text"))) return chat.rows.getJSONObject(i);
        throw new AssertionError("no row " + text);
    }

    private static boolean accepted(GroupActivity chat, String text) {
        // Accepted means a stored message with exactly this text whose state is not "queued"; any
        // error reads as not yet.
        try {
            JSONArray rows = GroupChat.messages(chat.t, chat.gid);
            for (int i = 0; i < rows.length(); i++)
                if (rows.getJSONObject(i).optString("text").equals(text) && !rows.getJSONObject(i).optString("state").equals("queued")) return true;
            return false;
        } catch (Exception e) { return false; }
    }

    /** A file as another app shares it: this phone's media provider with a display name and type. */
    private Uri shared(byte[] content, String name) throws Exception {
        File file = MediaTransfer.file(people.app, UUID.randomUUID().toString(), ".source");
        java.nio.file.Files.write(file.toPath(), content);
        return ConversationFiles.shareUri(file, name, "image/jpeg");
    }

    private GroupActivity open(String gid) {
        return people.start(GroupActivity.class, new Intent(people.app, GroupActivity.class).putExtra("groupId", gid));
    }

    /** Types the text in the open group chat and sends it; returns once the server took it. */
    private GroupActivity say(GroupActivity screen, String text) throws Exception {
        // A null screen falls back to the current activity.
        GroupActivity chat = screen != null ? screen : (GroupActivity) people.current();
        // A new member's screen first draws the leaver's notice until the group turns active.
        waitFor("the composer", () -> chat.draft != null && chat.draft.isShown() && chat.group != null && chat.group.optBoolean("active"));
        chat.draft.setText(text);
        tap(chat, "Отправить");
        waitFor("the message accepted", () -> accepted(chat, text));
        return chat;
    }
}
