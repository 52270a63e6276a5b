/*
 * Tests CallEndQueue against an in-memory Backend. enqueue records an end for a call and a peer.
 * flush(backend, now) delivers each pending end through seal and send, then saves what is left
 * under "items". An ordinary send failure keeps the end for a later flush once a delay has passed;
 * a failure the backend reports as missing drops it; and an end enqueued a day or more before the
 * flush time expires unsent.
 */
package am.iri.next;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The persisted call-end queue (J6). Its backend in the app is PersonalCalls.endQueue, which cannot
 * compile yet; this one keeps the store in memory and fails sends on request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallEndQueueTest {
    static final String ROOM = "6f1c2b9e-3d4a-4c5b-8e7f-0a1b2c3d4e5f", PEER = "0e9d8c7b-6a5f-4e3d-9c2b-1a0f9e8d7c6b";

    /**
     * Backend held in memory: save keeps the queue, send records each body, and failure makes the
     * next send throw.
     */
    static final class Store implements CallEndQueue.Backend {
        JSONObject stored;
        Exception failure;
        final List<JSONObject> sent = new ArrayList<>();

        @Override public JSONObject load() { return stored; }
        /**
         * Saves a copy made through a JSON text round trip, so stored holds what was saved, not
         * later changes to the queue's own object.
         */
        @Override public void save(JSONObject value) throws Exception { stored = new JSONObject(value.toString()); }
        @Override public JSONObject seal(String to, String id, JSONObject signal) throws Exception {
            return new JSONObject().put("recipient", to).put("id", id).put("signal", signal);
        }
        @Override public void send(JSONObject body) throws Exception {
            // The failure is thrown once and then cleared, so only the first send after it is set
            // fails.
            if (failure != null) { Exception e = failure; failure = null; throw e; }
            sent.add(body);
        }
        /**
         * Only Gone counts as the server no longer knowing the call; an IOException is kept for a
         * retry.
         */
        @Override public boolean missing(Exception e) { return e instanceof Gone; }
    }

    static final class Gone extends Exception { }

    @Test
    public void anEndThatFailedIsKeptAndDeliveredOnceItsDelayHasPassed() throws Exception {
        Store store = new Store();
        CallEndQueue.enqueue(store, ROOM, PEER);
        // A second enqueue for the same room and peer adds no item: after the failed flush the
        // store holds one.
        CallEndQueue.enqueue(store, ROOM, PEER);
        store.failure = new IOException("offline");
        long now = System.currentTimeMillis();
        CallEndQueue.flush(store, now);
        assertEquals(0, store.sent.size());
        assertEquals(1, store.stored.getJSONArray("items").length());
        String id = store.stored.getJSONArray("items").getJSONObject(0).getString("id");

        // One second after the failed attempt is too early; at two seconds the end goes out,
        // keeping the id from its first try.
        CallEndQueue.flush(store, now + 1_000);
        assertEquals(0, store.sent.size());
        CallEndQueue.flush(store, now + 2_000);
        assertEquals(1, store.sent.size());
        JSONObject body = store.sent.get(0);
        assertEquals(ROOM, body.getString("call"));
        assertEquals("end", body.getString("action"));
        assertEquals(PEER, body.getJSONObject("packet").getString("recipient"));
        assertEquals(id, body.getJSONObject("packet").getString("id"));
        assertEquals("end", body.getJSONObject("packet").getJSONObject("signal").getString("action"));
        assertEquals(0, store.stored.getJSONArray("items").length());
    }

    @Test
    public void aCallTheServerNoLongerKnowsIsDroppedAndOldEndsExpire() throws Exception {
        Store store = new Store();
        CallEndQueue.enqueue(store, ROOM, PEER);
        store.failure = new Gone();
        // Gone makes missing true, so the item is dropped at once instead of waiting for a retry.
        CallEndQueue.flush(store, System.currentTimeMillis());
        assertEquals(0, store.stored.getJSONArray("items").length());

        CallEndQueue.enqueue(store, ROOM, PEER);
        // 25 * 3600_000 ms is 25 hours: an end that old is removed with no send, though the
        // failure was already used up.
        CallEndQueue.flush(store, System.currentTimeMillis() + 25 * 3600_000L);
        assertEquals(0, store.sent.size());
        assertEquals(0, store.stored.getJSONArray("items").length());
    }
}
