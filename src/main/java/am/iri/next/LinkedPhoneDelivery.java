/*
 * Sends a one-to-one linked message as one packet per device in the recipient's directory, each
 * encrypted for that device. send works in stages kept through the Port. First comes a plan: a
 * directory snapshot plus one random claim id per device, stored as "phone-plan402:<id>". Next,
 * the signed fanout body is stored as "phone-fanout402:<id>", and only then is it sent. A repeated
 * call with the same id and intent reuses whichever stage is stored, while a different intent
 * under that id fails with message_id_conflict. The server's acceptance is checked against the
 * signed packets before it is saved.
 */
package am.iri.next;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sends a linked message, encrypted separately for each device listed in
 * the recipient's directory. */
final class LinkedPhoneDelivery {
	/**
	 * send calls active() before each step that touches storage or the network, and reaches
	 * storage, network and encryption only through these methods.
	 */
	interface Port {
		void active() throws Exception;

		JSONObject load(String key) throws Exception;

		void save(String key, JSONObject value) throws Exception;

		void remove(String key) throws Exception;

		/**
		 * send wraps its reload-then-save of the fanout, and its removal of both stored stages, in
		 * atomic.
		 */
		JSONObject atomic(Work work) throws Exception;

		JSONObject request(String path, JSONObject body) throws Exception;

		boolean needsBundle(String deviceId) throws Exception;

		JSONObject encrypt(String deviceId, JSONObject linked, JSONObject prekey) throws Exception;

		JSONObject attachment(String messageId, String deviceId, JSONObject metadata, String claimId) throws Exception;
	}

	interface Work {
		JSONObject run() throws Exception;
	}

	/**
	 * send catches this only around the final send request; every Rejected is rethrown, and only
	 * the code "devices_changed" clears stored state first.
	 */
	static final class Rejected extends Exception {
		final String code;

		Rejected(String code) {
			super(code);
			this.code = code;
		}
	}

	private final Port port;
	private final String local;

	/**
	 * The local device id serves only to keep this device out of the fanout.
	 */
	LinkedPhoneDelivery(Port port, String localDevice) {
		if (port == null || !LinkedOwnCopy.uuid(localDevice))
			throw new IllegalArgumentException();
		this.port = port;
		this.local = localDevice;
	}

	/**
	 * The message of the thrown exception is the error code, for example
	 * "invalid_linked_directory".
	 */
	private static void need(boolean ok, String code) {
		if (!ok) throw new IllegalArgumentException(code);
	}

	/** Delivery protocol must be 0 or 1; own devices require 1. */
	private static boolean validProtocol(JSONObject device) {
		// Only a JSON number counts: "1" as a string fails, 1.5 fails, and 1.0 passes for both own
		// and foreign devices.
		Object raw = device.opt("deliveryProtocol");
		if (!(raw instanceof Number)) return false;
		double value = ((Number) raw).doubleValue();
		return (value == 0.0 || value == 1.0)
				&& (!Boolean.TRUE.equals(device.opt("own"))
				|| value == 1.0);
	}

	JSONObject send(String recipient, JSONObject body, String senderName) throws Exception {
		port.active();
		String id = body.getString("id");
		String text = body.getString("text");
		need(LinkedOwnCopy.uuid(recipient) && LinkedOwnCopy.uuid(id)
				&& !body.has("group")
				&& text.getBytes(StandardCharsets.UTF_8).length <= 32_000, "invalid_linked_intent");
		// intent is what a retry is compared with: recipient, text and whichever optional keys the
		// body has.
		JSONObject intent = new JSONObject().put("recipient", recipient)
				.put("text", text);
		for (String key : new String[] {"attachment", "action", "reply",
				"references", "forwarded", "album", "accounting",
				"accountingShare"})
			if (body.has(key)) intent.put(key, body.get(key));
		// A stored fanout is reused as it is, so a retry resends the same encrypted packets
		// instead of encrypting again.
		JSONObject accepted = port.load("phone-fanout402:" + id);
		JSONObject signed;
		if (accepted != null) {
			need(LinkedOwnCopy.same(intent, accepted.optJSONObject("intent")),
					"message_id_conflict");
			signed = accepted.getJSONObject("body");
		} else {
			JSONObject plan = port.load("phone-plan402:" + id);
			if (plan == null) {
				JSONObject directory = port.request("/api/computers/directory",
						new JSONObject().put("recipient", recipient)
						.put("protocol", 2));
				JSONArray devices = directory.getJSONArray("devices");
				need(directory.opt("protocol") instanceof Number
						&& directory.getDouble("protocol") == 2.0,
						"invalid_linked_directory");
				// The revision must be 64 lower-case hex characters, and there must be 1 to 16
				// devices.
				need(directory.getString("revision").matches("[a-f0-9]{64}")
						&& devices.length() > 0
						&& devices.length() <= 16,
						"invalid_linked_directory");
				Set<String> unique = new HashSet<>();
				JSONObject claims = new JSONObject();
				boolean foreign = false;
				for (int i = 0; i < devices.length(); i++) {
					JSONObject device = devices.getJSONObject(i);
					String deviceId = device.getString("id");
					// unique.add returns false for a repeated id, so a directory listing one
					// device twice is rejected, as is one listing this device.
					need(LinkedOwnCopy.uuid(deviceId)
							&& !local.equals(deviceId)
							&& unique.add(deviceId)
							&& device.opt("own") instanceof Boolean,
							"invalid_linked_directory");
					need(validProtocol(device), "invalid_linked_directory");
					// foreign turns true for any non-own device; a directory of only the sender's
					// own devices fails the check below.
					foreign |= !device.getBoolean("own");
					claims.put(deviceId, UUID.randomUUID().toString());
				}
				need(foreign, "invalid_linked_directory");
				plan = new JSONObject().put("recipient", recipient)
						.put("intent", intent).put("directory", directory)
						.put("claims", claims);
				// The plan is saved before any prekey is claimed, so a retry sends the same
				// requestId and claimId for each device.
				port.active();
				port.save("phone-plan402:" + id, plan);
			}
			// A plan loaded from storage may carry another intent under this id.
			need(LinkedOwnCopy.same(intent, plan.optJSONObject("intent")),
					"message_id_conflict");
			JSONObject directory = plan.getJSONObject("directory");
			JSONObject claims = plan.getJSONObject("claims");
			JSONObject bundles = new JSONObject();
			JSONObject metadata = new JSONObject();
			JSONArray devices = directory.getJSONArray("devices");
			// A stored plan without "protocol" skips the per-device checks, and every packet then
			// gets the "linked" block.
			boolean protocol = directory.has("protocol");
			if (protocol) {
				need(directory.opt("protocol") instanceof Number
						&& directory.getDouble("protocol") == 2.0,
						"invalid_linked_directory");
				for (int i = 0; i < devices.length(); i++) need(
						validProtocol(devices.getJSONObject(i)),
						"invalid_linked_directory");
			}
			for (int i = 0; i < devices.length(); i++) {
				String deviceId = devices.getJSONObject(i).getString("id");
				port.active();
				// Devices that need no bundle get none, and bundles.optJSONObject then hands
				// encrypt a null prekey.
				if (port.needsBundle(deviceId))
					bundles.put(deviceId, port.request("/api/prekeys/claim",
							new JSONObject().put("deviceId", deviceId)
							.put("requestId", claims.getString(deviceId))));
				if (body.has("attachment"))
					metadata.put(deviceId, port.attachment(id, deviceId,
							body.getJSONObject("attachment"),
							claims.getString(deviceId)));
			}
			port.active();
			signed = port.atomic(() -> {
				// A concurrent send with this id may have stored the fanout since the check above;
				// its body is then returned unchanged.
				JSONObject latest = port.load("phone-fanout402:" + id);
				if (latest != null) {
					need(LinkedOwnCopy.same(intent, latest.optJSONObject("intent")),
							"message_id_conflict");
					return latest.getJSONObject("body");
				}
				JSONArray packets = new JSONArray();
				for (int i = 0; i < devices.length(); i++) {
					JSONObject device = devices.getJSONObject(i);
					JSONObject linked = new JSONObject().put("v", 1)
							.put("id", id).put("text", text)
							.put("senderName", senderName);
					// A device on delivery protocol 0 receives the plain message without the
					// "linked" block.
					if (!protocol || device.getInt("deliveryProtocol") == 1)
						linked.put("linked", new JSONObject().put("v", 1)
							.put("peer", recipient)
							.put("own",
							device.getBoolean("own")));
					// These are the intent's optional keys except "attachment", which each device
					// gets from its own metadata.
					for (String key : new String[] {"action", "reply",
							"references", "forwarded", "album",
							"accounting", "accountingShare"})
						if (body.has(key)) linked.put(key, body.get(key));
					if (metadata.has(device.getString("id")))
						linked.put("attachment", metadata
								.get(device.getString("id")));
					packets.put(port.encrypt(device.getString("id"), linked,
							bundles.optJSONObject(
									device.getString("id"))));
				}
				JSONObject out = new JSONObject().put("id", id)
						.put("recipient", recipient)
						.put("revision", directory.getString("revision"))
						.put("packets", packets);
				if (protocol) out.put("protocol", 2);
				if (body.has("accounting") || body.has("accountingShare"))
					out.put("silent", true);
				port.save("phone-fanout402:" + id,
						new JSONObject().put("recipient", recipient)
						.put("text", text).put("intent", intent)
						.put("body", out));
				return out;
			});
		}
		port.active();
		JSONObject response;
		try {
			response = port.request("/api/computers/send", signed);
		} catch (Rejected rejected) {
			// Dropping both stages makes the next send with this id fetch a new directory and new
			// claim ids.
			if ("devices_changed".equals(rejected.code)) {
				port.active();
				port.atomic(() -> {
					port.remove("phone-fanout402:" + id);
					port.remove("phone-plan402:" + id);
					return null;
				});
			}
			throw rejected;
		}
		need(Boolean.TRUE.equals(response.opt("accepted"))
				&& id.equals(response.optString("messageId")),
				"invalid_acceptance");
		JSONArray sequences = response.getJSONArray("sequences");
		JSONArray signedPackets = signed.getJSONArray("packets");
		// Each packet recipient must appear exactly once with a positive sequence. For packets to
		// A and B, sequences for A and A fail because the second removal of A returns false.
		need(sequences.length() == signedPackets.length(),
				"invalid_acceptance");
		Set<String> expected = new HashSet<>();
		for (int i = 0; i < signedPackets.length(); i++)
			expected.add(signedPackets.getJSONObject(i)
					.getString("recipient"));
		for (int i = 0; i < sequences.length(); i++) {
			JSONObject item = sequences.getJSONObject(i);
			need(expected.remove(item.getString("deviceId"))
					&& item.getLong("sequence") > 0,
					"invalid_acceptance");
		}
		port.active();
		port.save("accepted:" + id, response);
		return response;
	}
}
