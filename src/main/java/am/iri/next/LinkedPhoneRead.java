/*
 * Applies read-sync events from linked devices to one-to-one inbox rows held in a key-value Store.
 * sync checks a page of events against the committed cursor and stores each as
 * "seen-wire402:<sender>:<id>". When the matching inbox row is found, it marks that row read
 * through message. message also indexes each incoming message, so a read event stored before its
 * message arrives is applied once the message is indexed. receipt separately checks a delivery
 * receipt against an inbox row.
 */
package am.iri.next;

import org.json.JSONArray;
import org.json.JSONObject;

/** Linked-read cursor and index rules for the phone client. */
final class LinkedPhoneRead {
	interface Store {
		JSONObject get(String key) throws Exception;

		void put(String key, JSONObject value) throws Exception;
	}

	/**
	 * Accepts only a whole, finite, non-negative JSON number up to 2^53-1: 3.0 gives 3, while 3.5,
	 * -1 or "3" throw.
	 */
	static long integer(Object value) throws Exception {
		if (!(value instanceof Number)) throw new IllegalArgumentException("invalid_read_sync");
		Number number = (Number) value;
		double raw = number.doubleValue();
		if (!Double.isFinite(raw) || raw < 0
				|| raw > 9_007_199_254_740_991.0
				|| raw != Math.floor(raw))
			throw new IllegalArgumentException("invalid_read_sync");
		return number.longValue();
	}

	static long cursor(Store store) throws Exception {
		JSONObject row = store.get("linked-read-cursor402");
		// With no stored cursor, the cursor starts at 0.
		return row == null ? 0 : integer(row.get("value"));
	}

	/**
	 * The event's sender is matched against the row's wireSender and its authorUser against
	 * linkedAuthorUser; the final uuid check rules out rows without an author.
	 */
	static boolean applies(JSONObject event, JSONObject inbox) {
		return event != null && inbox != null && !inbox.has("group")
				&& !inbox.optBoolean("linkedOwn")
				&& !inbox.optBoolean("archived")
				&& event.optString("id").equals(inbox.optString("id"))
				&& event.optString("sender").equals(inbox.optString(
						"wireSender"))
				&& event.optString("authorUser").equals(inbox.optString(
						"linkedAuthorUser"))
				&& LinkedOwnCopy.uuid(inbox.optString("linkedAuthorUser"));
	}

	/** Indexes an incoming linked message by its wire sender and marks it
	 * read when a matching read event is already stored. */
	static boolean message(Store store, JSONObject inbox) throws Exception {
		String sender = inbox.optString("wireSender");
		String id = inbox.optString("id");
		String peer = inbox.optString("sender");
		if (!LinkedOwnCopy.uuid(sender) || !LinkedOwnCopy.uuid(id)
				|| !LinkedOwnCopy.uuid(peer))
			return false;
		// The index is written even when no read event is pending, so a later sync finds the peer
		// through it.
		store.put("linked-incoming402:" + sender + ":" + id,
				new JSONObject().put("peer", peer));
		JSONObject pending = store.get("seen-wire402:" + sender + ":" + id);
		if (!applies(pending, inbox)) return false;
		store.put("seen:" + peer + ":" + id,
				new JSONObject().put("id", id).put("accountRead", true));
		return true;
	}

	/**
	 * committed is the last sequence already applied.
	 */
	static void sync(Store store, JSONObject body, long committed) throws Exception {
		if (body == null) throw new IllegalArgumentException("missing_read_sync");
		JSONArray events = body.getJSONArray("events");
		long cursor = integer(body.get("cursor"));
		if (events.length() > 500 || cursor < committed
				|| !(body.get("more") instanceof Boolean))
			throw new IllegalArgumentException("invalid_read_sync");
		for (int i = 0; i < events.length(); i++) {
			JSONObject event = events.getJSONObject(i);
			long sequence = integer(event.get("seq"));
			long readAt = integer(event.get("readAt"));
			String sender = event.getString("sender");
			String id = event.getString("id");
			String authorUser = event.getString("authorUser");
			// Since committed advances with each event, sequences must rise strictly within
			// (committed, cursor]. With committed 10 and cursor 13, the sequence 11, 12, 13
			// passes, while 11, 11 fails.
			if (sequence <= committed || sequence > cursor || readAt <= 0
					|| !LinkedOwnCopy.uuid(sender)
					|| !LinkedOwnCopy.uuid(id)
					|| !LinkedOwnCopy.uuid(authorUser))
				throw new IllegalArgumentException("invalid_read_sync");
			String key = "seen-wire402:" + sender + ":" + id;
			JSONObject pending = store.get(key);
			// A repeated event for the same message may only restate the same author.
			if (pending != null
					&& !authorUser.equals(pending.optString("authorUser")))
				throw new IllegalArgumentException("read_author_conflict");
			store.put(key, event);
			JSONObject index = store.get("linked-incoming402:" + sender + ":" + id);
			// Without a per-message index, the peer comes from the author's linked-chat row.
			if (index == null)
				index = store.get("linked-chat:" + authorUser);
			if (index != null) {
				JSONObject inbox = store.get("inbox:" + index.optString("peer") + ":" + id);
				if (applies(event, inbox)) message(store, inbox);
			}
			committed = sequence;
		}
		// The page must end exactly at its cursor: sequences 11, 12 with cursor 13 fail here.
		if (cursor != committed) throw new IllegalArgumentException("invalid_read_cursor");
		// Taking the maximum keeps the stored cursor from moving back.
		store.put("linked-read-cursor402", new JSONObject().put("value", Math.max(cursor(store), cursor)));
	}

	private static long optionalTime(JSONObject receipt, String field) throws Exception {
		// A missing field or JSON null counts as 0.
		return receipt.isNull(field) ? 0 : integer(receipt.get(field));
	}

	/** Accepts a receipt only for a matching 1:1 linked row. */
	static boolean receipt(JSONObject body, JSONObject inbox, String expectedPeer) throws Exception {
		if (inbox == null || inbox.has("group")
				|| !LinkedOwnCopy.uuid(body.optString("id"))
				|| !body.optString("id").equals(inbox.optString("id")))
			return false;
		String sender = inbox.optString("linkedSource", expectedPeer);
		String chat = inbox.optString("linkedPeer", inbox.optString("recipient"));
		if (!sender.equals(body.optString("sender"))
				|| !chat.equals(body.optString("recipient")))
			return false;
		long delivered = optionalTime(body, "delivered");
		long notified = optionalTime(body, "notification_at");
		long read = optionalTime(body, "read_at");
		// A receipt needs a delivery or notification time, and a read time needs a delivery time.
		// Delivered 0, notified 5 and read 7 is refused; delivered 3 and read 7 is accepted.
		return (delivered > 0 || notified > 0)
				&& (read == 0 || delivered > 0);
	}
}
