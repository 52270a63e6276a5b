/*
 * Stand-in for the messenger server's linked-device routes (/api/computers/*): pairing a desktop
 * computer or a second phone by QR (request, claim, inspect, approve), the account's linked
 * sessions (list, revoke, disconnect), history transfers from the primary phone to a linked device
 * (history/start, upload, pending, read, acknowledge, finish, cancel) and the accounting commands a
 * linked desktop sends to the phone (accounting/pending, reply; the desktop's side: accounting/
 * command, result). It stores and relays what the devices seal to each other; it reads none of it.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ComputerRoutes {
    private static final byte[] ED_PREFIX = {48, 42, 48, 5, 6, 3, 43, 101, 112, 3, 33, 0};
    private static final byte[] X_PREFIX = {48, 42, 48, 5, 6, 3, 43, 101, 110, 3, 33, 0};
    /** A QR code is valid for two minutes. */
    static final long PAIRING_MS = 120_000L;
    /** Linked sessions per account. */
    static final int LIMIT = 5;

    /** A device waiting to be paired: its keys, label and platform, and the sealed result once approved. */
    static final class Pairing {
        String id, label, platform, publicKey, encryptionKey, fingerprint, nonce;
        long expires;
        JSONObject result;
        Computer computer;
    }

    /** An approved linked device; device is its session from the claim on. */
    static final class Computer {
        String id, label, platform, token;
        long created, expires;
        MessengerServer.Account account;
        MessengerServer.Device source, device;
        Pairing pairing;
        /** Sealed accounting commands from the desktop waiting for the phone, and the phone's sealed results. */
        final Map<String, JSONObject> commands = new LinkedHashMap<>(), results = new LinkedHashMap<>();
    }

    /** One history transfer from a primary device to a linked one. */
    static final class Transfer {
        String id, target;
        Computer computer;
        MessengerServer.Account account;
        MessengerServer.Device source;
        JSONObject keyEnvelope, manifest, accounting;
        int total = -1, acknowledged;
        boolean finished;
        final TreeMap<Integer, JSONObject> packets = new TreeMap<>();
    }

    private final MessengerServer server;
    final Map<String, Pairing> pairings = new LinkedHashMap<>();
    final Map<String, Computer> computers = new LinkedHashMap<>();
    final Map<String, Transfer> transfers = new LinkedHashMap<>();

    ComputerRoutes(MessengerServer server) {
        this.server = server;
        server.on("POST /api/computers/request", this::request);
        server.on("POST /api/computers/claim", this::claim);
        server.on("POST /api/computers/inspect", this::inspect);
        server.on("POST /api/computers/approve", this::approve);
        server.on("GET /api/computers/list", this::list);
        server.on("POST /api/computers/revoke", this::revoke);
        server.on("POST /api/computers/disconnect", this::disconnect);
        server.on("POST /api/computers/history/start", this::start);
        server.on("POST /api/computers/history/upload", this::upload);
        server.on("POST /api/computers/history/pending", this::pending);
        server.on("POST /api/computers/history/read", this::read);
        server.on("POST /api/computers/history/acknowledge", this::acknowledge);
        server.on("POST /api/computers/history/finish", this::finish);
        server.on("POST /api/computers/history/cancel", this::cancel);
        server.on("POST /api/computers/accounting/pending", this::accountingPending);
        server.on("POST /api/computers/accounting/reply", this::accountingReply);
        server.on("POST /api/computers/accounting/command", this::accountingCommand);
        server.on("POST /api/computers/accounting/result", this::accountingResult);
    }

    // ----- pairing -----

    /** A new device asks to be paired: {label, platform, publicKey (Ed25519), encryptionKey (X25519)}. */
    private MessengerServer.Reply request(MessengerServer.Call call) throws Exception {
        purge();
        if (call.raw.length > 2048) throw new MessengerServer.Failure(400, "invalid_pairing_request");
        JSONObject body = call.body();
        String label = body.optString("label").trim(), platform = body.optString("platform");
        String publicKey = body.optString("publicKey"), encryptionKey = body.optString("encryptionKey");
        if (label.isEmpty() || label.length() > 80 || label.matches("(?s).*[\\x00-\\x1f\\x7f].*")
                || !List.of("android", "ios", "macos", "windows").contains(platform)
                || !key(publicKey, ED_PREFIX) || !key(encryptionKey, X_PREFIX))
            throw new MessengerServer.Failure(400, "invalid_pairing_request");
        // Linking desktops or phones is offered only while the server has it on (/api/devices/features).
        AuthRoutes features = server.part(AuthRoutes.class);
        if (!(platform.equals("macos") || platform.equals("windows") ? features.desktop : features.desktop && features.phones))
            throw new MessengerServer.Failure(404, "not_enabled");
        Pairing pairing = new Pairing();
        pairing.id = UUID.randomUUID().toString();
        pairing.label = label;
        pairing.platform = platform;
        pairing.publicKey = publicKey;
        pairing.encryptionKey = encryptionKey;
        pairing.fingerprint = fingerprint(publicKey, encryptionKey);
        pairing.nonce = MessengerServer.token();
        pairing.expires = System.currentTimeMillis() + PAIRING_MS;
        pairings.put(pairing.id, pairing);
        server.say("pairing requested: " + platform + " \"" + label + "\" " + pairing.id);
        return MessengerServer.ok(new JSONObject().put("id", pairing.id).put("nonce", pairing.nonce)
                .put("fingerprint", pairing.fingerprint).put("expires", pairing.expires));
    }

    /**
     * The new device proves it holds the key it asked with (Ed25519 over
     * "iri-desktop-pairing-v1\n" + id + "\n" + nonce); before approval it is told to wait, after it
     * gets the sealed result once and its session starts.
     */
    private MessengerServer.Reply claim(MessengerServer.Call call) throws Exception {
        purge();
        JSONObject body = call.body();
        Pairing pairing = pairings.get(body.optString("id"));
        if (pairing == null) throw new MessengerServer.Failure(404, "pairing_expired");
        byte[] signature;
        try { signature = Base64.getDecoder().decode(body.optString("signature")); }
        catch (IllegalArgumentException e) { throw new MessengerServer.Failure(403, "invalid_pairing_proof"); }
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pairing.publicKey))));
        verifier.update(("iri-desktop-pairing-v1\n" + pairing.id + "\n" + pairing.nonce).getBytes(StandardCharsets.UTF_8));
        if (signature.length != 64 || !verifier.verify(signature)) throw new MessengerServer.Failure(403, "invalid_pairing_proof");
        if (pairing.result == null) return MessengerServer.status(409, MessengerServer.error("pairing_pending"));
        Computer computer = pairing.computer;
        pairings.remove(pairing.id);
        computer.pairing = null;
        computer.device = server.signIn(computer.account, computer.token, computer.expires);
        server.say("pairing claimed: " + computer.id + " is device " + computer.device.id);
        server.wake(computer.source);
        return MessengerServer.ok(new JSONObject(pairing.result.toString()));
    }

    /** The primary phone looks at the pairing its camera read. */
    private MessengerServer.Reply inspect(MessengerServer.Call call) throws Exception {
        purge();
        primary(call);
        if (!server.part(AuthRoutes.class).desktop) throw new MessengerServer.Failure(403, "linked_device_access_unavailable");
        Pairing pairing = pairings.get(call.body().optString("id"));
        if (pairing == null || pairing.result != null) throw new MessengerServer.Failure(404, "pairing_expired");
        return MessengerServer.ok(new JSONObject().put("id", pairing.id).put("label", pairing.label).put("platform", pairing.platform)
                .put("publicKey", pairing.publicKey).put("encryptionKey", pairing.encryptionKey).put("expires", pairing.expires));
    }

    /**
     * The primary phone approves: {id, key (the QR fingerprint), result (sealed to the new device),
     * token (the session it minted for it), expires}.
     */
    private MessengerServer.Reply approve(MessengerServer.Call call) throws Exception {
        purge();
        MessengerServer.Device caller = primary(call);
        if (!server.part(AuthRoutes.class).desktop) throw new MessengerServer.Failure(403, "linked_device_access_unavailable");
        JSONObject body = call.body();
        Pairing pairing = pairings.get(body.optString("id"));
        if (pairing == null || pairing.result != null) throw new MessengerServer.Failure(404, "pairing_expired");
        if (!pairing.fingerprint.equals(body.optString("key"))) throw new MessengerServer.Failure(403, "pairing_key_mismatch");
        JSONObject result = body.optJSONObject("result");
        String token = body.optString("token");
        long now = System.currentTimeMillis(), expires = body.optLong("expires");
        if (result == null || !pairing.id.equals(result.optString("id")) || !key(result.optString("publicKey"), X_PREFIX)
                || bytes(result.optString("nonce")) != 12 || bytes(result.optString("tag")) != 16 || bytes(result.optString("ciphertext")) < 1
                || !token.matches("[A-Za-z0-9_-]{43}") || server.session(token) != null
                || expires <= now || expires > now + 31L * 86_400_000L)
            throw new MessengerServer.Failure(400, "invalid_pairing_result");
        int count = 0;
        for (Computer computer : computers.values()) if (computer.account == caller.account) count++;
        if (count >= LIMIT) throw new MessengerServer.Failure(409, "computer_limit");
        Computer computer = new Computer();
        computer.id = pairing.id;
        computer.label = pairing.label;
        computer.platform = pairing.platform;
        computer.token = token;
        computer.expires = expires;
        computer.created = now;
        computer.account = caller.account;
        computer.source = caller;
        computer.pairing = pairing;
        pairing.result = new JSONObject().put("id", pairing.id).put("publicKey", result.getString("publicKey"))
                .put("nonce", result.getString("nonce")).put("ciphertext", result.getString("ciphertext")).put("tag", result.getString("tag"));
        pairing.computer = computer;
        computers.put(computer.id, computer);
        server.say("pairing approved: " + computer.id + " by device " + caller.id);
        return MessengerServer.ok(new JSONObject().put("id", computer.id));
    }

    // ----- sessions -----

    private MessengerServer.Reply list(MessengerServer.Call call) throws Exception {
        purge();
        MessengerServer.Account account = call.account();
        JSONArray rows = new JSONArray();
        for (Computer computer : computers.values()) {
            if (computer.account != account) continue;
            JSONObject row = new JSONObject().put("id", computer.id).put("label", computer.label)
                    .put("platform", computer.platform).put("created", computer.created);
            if (computer.device != null) row.put("deviceId", computer.device.id);
            rows.put(row);
        }
        return MessengerServer.ok(new JSONObject().put("computers", rows));
    }

    /** The primary phone ends a linked session: its token stops working and its transfers end. */
    private MessengerServer.Reply revoke(MessengerServer.Call call) throws Exception {
        purge();
        MessengerServer.Device caller = primary(call);
        Computer computer = computers.get(call.body().optString("id"));
        if (computer == null || computer.account != caller.account) throw new MessengerServer.Failure(404, "computer_not_found");
        end(computer);
        server.say("linked device revoked: " + computer.id);
        return MessengerServer.ok();
    }

    /** A linked device ends its own session. */
    private MessengerServer.Reply disconnect(MessengerServer.Call call) throws Exception {
        Computer computer = linked(call);
        end(computer);
        server.wake(computer.source);
        server.say("linked device disconnected: " + computer.id);
        return MessengerServer.ok();
    }

    private void end(Computer computer) {
        computers.remove(computer.id);
        if (computer.pairing != null) pairings.remove(computer.pairing.id);
        transfers.values().removeIf(transfer -> transfer.computer == computer);
        if (computer.device != null) server.revoke(computer.device);
    }

    // ----- history -----

    /** The primary phone opens a transfer {computer, transfer} to the device of a linked session. */
    private MessengerServer.Reply start(MessengerServer.Call call) throws Exception {
        MessengerServer.Device caller = primary(call);
        JSONObject body = call.body();
        Computer computer = computers.get(body.optString("computer"));
        String id = body.optString("transfer");
        if (computer == null || computer.account != caller.account) throw new MessengerServer.Failure(404, "computer_not_found");
        if (!uuid(id)) throw new MessengerServer.Failure(400, "invalid_history_transfer");
        if (computer.device == null) return MessengerServer.ok(new JSONObject().put("waiting", true));
        Transfer transfer = transfers.get(id);
        if (transfer == null) {
            transfer = new Transfer();
            transfer.id = id;
            transfer.computer = computer;
            transfer.account = caller.account;
            transfer.source = caller;
            transfer.target = computer.device.id;
            transfers.put(id, transfer);
            server.say("history transfer " + id + " to " + computer.id);
        } else if (transfer.computer != computer || transfer.source != caller) throw new MessengerServer.Failure(409, "history_conflict");
        return MessengerServer.ok(scope(transfer).put("computer", computer.id));
    }

    /**
     * The source sends {id, keyEnvelope, manifest, chunks, accounting?} once, then {id, index,
     * packet} for each packet, or {id} alone to learn how far the device got.
     */
    private MessengerServer.Reply upload(MessengerServer.Call call) throws Exception {
        MessengerServer.Device caller = call.device();
        JSONObject body = call.body();
        Transfer transfer = transfers.get(body.optString("id"));
        if (transfer == null || transfer.source != caller) throw new MessengerServer.Failure(404, "history_not_found");
        if (body.has("manifest")) {
            JSONObject envelope = body.optJSONObject("keyEnvelope"), manifest = body.optJSONObject("manifest"), accounting = body.optJSONObject("accounting");
            int chunks = body.optInt("chunks", -1);
            if (envelope == null || envelope.optInt("v") != 1 || !key(envelope.optString("publicKey"), X_PREFIX) || manifest == null
                    || !sealed(manifest, "manifest", 0) || chunks < 0 || chunks > 10_000 || accounting != null && !sealed(accounting, "accounting", 0))
                throw new MessengerServer.Failure(400, "invalid_history_upload");
            if (transfer.total < 0) {
                transfer.keyEnvelope = envelope;
                transfer.manifest = manifest;
                transfer.accounting = accounting;
                transfer.total = chunks;
                server.wake(transfer.computer.device);
            } else if (!same(transfer.keyEnvelope, envelope) || !same(transfer.manifest, manifest) || transfer.total != chunks
                    || !same(transfer.accounting, accounting)) throw new MessengerServer.Failure(409, "history_changed");
        }
        if (body.has("packet")) {
            JSONObject packet = body.optJSONObject("packet");
            int index = body.optInt("index", -1);
            if (transfer.total < 0) throw new MessengerServer.Failure(409, "history_manifest_required");
            if (packet == null || index < 0 || index >= transfer.total || !sealed(packet, "chunk", index))
                throw new MessengerServer.Failure(400, "invalid_history_upload");
            if (index >= transfer.acknowledged) {
                JSONObject held = transfer.packets.get(index);
                if (held != null && !same(held, packet)) throw new MessengerServer.Failure(409, "history_changed");
                transfer.packets.put(index, packet);
                if (index == transfer.acknowledged) server.wake(transfer.computer.device);
            }
        }
        return MessengerServer.ok(new JSONObject().put("id", transfer.id).put("acknowledged", transfer.acknowledged)
                .put("total", Math.max(0, transfer.total)).put("finished", transfer.finished));
    }

    /** The linked device's transfers that are ready and not finished. */
    private MessengerServer.Reply pending(MessengerServer.Call call) throws Exception {
        Computer computer = linked(call);
        JSONArray list = new JSONArray();
        for (Transfer transfer : transfers.values())
            if (transfer.computer == computer && transfer.total >= 0 && !transfer.finished && list.length() < 5) list.put(scope(transfer));
        return MessengerServer.ok(new JSONObject().put("computer", computer.id).put("transfers", list));
    }

    /** Key envelope, manifest, the packet the device needs next (if uploaded) and the accounting snapshot. */
    private MessengerServer.Reply read(MessengerServer.Call call) throws Exception {
        Transfer transfer = target(call);
        if (transfer.total < 0) throw new MessengerServer.Failure(409, "history_not_ready");
        JSONObject reply = scope(transfer).put("keyEnvelope", transfer.keyEnvelope).put("manifest", transfer.manifest).put("finished", transfer.finished);
        JSONObject packet = transfer.packets.get(transfer.acknowledged);
        if (packet != null) reply.put("packet", packet);
        if (transfer.accounting != null) reply.put("accounting", transfer.accounting);
        return MessengerServer.ok(reply);
    }

    private MessengerServer.Reply acknowledge(MessengerServer.Call call) throws Exception {
        Transfer transfer = target(call);
        Object raw = call.body().opt("index");
        int index = raw instanceof Number ? ((Number) raw).intValue() : -1;
        if (!(raw instanceof Number) || index < 0 || index >= transfer.total || index > transfer.acknowledged
                || index == transfer.acknowledged && !transfer.packets.containsKey(index))
            throw new MessengerServer.Failure(409, "history_out_of_order");
        transfer.acknowledged = Math.max(transfer.acknowledged, index + 1);
        transfer.packets.headMap(transfer.acknowledged).clear();
        server.wake(transfer.source);
        return MessengerServer.ok(scope(transfer).put("acknowledged", index + 1));
    }

    private MessengerServer.Reply finish(MessengerServer.Call call) throws Exception {
        Transfer transfer = target(call);
        if (transfer.total < 0 || transfer.acknowledged < transfer.total) throw new MessengerServer.Failure(409, "history_incomplete");
        transfer.finished = true;
        server.wake(transfer.source);
        server.say("history transfer " + transfer.id + " finished");
        return MessengerServer.ok(scope(transfer).put("finished", true));
    }

    /** Either end stops a transfer. */
    private MessengerServer.Reply cancel(MessengerServer.Call call) throws Exception {
        MessengerServer.Device caller = call.device();
        Transfer transfer = transfers.get(call.body().optString("id"));
        if (transfer == null || transfer.source != caller && !transfer.target.equals(caller.id)) throw new MessengerServer.Failure(404, "history_not_found");
        transfers.remove(transfer.id);
        server.wake(transfer.source);
        return MessengerServer.ok(new JSONObject().put("id", transfer.id));
    }

    private Transfer target(MessengerServer.Call call) throws Exception {
        Computer computer = linked(call);
        Transfer transfer = transfers.get(call.body().optString("id"));
        if (transfer == null || transfer.computer != computer || !transfer.target.equals(computer.device.id))
            throw new MessengerServer.Failure(404, "history_not_found");
        return transfer;
    }

    private static JSONObject scope(Transfer transfer) throws Exception {
        return new JSONObject().put("id", transfer.id).put("account", transfer.account.id)
                .put("source", transfer.source.id).put("target", transfer.target);
    }

    // ----- accounting -----

    /** The phone that paired the desktop takes the commands the desktop queued (at most ten). */
    private MessengerServer.Reply accountingPending(MessengerServer.Call call) throws Exception {
        Computer computer = paired(call);
        JSONArray commands = new JSONArray();
        for (Map.Entry<String, JSONObject> command : computer.commands.entrySet()) {
            if (commands.length() == 10) break;
            commands.put(new JSONObject().put("id", command.getKey()).put("packet", command.getValue()));
        }
        return MessengerServer.ok(new JSONObject().put("commands", commands));
    }

    /** The phone's sealed answer to one command, kept for the desktop. */
    private MessengerServer.Reply accountingReply(MessengerServer.Call call) throws Exception {
        Computer computer = paired(call);
        JSONObject body = call.body();
        String id = body.optString("id");
        JSONObject packet = body.optJSONObject("packet");
        if (!computer.commands.containsKey(id) && !computer.results.containsKey(id)) throw new MessengerServer.Failure(404, "accounting_command_not_found");
        if (packet == null || packet.optInt("v") != 1) throw new MessengerServer.Failure(400, "invalid_accounting_reply");
        computer.commands.remove(id);
        computer.results.put(id, packet);
        if (computer.device != null) server.wake(computer.device);
        return MessengerServer.ok();
    }

    /** The desktop queues a sealed command {id, packet} for the phone that paired it. */
    private MessengerServer.Reply accountingCommand(MessengerServer.Call call) throws Exception {
        Computer computer = linked(call);
        JSONObject body = call.body();
        String id = body.optString("id");
        JSONObject packet = body.optJSONObject("packet");
        if (!uuid(id) || packet == null || packet.optInt("v") != 1) throw new MessengerServer.Failure(400, "invalid_accounting_command");
        if (computer.commands.size() >= 10) throw new MessengerServer.Failure(429, "accounting_queue_full");
        if (!computer.results.containsKey(id)) computer.commands.putIfAbsent(id, packet);
        server.wake(computer.source);
        return MessengerServer.ok(new JSONObject().put("id", id));
    }

    /** The desktop fetches the phone's sealed result of a command, while it is not there: pending. */
    private MessengerServer.Reply accountingResult(MessengerServer.Call call) throws Exception {
        Computer computer = linked(call);
        String id = call.body().optString("id");
        JSONObject packet = computer.results.get(id);
        if (packet != null) return MessengerServer.ok(new JSONObject().put("id", id).put("packet", packet));
        if (computer.commands.containsKey(id)) return MessengerServer.ok(new JSONObject().put("id", id).put("pending", true));
        throw new MessengerServer.Failure(404, "accounting_command_not_found");
    }

    /** The linked session {computer} of the caller's account that the calling phone approved. */
    private Computer paired(MessengerServer.Call call) {
        MessengerServer.Device caller = primary(call);
        Computer computer = computers.get(call.body().optString("computer"));
        if (computer == null || computer.account != caller.account || computer.source != caller) throw new MessengerServer.Failure(404, "computer_not_found");
        return computer;
    }

    // ----- helpers -----

    /** A signed-in device that is not itself a linked session. */
    private MessengerServer.Device primary(MessengerServer.Call call) {
        MessengerServer.Device caller = call.device();
        for (Computer computer : computers.values())
            if (computer.device == caller) throw new MessengerServer.Failure(403, "linked_device_access_unavailable");
        return caller;
    }

    /** The linked session of the calling device. */
    Computer linked(MessengerServer.Call call) {
        MessengerServer.Device caller = call.device();
        for (Computer computer : computers.values()) if (computer.device == caller) return computer;
        throw new MessengerServer.Failure(403, "linked_device_required");
    }

    /** Drops unapproved pairings and approved ones never claimed once their QR code has expired. */
    private void purge() {
        long now = System.currentTimeMillis();
        for (Iterator<Pairing> it = pairings.values().iterator(); it.hasNext(); ) {
            Pairing pairing = it.next();
            if (pairing.expires > now) continue;
            it.remove();
            if (pairing.computer != null) computers.remove(pairing.computer.id);
        }
    }

    static boolean uuid(String value) {
        return value != null && value.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}");
    }

    /** Canonical padded Base64 of a 44-byte public key with the given DER header. */
    private static boolean key(String value, byte[] prefix) {
        try {
            byte[] der = Base64.getDecoder().decode(value);
            return der.length == 44 && Arrays.equals(Arrays.copyOf(der, 12), prefix) && Base64.getEncoder().encodeToString(der).equals(value);
        } catch (IllegalArgumentException e) { return false; }
    }

    /** Decoded length of a Base64 text, -1 when it is none. */
    private static int bytes(String value) {
        try { return value.isEmpty() ? -1 : Base64.getDecoder().decode(value).length; } catch (IllegalArgumentException e) { return -1; }
    }

    /** A sealed history packet {v:1, kind, index, nonce, ciphertext, tag}. */
    private static boolean sealed(JSONObject packet, String kind, int index) {
        return packet.optInt("v") == 1 && kind.equals(packet.optString("kind")) && packet.optInt("index", -1) == index
                && bytes(packet.optString("nonce")) == 12 && bytes(packet.optString("tag")) == 16 && bytes(packet.optString("ciphertext")) > 0;
    }

    /** SHA-256 hex of the UTF-8 text ["iri-computer-v1", publicKey, encryptionKey]. */
    static String fingerprint(String publicKey, String encryptionKey) throws Exception {
        byte[] text = new JSONArray().put("iri-computer-v1").put(publicKey).put(encryptionKey).toString().replace("\\/", "/").getBytes(StandardCharsets.UTF_8);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text)) hex.append(String.format("%02x", b & 255));
        return hex.toString();
    }

    /** Deep JSON equality, key order aside. */
    private static boolean same(Object a, Object b) throws Exception {
        if (a == null || b == null) return a == b;
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject x = (JSONObject) a, y = (JSONObject) b;
            if (x.length() != y.length()) return false;
            for (Iterator<String> keys = x.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!y.has(key) || !same(x.get(key), y.get(key))) return false;
            }
            return true;
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray x = (JSONArray) a, y = (JSONArray) b;
            if (x.length() != y.length()) return false;
            for (int i = 0; i < x.length(); i++) if (!same(x.get(i), y.get(i))) return false;
            return true;
        }
        return a.toString().equals(b.toString());
    }
}
