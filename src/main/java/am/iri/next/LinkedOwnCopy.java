/*
 * Checks and turns linked-copy messages into stored records, where a body and its wire envelope
 * both carry a "linked" object at version 1. Own copies pass through plan to build an outgoing
 * intent, and copies from others pass through incoming to build a message. Both go through
 * validate, then canonical to pick a device id, then metadata to copy the optional keys. The
 * checkExisting and checkIncoming methods compare a stored record with a newly built one on
 * redelivery and throw on any difference.
 */
package am.iri.next;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class LinkedOwnCopy {
	/**
	 * These keys are copied verbatim into stored records and compared on redelivery. Keep them in
	 * step with the allowed set in validate and the key list in LinkedPhoneDelivery.send.
	 */
	private static final String[] METADATA = {
			"attachment", "action", "reply", "references", "forwarded",
			"album", "accounting", "accountingShare",
	};

	/**
	 * Returns the chat id only when linked.group is a Boolean equal to the group argument, so a
	 * missing or string-valued group gives null. Outside groups, a match on wireChat is also
	 * accepted.
	 */
	static String notificationChat(
			JSONObject linked, String userId, boolean group) {
		String chat = linked.optString("chat");
		if (!Boolean.valueOf(group).equals(linked.opt("group"))) return null;
		if (!uuid(chat)) return null;
		if (chat.equals(userId)
				|| (!group && userId.equals(linked.optString("wireChat"))))
				return chat;
		return null;
	}

	/**
	 * Accepts only lowercase hex in 8-4-4-4-12 form, so an uppercase UUID is rejected.
	 */
	static boolean uuid(String value) {
		return value != null && value.matches(
				"[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}");
	}

	private static boolean validate(
			JSONObject body, JSONObject wire, String userId, boolean own) throws Exception {
		// Returns false only when neither object has "linked". If just one has it, its
		// optJSONObject is null and the check below throws instead.
		if (!body.has("linked") && !wire.has("linked")) return false;
		JSONObject bodyLinked = body.optJSONObject("linked");
		JSONObject wireLinked = wire.optJSONObject("linked");
		if (bodyLinked == null || wireLinked == null
				|| bodyLinked.optInt("v") != 1
				|| wireLinked.optInt("v") != 1
				|| !Boolean.valueOf(own).equals(wireLinked.opt("own"))
				|| !Boolean.valueOf(own).equals(bodyLinked.opt("own")))
			throw new IllegalArgumentException("invalid_linked_copy");
		String peer = wireLinked.optString("peer");
		String peerUser = wireLinked.optString("peerUser");
		String authorUser = wireLinked.optString("authorUser");
		String id = body.optString("id");
		String sender = wire.optString("sender");
		Object text = body.opt("text");
		Object created = wire.opt("created");
		// With own set, userId must be the author; otherwise it must be the peer user. The two
		// users must differ, and the sender may not be the peer device. The text limit counts
		// UTF-8 bytes, not characters.
		if (!uuid(peer) || !peer.equals(bodyLinked.optString("peer"))
				|| !uuid(userId) || !uuid(authorUser)
				|| !userId.equals(own ? authorUser : peerUser)
				|| !uuid(peerUser) || peerUser.equals(authorUser)
				|| !uuid(id) || !id.equals(wire.optString("id"))
				|| body.optInt("v") != 1
				|| !uuid(sender) || sender.equals(peer)
				|| !(text instanceof String)
				|| ((String) text).getBytes(StandardCharsets.UTF_8)
				.length > 32_000
				|| !(created instanceof Number)
				|| !Double.isFinite(((Number) created).doubleValue())
				|| ((Number) created).doubleValue() <= 0)
			throw new IllegalArgumentException("invalid_linked_copy");
		Set<String> allowed = new HashSet<>(Arrays
				.asList("v", "id", "text", "senderName", "linked",
						"attachment", "action", "reply", "references",
						"forwarded", "album", "accounting",
						"accountingShare"));
		// Any top-level body key outside this set rejects the whole copy.
		for (Iterator<String> keys = body.keys();
				keys.hasNext();)
			if (!allowed.contains(keys.next()))
				throw new IllegalArgumentException(
						"unsupported_linked_copy");
		for (String key : new String[] {"attachment", "action", "reply",
				"accounting", "accountingShare"})
			if (body.has(key) && !(body.get(key) instanceof JSONObject))
				throw new IllegalArgumentException("invalid_linked_metadata");
		if (body.has("references") && !(body.get("references") instanceof JSONArray))
			throw new IllegalArgumentException("invalid_linked_metadata");
		if (body.has("album") && !uuid(body.optString("album")))
			throw new IllegalArgumentException("invalid_linked_album");
		if (body.has("forwarded")
				&& !(body.get("forwarded") instanceof Boolean)
				&& !(body.get("forwarded") instanceof JSONObject))
			throw new IllegalArgumentException(
					"invalid_linked_forwarded");
		return true;
	}

	private static JSONObject metadata(JSONObject body, JSONObject out)
			throws Exception {
		for (String key : METADATA)
			if (body.has(key)) out.put(key, body.get(key));
		// A present accountingShare also marks the record as a control message.
		if (body.has("accountingShare")) out.put("control", true);
		return out;
	}

	/**
	 * Deep equality for JSON values: objects need the same key count and matching values per key,
	 * and arrays must match in order. Numbers compare by their string form, so Integer 5 and Long
	 * 5 match, while 1 and 1.0 do not ("1" vs "1.0").
	 */
	static boolean same(Object left, Object right) {
		if (left == right) return true;
		if (left == null || right == null) return false;
		if (left instanceof JSONObject && right instanceof JSONObject) {
			JSONObject first = (JSONObject) left;
			JSONObject second = (JSONObject) right;
			if (first.length() != second.length()) return false;
			for (Iterator<String> keys = first.keys();
					keys.hasNext();) {
				String key = keys.next();
				if (!second.has(key)
						|| !same(first.opt(key), second.opt(key)))
					return false;
			}
			return true;
		}
		if (left instanceof JSONArray && right instanceof JSONArray) {
			JSONArray first = (JSONArray) left;
			JSONArray second = (JSONArray) right;
			if (first.length() != second.length()) return false;
			for (int i = 0; i < first.length(); i++)
				if (!same(first.opt(i), second.opt(i)))
					return false;
			return true;
		}
		if (left instanceof Number && right instanceof Number)
			return left.toString().equals(right.toString());
		return left.equals(right);
	}

	/**
	 * A key absent from both records yields null on both sides and counts as equal.
	 */
	private static void checkMetadata(JSONObject saved, JSONObject next) {
		for (String key : METADATA)
			if (!same(saved.opt(key), next.opt(key)))
				throw new IllegalStateException("linked_metadata_conflict");
	}

	/**
	 * Picks the device id for userId's copy from the devices listed for that user. A non-null
	 * selectedPeer wins. Otherwise fallback is used if it is listed or if no devices are listed,
	 * else the smallest id. For example, with ids "b…" and "c…" and fallback "a…", the result is
	 * "b…".
	 */
	private static String canonical(String userId, String fallback, List<JSONObject> devices, String selectedPeer) {
		TreeSet<String> peers = new TreeSet<>();
		for (JSONObject device : devices)
			if (userId.equals(device.optString("userId"))
					&& uuid(device.optString("id")))
				peers.add(device.optString("id"));
		String peer = selectedPeer != null ? selectedPeer
				: peers.contains(fallback) || peers.isEmpty() ? fallback
						: peers.first();
		if (!uuid(peer)) throw new IllegalArgumentException("invalid_linked_peer");
		// A device id that another, named user already holds cannot be chosen.
		for (JSONObject device : devices)
			if (peer.equals(device.optString("id"))
					&& !device.optString("userId").isEmpty()
					&& !userId.equals(device.optString("userId")))
				throw new IllegalArgumentException("linked_contact_conflict");
		return peer;
	}

	static Plan plan(JSONObject body, JSONObject wire, String userId, List<JSONObject> devices) throws Exception {
		return plan(body, wire, userId, devices, null);
	}

	/**
	 * The recipient is the canonical device, while linkedPeer keeps the peer named in the wire.
	 * The two differ when canonical falls back to another device.
	 */
	static Plan plan(JSONObject body, JSONObject wire, String userId, List<JSONObject> devices, String selectedPeer) throws Exception {
		if (!validate(body, wire, userId, true)) return null;
		JSONObject linked = wire.getJSONObject("linked");
		String peerUser = linked.getString("peerUser");
		String peer = canonical(peerUser, linked.getString("peer"), devices, selectedPeer);
		return new Plan(peer, peerUser, metadata(body, new JSONObject()
				.put("id", body.get("id"))
				.put("recipient", peer)
				.put("text", body.get("text"))
				.put("created", wire.get("created"))
				.put("linkedSource", wire.get("sender"))
				.put("linkedPeer", linked.getString("peer"))));
	}

	/**
	 * The sender is resolved among the author's devices, with the wire sender as fallback. The
	 * original wire sender stays in wireSender.
	 */
	static Incoming incoming(JSONObject body, JSONObject wire, String userId, List<JSONObject> devices, String selectedPeer) throws Exception {
		if (!validate(body, wire, userId, false)) return null;
		String authorUser = wire.getJSONObject("linked").getString("authorUser");
		String sender = canonical(authorUser, wire.getString("sender"), devices, selectedPeer);
		return new Incoming(sender, authorUser, metadata(body, new JSONObject()
				.put("id", body.get("id"))
				.put("sender", sender)
				.put("wireSender", wire.get("sender"))
				.put("linkedAuthorUser", authorUser)
				.put("text", body.get("text"))
				.put("created", wire.get("created"))));
	}

	/**
	 * A null existing record means a first delivery and is accepted. The created time is not
	 * compared, so a redelivery with a new timestamp still matches.
	 */
	static void checkIncoming(JSONObject existing, JSONObject next) throws Exception {
		if (existing == null) return;
		checkMetadata(existing, next);
		for (String key : new String[] {"id", "sender", "wireSender",
				"linkedAuthorUser", "text"})
			if (!Objects.equals(existing.opt(key), next.opt(key)))
				throw new IllegalStateException("linked_message_conflict");
	}

	/**
	 * Prefers the raw wire sender kept by incoming and falls back to sender for records without
	 * one.
	 */
	static String readSender(JSONObject value) throws Exception {
		return value.has("wireSender")
				? value.getString("wireSender")
				: value.getString("sender");
	}

	/**
	 * Like checkIncoming but for outgoing intents built by plan. Here the routing fields are
	 * linkedSource, linkedPeer and recipient.
	 */
	static void checkExisting(JSONObject existing, JSONObject next) throws Exception {
		if (existing == null) return;
		checkMetadata(existing, next);
		for (String key : new String[] {"linkedSource", "linkedPeer",
				"recipient", "text", "id"})
			if (!Objects.equals(existing.opt(key), next.opt(key)))
				throw new IllegalStateException("linked_copy_conflict");
	}

	/**
	 * Builds a JSON array string from the body kind and the linked fields, in a fixed order.
	 * Returns null when there is no linked object. getInt throws if kind is missing or not
	 * numeric.
	 */
	static String proof(JSONObject body) throws Exception {
		if (!body.has("linked")) return null;
		JSONObject linked = body.getJSONObject("linked");
		return new JSONArray()
				.put(body.getInt("kind"))
				.put(linked.opt("v"))
				.put(linked.opt("own"))
				.put(linked.opt("peer"))
				.put(linked.opt("authorUser"))
				.put(linked.opt("peerUser"))
				.toString();
	}

	/**
	 * Result of plan: the chosen device, the peer's user id, and the intent record with its
	 * metadata.
	 */
	static final class Plan {
		final String peer;
		final String peerUser;
		final JSONObject intent;

		Plan(String peer, String peerUser, JSONObject intent) {
			this.peer = peer;
			this.peerUser = peerUser;
			this.intent = intent;
		}
	}

	/**
	 * Result of incoming: the canonical sender device, the author's user id, and the message
	 * record to store.
	 */
	static final class Incoming {
		final String peer;
		final String authorUser;
		final JSONObject message;

		Incoming(String peer, String authorUser, JSONObject message) {
			this.peer = peer;
			this.authorUser = authorUser;
			this.message = message;
		}
	}
}
