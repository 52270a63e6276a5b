/*
 * Drives SignalTransport end to end against the MessengerServer from StandIn, with two signed-in
 * devices whose stored session is swapped by as() before each transport opens. A test usually
 * opens a transport as one device, queues and sends or changes local state, and closes it, then
 * reopens as the peer to receive and check the snapshot, chat list or organizer. The order in
 * twoAccounts matters: server, accounts, sign-ins, then one open and close per device so both have
 * keys on the server before anything is sent. The helpers wrap the queue-then-send pattern,
 * lookups by id and the server's prekey count.
 */
package am.iri.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AuthRoutes;
import standin.MessengerServer;

/**
 * One-to-one messaging through SignalTransport as the screens use it, with two accounts on the
 * stand-in server: the stored session is switched between them (NOTES §4).
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private MessengerServer server;
    private Application app;
    private MessengerServer.Account anna, boris;
    private MessengerServer.Device annaDevice, borisDevice;

    /** The app reads the server's origin when it starts, so the server comes first. */
    @BeforeClass
    public static void serverFirst() throws Exception { StandIn.server(); }

    /**
     * Runs before every test, so each test gets fresh accounts and devices, while the server comes
     * from StandIn.server().
     */
    @Before
    public void twoAccounts() throws Exception {
        server = StandIn.server();
        app = RuntimeEnvironment.getApplication();
        anna = account("Анна");
        boris = account("Борис");
        annaDevice = server.signIn(anna);
        // Each Device carries the id used as the peer address and the token used for direct API
        // calls such as preKeys.
        borisDevice = server.signIn(boris);
        // Each account opens its store once, which registers its device keys on the server.
        as(borisDevice).close();
        // Both transports are closed at once because only one device's session is stored at a
        // time, and every later as() switches it.
        as(annaDevice).close();
    }

    private MessengerServer.Account account(String name) {
        return StandIn.account(server, name);
    }

    /** Switches the stored session to the device and opens a transport as the screens do. */
    private SignalTransport as(MessengerServer.Device device) throws Exception {
        // The session is stored before the transport is built so that the new transport works as
        // this device; callers close it with try-with-resources before switching to the other
        // device.
        StandIn.signIn(app, device);
        return new SignalTransport(app, true);
    }

    private String send(SignalTransport transport, String peer, String text) throws Exception {
        // A fresh UUID is the message id; queueDecorated stores the local row first and send then
        // transmits it, so the row exists even if sending throws, and the returned id lets row()
        // find it.
        String id = UUID.randomUUID().toString();
        transport.queueDecorated(peer, id, text, new JSONObject());
        transport.send(peer, id, text);
        return id;
    }

    /**
     * Linear scan by "id" that returns the first match or null, and the tests rely on null for a
     * row that is gone; a row without "id" makes getString throw.
     */
    private static JSONObject row(JSONArray rows, String id) throws Exception {
        for (int i = 0; i < rows.length(); i++) if (id.equals(rows.getJSONObject(i).getString("id"))) return rows.getJSONObject(i);
        return null;
    }

    private static JSONObject chat(JSONArray peers, String id) throws Exception {
        for (int i = 0; i < peers.length(); i++) if (id.equals(peers.getJSONObject(i).getString("id"))) return peers.getJSONObject(i);
        return null;
    }

    private int preKeys(MessengerServer.Device device) throws Exception {
        // Reads the device's remaining prekeys from /api/devices with its own token and no body.
        return StageSession.api(app, "/api/devices", null, device.token).getInt("preKeyCount");
    }

    @Test
    public void textTravelsEncryptedAndTurnsDeliveredThenRead() throws Exception {
        String first, second;
        // Taken before the anna account first messages boris, so the later check can count exactly
        // how many prekeys the two messages used.
        int bundleKeys = preKeys(borisDevice);
        try (SignalTransport transport = as(annaDevice)) {
            JSONObject found = transport.find(boris.email);
            assertEquals(borisDevice.id, found.getString("id"));
            first = send(transport, borisDevice.id, "Привет, Борис");
            second = send(transport, borisDevice.id, "Как дела?");
            // Before boris polls, the server has only taken the message, so the sender's row is at
            // "accepted".
            assertEquals("accepted", row(transport.snapshot(borisDevice.id), second).getString("state"));
        }
        // The second message went through the session of the first: one prekey was used.
        assertEquals(bundleKeys - 1, preKeys(borisDevice));
        try (SignalTransport transport = as(borisDevice)) {
            JSONArray received = transport.receive();
            assertEquals(2, received.length());
            JSONArray rows = transport.snapshot(annaDevice.id);
            assertEquals("Привет, Борис", row(rows, first).getString("text"));
            assertFalse(row(rows, second).getBoolean("outgoing"));
            JSONObject chat = chat(transport.peers(), annaDevice.id);
            assertEquals("Анна", chat.getString("name"));
            // The chat opened by its id before any contact is stored is titled the same way.
            assertEquals("Анна", transport.contact(annaDevice.id, false).getString("name"));
            assertEquals("Как дела?", chat.getString("preview"));
            // Both messages arrived and none has been marked seen yet, so the count is 2.
            assertEquals(2, chat.getInt("unread"));
        }
        try (SignalTransport transport = as(annaDevice)) {
            transport.receive();
            // The receipt from boris's earlier receive reaches the sender only on this poll, which
            // moves the first message from "accepted" to "delivered".
            assertEquals("delivered", row(transport.snapshot(borisDevice.id), first).getString("state"));
        }
        try (SignalTransport transport = as(borisDevice)) {
            // Marking both ids seen clears the local unread count at once; the read state reaches
            // the sender together with the reply sent next.
            transport.markSeen(annaDevice.id, new JSONArray().put(first).put(second));
            assertEquals(0, chat(transport.peers(), annaDevice.id).getInt("unread"));
            send(transport, annaDevice.id, "Хорошо");
        }
        try (SignalTransport transport = as(annaDevice)) {
            transport.receive();
            JSONArray rows = transport.snapshot(borisDevice.id);
            assertEquals("read", row(rows, first).getString("state"));
            assertEquals("read", row(rows, second).getString("state"));
            // The snapshot is ordered oldest first, so the reply sent last is the final row.
            assertEquals("Хорошо", rows.getJSONObject(rows.length() - 1).getString("text"));
        }
    }

    @Test
    public void aRetriedSendIsStoredOnce() throws Exception {
        String id;
        try (SignalTransport transport = as(annaDevice)) {
            id = send(transport, borisDevice.id, "Один раз");
            // The acceptance was lost: the message is sent again from its stored ciphertext.
            transport.removeApp("accepted:" + id);
            transport.retryPending(borisDevice.id);
            assertEquals("accepted", row(transport.snapshot(borisDevice.id), id).getString("state"));
        }
        try (SignalTransport transport = as(borisDevice)) {
            // Two polls give a duplicate copy the chance to arrive; the snapshot must still hold a
            // single row for the id.
            transport.receive();
            transport.receive();
            JSONArray rows = transport.snapshot(annaDevice.id);
            assertEquals(1, rows.length());
            assertEquals("Один раз", rows.getJSONObject(0).getString("text"));
        }
    }

    @Test
    public void aTextSentLaterThanANewerOneIsFiledByItsSendTimeWithoutLinkedRouting() throws Exception {
        // The desktop flag on the server's AuthRoutes part is off for this test only and is put
        // back in finally, because later tests use the same server.
        server.part(AuthRoutes.class).desktop = false;
        String first = UUID.randomUUID().toString(), second = UUID.randomUUID().toString();
        try (SignalTransport transport = as(annaDevice)) {
            transport.queueDecorated(borisDevice.id, first, "Первое", new JSONObject());
            transport.queueDecorated(borisDevice.id, second, "Второе", new JSONObject());
            // The first failed and goes out again after the second.
            transport.send(borisDevice.id, second, "Второе");
            transport.retryPending(borisDevice.id);
        } finally {
            server.part(AuthRoutes.class).desktop = true;
        }
        try (SignalTransport transport = as(borisDevice)) {
            transport.receive();
            JSONArray rows = transport.snapshot(annaDevice.id);
            assertEquals(first, rows.getJSONObject(0).getString("id"));
            assertEquals(second, rows.getJSONObject(1).getString("id"));
        }
    }

    @Test
    public void hiddenAndDeletedChatsChangeOnlyThisAccount() throws Exception {
        String kept, hidden;
        try (SignalTransport transport = as(annaDevice)) {
            kept = send(transport, borisDevice.id, "Остаётся у Бориса");
            hidden = send(transport, borisDevice.id, "Скрыть у меня");
            // Hiding takes the row out of this account's snapshot only, and the receiver below
            // still gets both messages.
            transport.hide(borisDevice.id, hidden, annaDevice.id);
            assertNull(row(transport.snapshot(borisDevice.id), hidden));
            // Deleting the conversation empties the snapshot and also drops the chat from peers().
            transport.deleteConversation(borisDevice.id);
            assertEquals(0, transport.snapshot(borisDevice.id).length());
            assertNull(chat(transport.peers(), borisDevice.id));
        }
        try (SignalTransport transport = as(borisDevice)) {
            transport.receive();
            JSONArray rows = transport.snapshot(annaDevice.id);
            assertEquals(2, rows.length());
            Thread.sleep(5);
            send(transport, annaDevice.id, "Новое сообщение");
        }
        try (SignalTransport transport = as(annaDevice)) {
            transport.receive();
            JSONArray rows = transport.snapshot(borisDevice.id);
            // After the deletion, only the new reply shows: the earlier message kept on boris's
            // side does not come back, and the chat returns with one unread.
            assertEquals(1, rows.length());
            assertEquals("Новое сообщение", rows.getJSONObject(0).getString("text"));
            assertEquals(1, chat(transport.peers(), borisDevice.id).getInt("unread"));
            assertNull(row(rows, kept));
        }
    }

    @Test
    public void organizerPinsArchivesAndFilesChats() throws Exception {
        try (SignalTransport transport = as(annaDevice)) {
            String folder = UUID.randomUUID().toString();
            // organize takes an action, a chat or folder id and a string value, so flags are
            // passed as "true" and "false".
            transport.organize("pin", borisDevice.id, "true");
            transport.organize("archive", borisDevice.id, "true");
            // "folder" creates a folder with an id and name, and "folderFor" files the chat under
            // that id.
            transport.organize("folder", folder, "Работа");
            transport.organize("folderFor", borisDevice.id, folder);
            JSONObject chat = transport.organizer().getJSONObject("chats").getJSONObject(borisDevice.id);
            assertTrue(chat.getBoolean("pin"));
            assertTrue(chat.getBoolean("archive"));
            assertEquals(folder, chat.getString("folder"));
            assertEquals("Работа", transport.organizer().getJSONArray("folders").getJSONObject(0).getString("name"));
            transport.organize("archive", borisDevice.id, "false");
            // Removing the folder also clears the chat's folder to an empty string and leaves the
            // folder list empty.
            transport.organize("removeFolder", folder, "");
            chat = transport.organizer().getJSONObject("chats").getJSONObject(borisDevice.id);
            assertFalse(chat.getBoolean("archive"));
            assertEquals("", chat.getString("folder"));
            assertEquals(0, transport.organizer().getJSONArray("folders").length());
        }
    }

    @Test
    public void aFailedAccountingBlockLeavesTheStoreAsItWas() throws Exception {
        try (SignalTransport transport = as(annaDevice)) {
            transport.write("accounting-book:a", new JSONObject().put("title", "До"));
            IllegalStateException refused = new IllegalStateException("Запись уже изменилась");
            try {
                // The outer block writes a record and queues an accounting op, then runs an inner
                // block that fails, then throws itself; every change in it must be undone.
                transport.accountingAtomic(() -> {
                    transport.write("accounting-book:a", new JSONObject().put("title", "После"));
                    transport.accountingQueue(borisDevice.id, new JSONObject().put("op", "result"));
                    // A failed inner block is undone on its own; the outer block goes on.
                    try {
                        transport.accountingAtomic(() -> {
                            transport.write("accounting-book:b", new JSONObject());
                            throw new IllegalArgumentException();
                        });
                    } catch (IllegalArgumentException expected) {
                        // The inner block's write is gone as soon as it throws, while the outer
                        // block keeps running.
                        assertNull(transport.read("accounting-book:b"));
                    }
                    throw refused;
                });
                fail();
            } catch (IllegalStateException thrown) {
                // accountingAtomic rethrows the block's own exception object rather than wrapping
                // it.
                assertSame(refused, thrown);
            }
            assertEquals("До", transport.read("accounting-book:a").getString("title"));
            // No key starting with "intent:" is left after the rollback, so the queued op did not
            // survive either.
            for (String key : transport.keys()) assertFalse(key, key.startsWith("intent:"));
        }
    }

    @Test
    public void aCallSignalOpensOnlyOnItsDeviceAndAgainOnTheNextPoll() throws Exception {
        JSONObject packet;
        try (SignalTransport transport = as(annaDevice)) {
            packet = transport.callSeal(borisDevice.id, UUID.randomUUID().toString(),
                    new JSONObject().put("call", "c1").put("action", "offer"));
            // The sealed packet names the recipient device.
            assertEquals(borisDevice.id, packet.getString("recipient"));
            try {
                // The sender cannot open its own packet: only the device it was sealed for can.
                transport.callOpen(borisDevice.id, packet);
                fail();
            } catch (IllegalArgumentException expected) {
                // Sealed for Boris's device, not this one.
            }
        }
        try (SignalTransport transport = as(borisDevice)) {
            // The same packet opens twice on the recipient, so opening does not use it up and a
            // later poll can open it again.
            assertEquals("offer", transport.callOpen(annaDevice.id, packet).getString("action"));
            assertEquals("c1", transport.callOpen(annaDevice.id, packet).getString("call"));
        }
    }

    @Test
    public void aMessageToWhoBlockedYouTurnsFailedAndIsNotRetriedInTheBackground() throws Exception {
        try (SignalTransport transport = as(borisDevice)) {
            // The boris account blocks the anna account through a session request, and the local
            // contact reflects it.
            transport.sessionRequest("/api/blocks", new JSONObject().put("peer", annaDevice.id).put("blocked", true));
            assertTrue(transport.contact(annaDevice.id, true).getBoolean("blocked"));
        }
        try (SignalTransport transport = as(annaDevice)) {
            String id = UUID.randomUUID().toString();
            transport.queueDecorated(borisDevice.id, id, "Ответь", new JSONObject());
            try {
                transport.send(borisDevice.id, id, "Ответь");
                fail();
            } catch (StageSession.AuthFailure refused) {
                // The server refuses with 403, which send surfaces as AuthFailure after the row
                // has been queued.
                assertEquals(403, refused.status);
            }
            assertEquals("failed", row(transport.snapshot(borisDevice.id), id).getString("state"));
            // The poll's retry leaves a failed message alone: it would throw the refusal again.
            transport.retryPending(borisDevice.id);
        }
    }

    @Test
    public void missedCallsCountUntilTheCallsTabIsSeen() throws Exception {
        long now = System.currentTimeMillis();
        // Two missed calls are put straight into the device's server data, one incoming and one
        // outgoing, older first.
        borisDevice.data.put("calls", new JSONArray()
                .put(new JSONObject().put("id", UUID.randomUUID().toString()).put("peer", annaDevice.id)
                        .put("direction", "incoming").put("missed", true).put("created", now - 2000))
                .put(new JSONObject().put("id", UUID.randomUUID().toString()).put("peer", annaDevice.id)
                        .put("direction", "outgoing").put("missed", true).put("created", now - 1000)));
        try (SignalTransport transport = as(borisDevice)) {
            // With false nothing has been stored yet; after the call with true the same two
            // entries come back with false, so false reads only what the true call kept.
            assertEquals(0, transport.callHistory(false).length());
            JSONArray history = transport.callHistory(true);
            assertEquals(2, transport.callHistory(false).length());
            // Only the incoming missed call counts toward the badge; passing true marks the calls
            // tab seen, after which the count is 0.
            assertEquals(1, transport.missedCallBadge(history, false));
            assertEquals(0, transport.missedCallBadge(history, true));
            assertEquals(0, transport.missedCallBadge(history, false));
        }
    }
}
