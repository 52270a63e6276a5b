/*
 * Stand-in for the messenger server's messaging routes (part of MessengerServer): device keys and
 * prekey bundles, one queue of events per device holding ciphertext the server cannot read,
 * delivery and read receipts, contacts and user look-ups, blocks, typing flags and call history.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps every piece of messaging state in in-memory maps keyed by device or account id, and the
 * constructor binds each route to one handler method. A device becomes reachable only after
 * registering keys through register and while its token still maps to it in the server session.
 * Messages enter through send (one packet) or fanOut (one packet per device listed by directoryOf,
 * whose revision hash the caller must echo). Both remember the acceptance under "sender:id" so
 * that a resend is answered without queuing again, and both go through relay, which appends an
 * event with the next sequence number to the recipient's queue, then wakes the recipient and
 * pushes to it. fetch returns up to 100 queued events without removing them, and ack drops the
 * listed sequences and turns each one into a pending delivery receipt for its sender. read adds
 * read_at and a read event for the account; receiptsTaken clears pending only when the
 * acknowledged read state matches the receipt's current one.
 */
final class MessagingRoutes {
    private static final String UUID = "[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}";
    private static final int PAGE = 100;

    private final MessengerServer server;
    /** Device id → its public keys: registrationId, identityKey, signedPreKey, kyberPreKey, preKeys {id: key}. */
    private final Map<String, JSONObject> keys = new HashMap<>();
    /** Every device that registered keys, and when it last did. */
    private final Map<String, MessengerServer.Device> known = new LinkedHashMap<>();
    private final Map<String, Long> registered = new HashMap<>();
    private final Map<String, List<JSONObject>> queues = new HashMap<>();
    private long sequence;
    /** "sender:id" → the acceptance already given, so a resent message is not queued twice. */
    private final Map<String, JSONObject> accepted = new HashMap<>();
    /** "sender:id" → the device the message was addressed to (the chat peer). */
    private final Map<String, String> relayed = new HashMap<>();
    /** "caller:requestId" → the bundle handed out, so a retried claim gets the same one. */
    private final Map<String, JSONObject> claims = new HashMap<>();
    /** Sender device → message id → receipt (with "pending" while the sender has not taken it). */
    private final Map<String, Map<String, JSONObject>> receipts = new HashMap<>();
    /** Device → chat → time its typing flag runs out. */
    private final Map<String, Map<String, Long>> typing = new HashMap<>();
    /** Devices that speak routing protocol 1 (they take linked copies). */
    private final Map<String, Integer> protocols = new HashMap<>();
    /** Account → its read events for its other devices: {seq, readAt, sender, id, authorUser}. */
    private final Map<String, List<JSONObject>> reads = new HashMap<>();
    private long readSequence;
    /** Device → message id → the receipt state (read or not) it was last handed. */
    private final Map<String, Map<String, Boolean>> linkedTaken = new HashMap<>();

    MessagingRoutes(MessengerServer server) {
        this.server = server;
        server.on("POST /api/devices", this::register);
        server.on("GET /api/devices", this::devices);
        server.on("POST /api/prekeys/claim", this::claim);
        server.on("POST /api/messages", this::send);
        server.on("GET /api/messages", this::fetch);
        server.on("POST /api/messages/ack", this::ack);
        server.on("POST /api/messages/read", this::read);
        server.on("GET /api/receipts", this::receipts);
        server.on("POST /api/receipts", this::receiptsTaken);
        server.on("GET /api/contacts", this::contacts);
        server.on("POST /api/contacts", this::contact);
        server.on("GET /api/users/find", this::findUser);
        server.on("POST /api/phones/find", this::findPhone);
        server.on("POST /api/blocks", this::block);
        server.on("POST /api/typing", this::typing);
        server.on("GET /api/calls/history", this::callHistory);
        server.on("POST /api/computers/capabilities", this::routing);
        server.on("POST /api/computers/directory", this::directory);
        server.on("POST /api/computers/send", this::fanOut);
        server.on("POST /api/computers/read", this::readSync);
        server.on("POST /api/computers/receipts", this::linkedReceipts);
    }

    // ---------------------------------------------------------------- devices and prekeys

    private MessengerServer.Reply register(MessengerServer.Call call) throws Exception {
        MessengerServer.Device device = call.device();
        JSONObject body = call.body();
        int registrationId = body.optInt("registrationId");
        JSONObject signed = body.optJSONObject("signedPreKey"), kyber = body.optJSONObject("kyberPreKey");
        JSONArray preKeys = body.optJSONArray("preKeys");
        if (registrationId < 1 || registrationId > 16383 || body.optString("identityKey").isEmpty()
                || !signedKey(signed) || !signedKey(kyber) || preKeys == null || preKeys.length() > 1000)
            throw new MessengerServer.Failure(400, "invalid_keys");
        JSONObject entry = keys.get(device.id);
        // A device id keeps its identity for good; peers trust it on first use.
        if (entry != null && !entry.getString("identityKey").equals(body.getString("identityKey")))
            throw new MessengerServer.Failure(409, "identity_changed");
        if (entry == null) entry = new JSONObject().put("identityKey", body.getString("identityKey")).put("preKeys", new JSONObject());
        entry.put("registrationId", registrationId).put("signedPreKey", signed).put("kyberPreKey", kyber);
        for (int i = 0; i < preKeys.length(); i++) {
            JSONObject preKey = preKeys.getJSONObject(i);
            if (preKey.optString("publicKey").isEmpty()) throw new MessengerServer.Failure(400, "invalid_keys");
            entry.getJSONObject("preKeys").put(Integer.toString(preKey.getInt("id")), preKey.getString("publicKey"));
        }
        keys.put(device.id, entry);
        known.put(device.id, device);
        registered.put(device.id, System.currentTimeMillis());
        server.say("keys of device " + device.id + ": " + entry.getJSONObject("preKeys").length() + " prekeys");
        return MessengerServer.ok(new JSONObject().put("deviceId", device.id).put("preKeyCount", entry.getJSONObject("preKeys").length()));
    }

    private static boolean signedKey(JSONObject key) {
        return key != null && key.optInt("id", -1) >= 0 && !key.optString("publicKey").isEmpty() && !key.optString("signature").isEmpty();
    }

    private MessengerServer.Reply devices(MessengerServer.Call call) throws Exception {
        MessengerServer.Device caller = call.device();
        JSONArray devices = new JSONArray();
        for (MessengerServer.Device device : server.devices(caller.account))
            if (keys.containsKey(device.id))
                devices.put(new JSONObject().put("id", device.id).put("current", device == caller).put("registered", registered.get(device.id)));
        return MessengerServer.ok(new JSONObject().put("devices", devices).put("preKeyCount", preKeyCount(caller)));
    }

    private int preKeyCount(MessengerServer.Device device) throws Exception {
        JSONObject entry = keys.get(device.id);
        return entry == null ? 0 : entry.getJSONObject("preKeys").length();
    }

    /** A signed-in device with registered keys, or null. */
    MessengerServer.Device reachable(String id) {
        MessengerServer.Device device = known.get(id);
        return device == null || server.session(device.token) != device ? null : device;
    }

    /** Hands out a bundle of the device, using up one of its one-time prekeys when any is left. */
    private MessengerServer.Reply claim(MessengerServer.Call call) throws Exception {
        MessengerServer.Device caller = call.device();
        String target = call.body().optString("deviceId"), requestId = call.body().optString("requestId");
        if (requestId.isEmpty() || requestId.length() > 100) throw new MessengerServer.Failure(400, "invalid_request");
        String claimKey = caller.id + ":" + requestId;
        JSONObject bundle = claims.get(claimKey);
        if (bundle == null) {
            if (reachable(target) == null) throw new MessengerServer.Failure(404, "unknown_device");
            JSONObject entry = keys.get(target);
            JSONObject preKeys = entry.getJSONObject("preKeys");
            JSONObject preKey = null;
            Iterator<String> ids = preKeys.keys();
            if (ids.hasNext()) {
                String id = ids.next();
                preKey = new JSONObject().put("id", Integer.parseInt(id)).put("publicKey", preKeys.getString(id));
                preKeys.remove(id);
            }
            bundle = new JSONObject().put("deviceId", target).put("registrationId", entry.getInt("registrationId"))
                    .put("identityKey", entry.getString("identityKey")).put("signedPreKey", entry.getJSONObject("signedPreKey"))
                    .put("kyberPreKey", entry.getJSONObject("kyberPreKey")).put("preKey", preKey == null ? JSONObject.NULL : preKey);
            claims.put(claimKey, bundle);
        }
        return MessengerServer.ok(new JSONObject(bundle.toString()));
    }

    // ---------------------------------------------------------------- queues

    private boolean blocked(MessengerServer.Account viewer, MessengerServer.Account other) {
        JSONArray blocks = viewer.data.optJSONArray("blocks");
        for (int i = 0; blocks != null && i < blocks.length(); i++) if (other.id.equals(blocks.optString(i))) return true;
        return false;
    }

    /**
     * Appends one packet to the recipient's queue as an event from sender and wakes the recipient
     * (one away from /api/live gets a push). wrapper adds routing fields the server vouches for
     * (such as "group"). Other parts relay through this too.
     */
    JSONObject relay(MessengerServer.Device sender, MessengerServer.Device recipient, JSONObject packet, JSONObject wrapper) throws Exception {
        int type = packet.optInt("type");
        if (!packet.optString("id").matches(UUID) || (type != 2 && type != 3) || packet.optString("body").isEmpty())
            throw new MessengerServer.Failure(400, "invalid_packet");
        JSONObject event = new JSONObject().put("sequence", ++sequence).put("id", packet.getString("id"))
                .put("sender", sender.id).put("senderUser", sender.account.id).put("created", System.currentTimeMillis())
                .put("type", type).put("body", packet.getString("body"));
        if (wrapper != null) for (Iterator<String> names = wrapper.keys(); names.hasNext(); ) {
            String name = names.next();
            event.put(name, wrapper.get(name));
        }
        queues.computeIfAbsent(recipient.id, id -> new ArrayList<>()).add(event);
        relayed.putIfAbsent(sender.id + ":" + packet.getString("id"), recipient.id);
        introduce(sender.account, recipient);
        introduce(recipient.account, sender);
        server.wake(recipient);
        push(recipient, event);
        return event;
    }

    /**
     * The data push of a queued event: its chat, that chat's count in the device's queue, the
     * sequence. None goes out for a group's control packets or a copy of the device's own message.
     */
    private void push(MessengerServer.Device device, JSONObject event) throws Exception {
        String chat = chat(event);
        if (chat == null) return;
        int unread = 0;
        for (JSONObject queued : queues.get(device.id)) if (chat.equals(chat(queued))) unread++;
        JSONObject group = event.optJSONObject("group");
        server.part(AuthRoutes.class).push(device, new JSONObject().put("iri_chat", chat)
                .put("iri_group", String.valueOf(group != null)).put("iri_sender", event.getString("sender"))
                .put("iri_message", group == null ? event.getString("id") : group.getString("root"))
                .put("iri_event", Long.toString(event.getLong("sequence"))).put("iri_chat_unread", Integer.toString(unread)));
    }

    /** The chat a queued event belongs to for its recipient, or null when it is not notified. */
    private static String chat(JSONObject event) {
        JSONObject group = event.optJSONObject("group"), linked = event.optJSONObject("linked");
        if (group != null) return group.optBoolean("control") ? null : group.optString("id");
        return linked != null && linked.optBoolean("own") ? null : event.optString("sender");
    }

    private MessengerServer.Reply send(MessengerServer.Call call) throws Exception {
        MessengerServer.Device sender = call.device();
        JSONObject body = call.body();
        String id = body.optString("id"), recipient = body.optString("recipient");
        JSONArray packets = body.optJSONArray("packets");
        if (!id.matches(UUID) || packets == null || packets.length() != 1) throw new MessengerServer.Failure(400, "invalid_message");
        JSONObject previous = accepted.get(sender.id + ":" + id);
        if (previous != null) return MessengerServer.ok(new JSONObject(previous.toString()));
        MessengerServer.Device target = reachable(recipient);
        if (target == null || target == sender) throw new MessengerServer.Failure(404, "unknown_device");
        if (blocked(target.account, sender.account) || blocked(sender.account, target.account))
            throw new MessengerServer.Failure(403, "blocked");
        JSONObject packet = packets.getJSONObject(0);
        if (!recipient.equals(packet.optString("recipient")) || !id.equals(packet.optString("id")))
            throw new MessengerServer.Failure(400, "invalid_packet");
        JSONObject event = relay(sender, target, packet, null);
        JSONObject acceptance = new JSONObject().put("accepted", true).put("messageId", id)
                .put("sequences", new JSONArray().put(new JSONObject().put("deviceId", target.id).put("sequence", event.getLong("sequence"))));
        accepted.put(sender.id + ":" + id, acceptance);
        server.say("message " + id + " from " + sender.id + " to " + target.id);
        return MessengerServer.ok(new JSONObject(acceptance.toString()));
    }

    private MessengerServer.Reply fetch(MessengerServer.Call call) throws Exception {
        MessengerServer.Device device = call.device();
        List<JSONObject> queue = queues.getOrDefault(device.id, List.of());
        JSONArray page = new JSONArray();
        for (int i = 0; i < Math.min(PAGE, queue.size()); i++) page.put(new JSONObject(queue.get(i).toString()));
        return MessengerServer.ok(new JSONObject().put("messages", page).put("more", queue.size() > PAGE)
                .put("preKeyCount", preKeyCount(device)));
    }

    /** Drops the taken events; each message taken becomes a delivery receipt for its sender. */
    private MessengerServer.Reply ack(MessengerServer.Call call) throws Exception {
        MessengerServer.Device device = call.device();
        JSONArray sequences = call.body().optJSONArray("sequences");
        if (sequences == null) throw new MessengerServer.Failure(400, "invalid_ack");
        List<Long> taken = new ArrayList<>();
        for (int i = 0; i < sequences.length(); i++) taken.add(sequences.getLong(i));
        List<JSONObject> queue = queues.getOrDefault(device.id, new ArrayList<>());
        for (Iterator<JSONObject> events = queue.iterator(); events.hasNext(); ) {
            JSONObject event = events.next();
            if (!taken.contains(event.getLong("sequence"))) continue;
            events.remove();
            // A copy taken by another device of the sender's own account is no delivery.
            if (event.optString("senderUser").equals(device.account.id)) continue;
            Map<String, JSONObject> own = receipts.computeIfAbsent(event.getString("sender"), s -> new LinkedHashMap<>());
            if (!own.containsKey(event.getString("id"))) {
                own.put(event.getString("id"), new JSONObject().put("id", event.getString("id")).put("sender", event.getString("sender"))
                        .put("recipient", relayed.getOrDefault(event.getString("sender") + ":" + event.getString("id"), device.id))
                        .put("delivered", System.currentTimeMillis())
                        .put("notification_at", JSONObject.NULL).put("read_at", JSONObject.NULL).put("pending", true));
                MessengerServer.Device sender = reachable(event.getString("sender"));
                if (sender != null) server.wake(sender);
            }
        }
        return MessengerServer.ok();
    }

    /** The caller has read messages that peer sent it: their receipts get read_at. */
    private MessengerServer.Reply read(MessengerServer.Call call) throws Exception {
        MessengerServer.Device device = call.device();
        String peer = call.body().optString("peer");
        JSONArray ids = call.body().optJSONArray("ids");
        if (!peer.matches(UUID) || ids == null) throw new MessengerServer.Failure(400, "invalid_read");
        boolean changed = false;
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.getString(i);
            // Any device of the account the message was addressed to may report it read.
            MessengerServer.Device chat = known.get(relayed.getOrDefault(peer + ":" + id, ""));
            if (chat == null || chat.account != device.account) continue;
            Map<String, JSONObject> own = receipts.computeIfAbsent(peer, s -> new LinkedHashMap<>());
            JSONObject receipt = own.get(id);
            if (receipt == null) own.put(id, receipt = new JSONObject().put("id", id).put("sender", peer).put("recipient", chat.id)
                    .put("delivered", System.currentTimeMillis()).put("notification_at", JSONObject.NULL));
            if (!receipt.isNull("read_at") && receipt.has("read_at")) continue;
            receipt.put("read_at", System.currentTimeMillis()).put("pending", true);
            changed = true;
            MessengerServer.Device author = known.get(peer);
            if (author != null) reads.computeIfAbsent(device.account.id, a -> new ArrayList<>()).add(new JSONObject()
                    .put("seq", ++readSequence).put("readAt", receipt.getLong("read_at")).put("sender", peer)
                    .put("id", id).put("authorUser", author.account.id));
        }
        MessengerServer.Device sender = reachable(peer);
        if (changed && sender != null) server.wake(sender);
        return MessengerServer.ok();
    }

    private MessengerServer.Reply receipts(MessengerServer.Call call) throws Exception {
        MessengerServer.Device device = call.device();
        JSONArray out = new JSONArray();
        for (JSONObject receipt : receipts.getOrDefault(device.id, Map.of()).values())
            if (receipt.optBoolean("pending")) {
                JSONObject copy = new JSONObject(receipt.toString());
                copy.remove("pending");
                out.put(copy);
            }
        return MessengerServer.ok(new JSONObject().put("receipts", out));
    }

    /** A receipt the sender took stays quiet until it changes: only the state it saw is cleared. */
    private MessengerServer.Reply receiptsTaken(MessengerServer.Call call) throws Exception {
        MessengerServer.Device device = call.device();
        JSONArray ack = call.body().optJSONArray("ack");
        if (ack == null) throw new MessengerServer.Failure(400, "invalid_ack");
        Map<String, JSONObject> own = receipts.getOrDefault(device.id, Map.of());
        for (int i = 0; i < ack.length(); i++) {
            JSONObject taken = ack.getJSONObject(i);
            JSONObject receipt = own.get(taken.optString("id"));
            if (receipt != null && !receipt.isNull("read_at") == taken.optBoolean("read")) receipt.put("pending", false);
        }
        return MessengerServer.ok();
    }

    // ---------------------------------------------------------------- contacts and look-ups

    private JSONObject view(MessengerServer.Account viewer, MessengerServer.Device device) throws Exception {
        MessengerServer.Account account = device.account;
        return new JSONObject().put("id", device.id).put("userId", account.id).put("name", account.name)
                .put("avatar", account.avatar).put("phone", account.phone).put("email", account.email)
                .put("username", account.username).put("businessKind", account.data.optString("businessKind"))
                .put("blocked", blocked(viewer, account));
    }

    /** Adds the device to the account's contacts (people it wrote to or heard from, or added). */
    private void introduce(MessengerServer.Account account, MessengerServer.Device device) throws Exception {
        JSONArray contacts = account.data.optJSONArray("contacts");
        if (contacts == null) account.data.put("contacts", contacts = new JSONArray());
        for (int i = 0; i < contacts.length(); i++) if (device.id.equals(contacts.getString(i))) return;
        if (device.account != account) contacts.put(device.id);
    }

    private MessengerServer.Reply contacts(MessengerServer.Call call) throws Exception {
        MessengerServer.Account account = call.account();
        JSONArray contacts = account.data.optJSONArray("contacts"), out = new JSONArray();
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            MessengerServer.Device device = known.get(contacts.getString(i));
            if (device != null) out.put(view(account, device));
        }
        return MessengerServer.ok(new JSONObject().put("contacts", out));
    }

    private MessengerServer.Reply contact(MessengerServer.Call call) throws Exception {
        MessengerServer.Account account = call.account();
        MessengerServer.Device device = known.get(call.body().optString("id"));
        if (device == null) throw new MessengerServer.Failure(404, "unknown_device");
        introduce(account, device);
        return MessengerServer.ok(new JSONObject().put("contact", view(account, device)));
    }

    /** The device other people reach an account on: the one that registered keys last. */
    private MessengerServer.Device primary(MessengerServer.Account account) {
        MessengerServer.Device best = null;
        for (MessengerServer.Device device : known.values())
            if (device.account == account && reachable(device.id) != null
                    && (best == null || registered.get(device.id) >= registered.get(best.id))) best = device;
        return best;
    }

    private MessengerServer.Reply users(MessengerServer.Account caller, List<MessengerServer.Account> accounts) throws Exception {
        JSONArray users = new JSONArray();
        for (MessengerServer.Account account : accounts) {
            MessengerServer.Device device = account == caller ? null : primary(account);
            if (device != null) users.put(view(caller, device));
        }
        if (users.length() == 0) throw new MessengerServer.Failure(404, "not_found");
        return MessengerServer.ok(new JSONObject().put("user", users.getJSONObject(0)).put("users", users));
    }

    /** An address, "@nick", or (without "@") a part of a name. */
    private MessengerServer.Reply findUser(MessengerServer.Call call) throws Exception {
        MessengerServer.Account caller = call.account();
        String query = call.query.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty() || query.length() > 200) throw new MessengerServer.Failure(400, "invalid_query");
        List<MessengerServer.Account> found = new ArrayList<>();
        for (MessengerServer.Account account : server.accounts.values()) {
            boolean match = query.startsWith("@") ? account.username.equalsIgnoreCase(query.substring(1))
                    : query.contains("@") ? account.email.equalsIgnoreCase(query)
                    : account.username.equalsIgnoreCase(query) || !account.name.isEmpty() && account.name.toLowerCase(Locale.ROOT).contains(query);
            if (match) found.add(account);
        }
        return users(caller, found);
    }

    private MessengerServer.Reply findPhone(MessengerServer.Call call) throws Exception {
        MessengerServer.Account caller = call.account();
        String phone = call.body().optString("phone");
        if (!phone.matches("\\+[0-9]{8,15}")) throw new MessengerServer.Failure(400, "invalid_phone");
        List<MessengerServer.Account> found = new ArrayList<>();
        for (MessengerServer.Account account : server.accounts.values()) if (phone.equals(account.phone)) found.add(account);
        return users(caller, found);
    }

    /** Blocks (or unblocks) the account behind a device: neither side's messages then pass. */
    private MessengerServer.Reply block(MessengerServer.Call call) throws Exception {
        MessengerServer.Account account = call.account();
        MessengerServer.Device device = known.get(call.body().optString("peer"));
        if (device == null) throw new MessengerServer.Failure(404, "unknown_device");
        JSONArray blocks = account.data.optJSONArray("blocks"), kept = new JSONArray();
        for (int i = 0; blocks != null && i < blocks.length(); i++) if (!device.account.id.equals(blocks.getString(i))) kept.put(blocks.getString(i));
        if (call.body().optBoolean("blocked")) kept.put(device.account.id);
        account.data.put("blocks", kept);
        return MessengerServer.ok(new JSONObject().put("blocked", call.body().optBoolean("blocked")));
    }

    // ---------------------------------------------------------------- typing and calls

    /** Keeps the caller's flag for a few seconds and answers who else is typing to it in that chat. */
    private MessengerServer.Reply typing(MessengerServer.Call call) throws Exception {
        MessengerServer.Device device = call.device();
        String chat = call.body().optString("chat");
        if (!chat.matches(UUID)) throw new MessengerServer.Failure(400, "invalid_chat");
        long now = System.currentTimeMillis();
        Map<String, Long> own = typing.computeIfAbsent(device.id, id -> new HashMap<>());
        if (call.body().optBoolean("active")) own.put(chat, now + 5000);
        else own.remove(chat);
        JSONArray typers = new JSONArray();
        if (call.body().optBoolean("group")) {
            for (Map.Entry<String, Map<String, Long>> other : typing.entrySet())
                if (!other.getKey().equals(device.id) && other.getValue().getOrDefault(chat, 0L) > now) typers.put(other.getKey());
        } else if (typing.getOrDefault(chat, Map.of()).getOrDefault(device.id, 0L) > now) typers.put(chat);
        return MessengerServer.ok(new JSONObject().put("typers", typers));
    }

    /**
     * The device's call history, newest first: the entries the call routes keep in
     * Device.data "calls" (through record).
     */
    private MessengerServer.Reply callHistory(MessengerServer.Call call) throws Exception {
        MessengerServer.Device device = call.device();
        List<JSONObject> calls = new ArrayList<>();
        JSONArray kept = device.data.optJSONArray("calls");
        for (int i = 0; kept != null && i < kept.length(); i++) calls.add(kept.getJSONObject(i));
        calls.sort((left, right) -> Long.compare(right.optLong("created"), left.optLong("created")));
        return MessengerServer.ok(new JSONObject().put("calls", new JSONArray(calls)));
    }

    /** Adds or replaces (by id) an entry of the device's call history. */
    static void record(MessengerServer.Device device, JSONObject entry) throws Exception {
        JSONArray calls = device.data.optJSONArray("calls"), kept = new JSONArray();
        for (int i = 0; calls != null && i < calls.length(); i++)
            if (!entry.getString("id").equals(calls.getJSONObject(i).optString("id"))) kept.put(calls.getJSONObject(i));
        device.data.put("calls", kept.put(entry));
    }

    // ---------------------------------------------------------------- linked devices

    /** A device declares that it speaks routing protocol 1. */
    private MessengerServer.Reply routing(MessengerServer.Call call) throws Exception {
        MessengerServer.Device device = call.device();
        if (call.body().optInt("protocol") != 1) throw new MessengerServer.Failure(400, "unsupported_protocol");
        protocols.put(device.id, 1);
        return MessengerServer.ok(new JSONObject().put("protocol", 1));
    }

    /** The devices a message to recipient goes to: the recipient's account, and the sender's other devices that take copies. */
    private JSONObject directoryOf(MessengerServer.Device caller, MessengerServer.Device recipient) throws Exception {
        TreeMap<String, JSONObject> devices = new TreeMap<>();
        for (MessengerServer.Device device : known.values()) {
            if (device == caller || reachable(device.id) == null) continue;
            boolean own = device.account == caller.account;
            int protocol = protocols.getOrDefault(device.id, 0);
            if (device.account == recipient.account || own && protocol == 1)
                devices.put(device.id, new JSONObject().put("id", device.id).put("own", own).put("deliveryProtocol", protocol));
        }
        StringBuilder listed = new StringBuilder();
        for (JSONObject device : devices.values()) listed.append(device.getString("id")).append(':').append(device.getInt("deliveryProtocol")).append(';');
        byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(listed.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        StringBuilder revision = new StringBuilder();
        for (byte b : digest) revision.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return new JSONObject().put("protocol", 2).put("revision", revision.toString()).put("devices", new JSONArray(devices.values()));
    }

    private MessengerServer.Reply directory(MessengerServer.Call call) throws Exception {
        MessengerServer.Device caller = call.device();
        MessengerServer.Device recipient = reachable(call.body().optString("recipient"));
        if (recipient == null || recipient.account == caller.account) throw new MessengerServer.Failure(404, "unknown_device");
        if (call.body().optInt("protocol") != 2) throw new MessengerServer.Failure(400, "unsupported_protocol");
        return MessengerServer.ok(directoryOf(caller, recipient));
    }

    /**
     * One message to every device of the directory, each packet sealed for its device. The
     * server adds the linked block it vouches for (who is author and who is peer) to each event.
     */
    private MessengerServer.Reply fanOut(MessengerServer.Call call) throws Exception {
        MessengerServer.Device sender = call.device();
        JSONObject body = call.body();
        String id = body.optString("id");
        JSONArray packets = body.optJSONArray("packets");
        if (!id.matches(UUID) || packets == null) throw new MessengerServer.Failure(400, "invalid_message");
        JSONObject previous = accepted.get(sender.id + ":" + id);
        if (previous != null) return MessengerServer.ok(new JSONObject(previous.toString()));
        MessengerServer.Device recipient = reachable(body.optString("recipient"));
        if (recipient == null || recipient.account == sender.account) throw new MessengerServer.Failure(404, "unknown_device");
        if (blocked(recipient.account, sender.account) || blocked(sender.account, recipient.account))
            throw new MessengerServer.Failure(403, "blocked");
        JSONObject directory = directoryOf(sender, recipient);
        if (!directory.getString("revision").equals(body.optString("revision"))) throw new MessengerServer.Failure(409, "devices_changed");
        Map<String, JSONObject> listed = new HashMap<>();
        JSONArray devices = directory.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) listed.put(devices.getJSONObject(i).getString("id"), devices.getJSONObject(i));
        if (packets.length() != listed.size()) throw new MessengerServer.Failure(409, "devices_changed");
        for (int i = 0; i < packets.length(); i++)
            if (!id.equals(packets.getJSONObject(i).optString("id")) || listed.remove(packets.getJSONObject(i).optString("recipient")) == null)
                throw new MessengerServer.Failure(400, "invalid_packet");
        JSONArray sequences = new JSONArray();
        relayed.put(sender.id + ":" + id, recipient.id);
        for (int i = 0; i < packets.length(); i++) {
            JSONObject packet = packets.getJSONObject(i);
            MessengerServer.Device device = reachable(packet.getString("recipient"));
            JSONObject wrapper = null;
            if (!body.has("protocol") || protocols.getOrDefault(device.id, 0) == 1)
                wrapper = new JSONObject().put("linked", new JSONObject().put("v", 1).put("own", device.account == sender.account)
                        .put("peer", recipient.id).put("peerUser", recipient.account.id).put("authorUser", sender.account.id));
            JSONObject event = relay(sender, device, packet, wrapper);
            sequences.put(new JSONObject().put("deviceId", device.id).put("sequence", event.getLong("sequence")));
        }
        JSONObject acceptance = new JSONObject().put("accepted", true).put("messageId", id).put("sequences", sequences);
        accepted.put(sender.id + ":" + id, acceptance);
        server.say("linked message " + id + " from " + sender.id + " to " + packets.length() + " devices");
        return MessengerServer.ok(new JSONObject(acceptance.toString()));
    }

    /** Read events of the caller's account after the caller's cursor, at most 500 a page. */
    private MessengerServer.Reply readSync(MessengerServer.Call call) throws Exception {
        MessengerServer.Device device = call.device();
        long cursor = call.body().optLong("cursor");
        JSONArray events = new JSONArray();
        boolean more = false;
        for (JSONObject event : reads.getOrDefault(device.account.id, List.of())) {
            if (event.getLong("seq") <= cursor) continue;
            if (events.length() == 500) { more = true; break; }
            events.put(new JSONObject(event.toString()));
        }
        long last = events.length() == 0 ? cursor : events.getJSONObject(events.length() - 1).getLong("seq");
        return MessengerServer.ok(new JSONObject().put("events", events).put("cursor", last).put("more", more));
    }

    /** Receipts of messages the caller's other devices sent, each handed again only when it changes. */
    private MessengerServer.Reply linkedReceipts(MessengerServer.Call call) throws Exception {
        MessengerServer.Device device = call.device();
        Map<String, Boolean> taken = linkedTaken.computeIfAbsent(device.id, d -> new HashMap<>());
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Map<String, JSONObject>> sent : receipts.entrySet()) {
            MessengerServer.Device sender = known.get(sent.getKey());
            if (sender == null || sender == device || sender.account != device.account) continue;
            for (JSONObject receipt : sent.getValue().values()) {
                boolean read = !receipt.isNull("read_at") && receipt.has("read_at");
                if (Boolean.valueOf(read).equals(taken.get(receipt.getString("id")))) continue;
                taken.put(receipt.getString("id"), read);
                JSONObject copy = new JSONObject(receipt.toString());
                copy.remove("pending");
                out.put(copy);
            }
        }
        return MessengerServer.ok(new JSONObject().put("receipts", out));
    }
}
