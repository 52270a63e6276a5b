/*
 * Stand-in for the messenger server's call routes (part of MessengerServer). One-to-one calls: the
 * caller's sealed offer rings the recipient's device (and, with account calling, the account's other
 * call-capable devices); one of them answers, or declines, or the call ends unanswered after
 * ringMillis; either side ends it; the sealed signals in between are relayed to the other party.
 * Group rooms: up to four devices, each member with a state (joined, invited, reconnecting, left,
 * removed) and an epoch that grows with every join, reconnect and invitation; the mesh signals are
 * relayed per recipient. The server reads none of the packets. Ended calls and every room change
 * go into the devices' call histories (MessagingRoutes.record, read by GET /api/calls/history).
 */
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CallRoutes {
    private static final String UUID = "[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}";
    /** Ended calls stay listed this long, so both sides see the end. */
    private static final long KEPT = 60_000;
    /** A joined member that has not polled its rooms for this long is marked reconnecting. */
    private static final long SILENT = 20_000;
    private static final int ROOM_LIMIT = 4, BACKLOG = 500;

    /** How long a call rings before it ends unanswered. */
    public volatile long ringMillis = 45_000;

    private final MessengerServer server;
    private final Map<String, Personal> calls = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private long sequence;

    private static final class Personal {
        String id, caller, primary, state = "ringing", reason = "", answered = "", upgradeRoom = "";
        final List<String> offered = new ArrayList<>();
        boolean accountCalling, video;
        long created, answeredAt, endedAt;
        /** {seq, sender, action, packet, to}. */
        final List<JSONObject> events = new ArrayList<>();
    }

    private static final class Member {
        final String id;
        String state;
        int epoch;
        long seen;
        boolean joinedOnce;

        Member(String id, String state, int epoch) { this.id = id; this.state = state; this.epoch = epoch; }

        boolean present() { return state.equals("joined") || state.equals("reconnecting"); }

        boolean counted() { return present() || state.equals("invited"); }
    }

    private static final class Room {
        String id, gid, host, state = "active";
        boolean video;
        long created, talkedAt, endedAt, sequence;
        final Map<String, Member> members = new LinkedHashMap<>();
        /** {seq, sender, from_epoch, to_epoch, packet, to}. */
        final List<JSONObject> events = new ArrayList<>();
        final Set<String> requests = new HashSet<>();

        int counted(String except) {
            int count = 0;
            for (Member member : members.values()) if (member.counted() && !member.id.equals(except)) count++;
            return count;
        }
    }

    CallRoutes(MessengerServer server) {
        this.server = server;
        server.on("GET /api/calls", this::list);
        server.on("GET /api/calls/config", this::config);
        server.on("POST /api/calls/device", this::register);
        server.on("POST /api/calls/register", this::register);
        server.on("POST /api/calls/targets", this::targets);
        server.on("POST /api/calls/start", this::start);
        server.on("POST /api/calls/event", this::event);
        server.on("GET /api/calls/rooms", this::rooms);
        server.on("POST /api/calls/rooms/change", this::change);
        server.on("POST /api/calls/rooms/event", this::roomEvent);
        // Unanswered calls end on time even when no device polls.
        ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "call-timeouts");
            thread.setDaemon(true);
            return thread;
        });
        clock.scheduleWithFixedDelay(() -> {
            synchronized (server) {
                try { sweep(); } catch (Exception e) { server.say("call sweep failed: " + e); }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    // ---------------------------------------------------------------- helpers

    /** A signed-in device with keys (calls are sealed for it), or null. */
    private MessengerServer.Device device(String id) {
        return server.part(MessagingRoutes.class).reachable(id);
    }

    private void wake(String id) {
        MessengerServer.Device device = device(id);
        if (device != null) server.wake(device);
    }

    private String name(String id) {
        MessengerServer.Device device = device(id);
        return device == null ? "" : device.account.name;
    }

    private static boolean blocked(MessengerServer.Device one, MessengerServer.Device other) {
        for (MessengerServer.Account[] pair : new MessengerServer.Account[][] {{one.account, other.account}, {other.account, one.account}}) {
            JSONArray blocks = pair[0].data.optJSONArray("blocks");
            for (int i = 0; blocks != null && i < blocks.length(); i++) if (pair[1].id.equals(blocks.optString(i))) return true;
        }
        return false;
    }

    /** In a ringing or active call, or joined in an active room. */
    private boolean busy(String id) {
        for (Personal call : calls.values())
            if (call.state.equals("active") && (id.equals(call.caller) || id.equals(call.answered))
                    || call.state.equals("ringing") && (id.equals(call.caller) || call.offered.contains(id))) return true;
        for (Room room : rooms.values()) {
            Member member = room.members.get(id);
            if (room.state.equals("active") && member != null && member.present()) return true;
        }
        return false;
    }

    /** Ends unanswered calls that rang too long and marks silent room members reconnecting. */
    private void sweep() throws Exception {
        long now = System.currentTimeMillis();
        for (Personal call : calls.values())
            if (call.state.equals("ringing") && now - call.created >= ringMillis) {
                end(call, "timeout");
                for (String id : call.offered) wake(id);
                wake(call.caller);
            }
        for (Room room : rooms.values()) {
            if (!room.state.equals("active")) continue;
            boolean changed = false;
            for (Member member : room.members.values())
                if (member.state.equals("joined") && now - member.seen > SILENT) {
                    member.state = "reconnecting";
                    changed = true;
                }
            if (changed) record(room);
        }
    }

    // ---------------------------------------------------------------- one-to-one

    private static boolean participant(Personal call, String id) { return id.equals(call.caller) || call.offered.contains(id); }

    /** An offered device that lost the race to another that answered. */
    private static boolean lost(Personal call, String id) {
        return !call.answered.isEmpty() && !id.equals(call.caller) && !id.equals(call.answered);
    }

    private JSONObject view(Personal call, String id) throws Exception {
        boolean lost = lost(call, id);
        JSONArray events = new JSONArray();
        for (JSONObject event : call.events)
            if (id.equals(event.getString("to")))
                events.put(new JSONObject().put("seq", event.getLong("seq")).put("sender", event.getString("sender"))
                        .put("action", event.getString("action")).put("packet", event.getJSONObject("packet")));
        return new JSONObject().put("id", call.id)
                .put("state", lost ? "ended" : call.state)
                .put("reason", lost ? "answered_elsewhere" : call.reason)
                .put("caller", call.caller)
                .put("callee", id.equals(call.caller) ? (call.answered.isEmpty() ? call.primary : call.answered)
                        : lost ? call.answered : id)
                .put("video", call.video ? 1 : 0)
                .put("accountCalling", call.accountCalling)
                .put("upgradeRoom", call.upgradeRoom)
                .put("events", events);
    }

    private MessengerServer.Reply list(MessengerServer.Call request) throws Exception {
        MessengerServer.Device device = request.device();
        sweep();
        long now = System.currentTimeMillis();
        JSONArray out = new JSONArray();
        for (Personal call : calls.values()) {
            if (!participant(call, device.id)) continue;
            boolean over = !call.state.equals("ringing") && !call.state.equals("active") || lost(call, device.id);
            long since = lost(call, device.id) ? call.answeredAt : call.endedAt;
            if (!over || now - since < KEPT) out.put(view(call, device.id));
        }
        return MessengerServer.ok(new JSONObject().put("calls", out));
    }

    private MessengerServer.Reply config(MessengerServer.Call request) throws Exception {
        request.device();
        // No STUN or TURN server runs here: devices reach each other through their host candidates.
        return MessengerServer.ok(new JSONObject().put("iceServers", new JSONArray()).put("accountCalling", true));
    }

    private MessengerServer.Reply register(MessengerServer.Call request) throws Exception {
        MessengerServer.Device device = request.device();
        if (request.body().optInt("protocol") != 1) throw new MessengerServer.Failure(400, "unsupported_protocol");
        device.data.put("callProtocol", 1);
        return MessengerServer.ok();
    }

    /** The recipient device and the other devices of its account that take account calls. */
    private MessengerServer.Reply targets(MessengerServer.Call request) throws Exception {
        MessengerServer.Device device = request.device();
        MessengerServer.Device recipient = device(request.body().optString("recipient"));
        if (recipient == null || recipient == device) throw new MessengerServer.Failure(404, "unknown_recipient");
        if (blocked(device, recipient)) throw new MessengerServer.Failure(403, "blocked");
        JSONArray devices = new JSONArray().put(recipient.id);
        for (MessengerServer.Device other : server.devices(recipient.account))
            if (other != recipient && other != device && devices.length() < 6 && other.data.optInt("callProtocol") == 1
                    && device(other.id) != null) devices.put(other.id);
        return MessengerServer.ok(new JSONObject().put("devices", devices));
    }

    private MessengerServer.Reply start(MessengerServer.Call request) throws Exception {
        MessengerServer.Device device = request.device();
        sweep();
        JSONObject body = request.body();
        String id = body.optString("id"), recipient = body.optString("recipient");
        JSONObject packet = body.optJSONObject("packet");
        if (!id.matches(UUID) || !recipient.matches(UUID) || packet == null) throw new MessengerServer.Failure(400, "invalid_call");
        Personal existing = calls.get(id);
        if (existing != null) {
            if (existing.caller.equals(device.id)) return MessengerServer.ok();
            throw new MessengerServer.Failure(409, "call_exists");
        }
        MessengerServer.Device target = device(recipient);
        if (target == null || target == device) throw new MessengerServer.Failure(404, "unknown_recipient");
        if (blocked(device, target)) throw new MessengerServer.Failure(403, "blocked");
        if (!recipient.equals(packet.optString("recipient"))) throw new MessengerServer.Failure(400, "invalid_packet");
        if (busy(device.id) || busy(recipient)) throw new MessengerServer.Failure(409, "busy");
        Personal call = new Personal();
        call.id = id;
        call.caller = device.id;
        call.primary = recipient;
        call.video = body.optBoolean("video");
        call.created = System.currentTimeMillis();
        // Only a caller that sent extraOffers (even none) recorded its offered devices.
        call.accountCalling = body.has("extraOffers");
        Map<String, JSONObject> packets = new LinkedHashMap<>();
        packets.put(recipient, packet);
        JSONArray extra = body.optJSONArray("extraOffers");
        for (int i = 0; extra != null && i < extra.length(); i++) {
            JSONObject offer = extra.getJSONObject(i);
            String other = offer.optString("recipient");
            JSONObject sealed = offer.optJSONObject("packet");
            MessengerServer.Device sibling = device(other);
            if (sibling == null || sibling.account != target.account || sibling == device || packets.containsKey(other)
                    || sealed == null || !other.equals(sealed.optString("recipient")))
                throw new MessengerServer.Failure(400, "invalid_offer");
            packets.put(other, sealed);
        }
        for (Map.Entry<String, JSONObject> offer : packets.entrySet()) {
            call.offered.add(offer.getKey());
            add(call, device.id, "offer", offer.getValue(), offer.getKey());
        }
        calls.put(id, call);
        server.say("call " + id + ": " + device.id + " rings " + call.offered);
        return MessengerServer.ok();
    }

    private void add(Personal call, String sender, String action, JSONObject packet, String to) throws Exception {
        call.events.add(new JSONObject().put("seq", ++sequence).put("sender", sender).put("action", action)
                .put("packet", packet).put("to", to));
        wake(to);
    }

    private MessengerServer.Reply event(MessengerServer.Call request) throws Exception {
        MessengerServer.Device device = request.device();
        sweep();
        JSONObject body = request.body();
        Personal call = calls.get(body.optString("call"));
        if (call == null || !participant(call, device.id)) throw new MessengerServer.Failure(404, "call_not_found");
        String action = body.optString("action");
        JSONObject packet = body.optJSONObject("packet");
        if (packet == null) throw new MessengerServer.Failure(400, "invalid_packet");
        boolean fromCaller = device.id.equals(call.caller);
        switch (action) {
            case "answer" -> {
                if (fromCaller) throw new MessengerServer.Failure(403, "not_offered");
                if (!call.state.equals("ringing")) throw new MessengerServer.Failure(409, "call_not_ringing");
                call.state = "active";
                call.answered = device.id;
                call.answeredAt = System.currentTimeMillis();
                add(call, device.id, action, packet, counterpart(call, device.id, packet));
                // The other devices stop ringing: their view is now ended, answered elsewhere.
                for (String other : call.offered) if (!other.equals(device.id)) wake(other);
                server.say("call " + call.id + " answered on " + device.id);
            }
            case "end" -> {
                boolean over = !call.state.equals("ringing") && !call.state.equals("active");
                // A device that lost the race ends only its own ringing; the call goes on.
                if (over || lost(call, device.id)) return MessengerServer.ok();
                String to = counterpart(call, device.id, packet);
                add(call, device.id, action, packet, to);
                end(call, fromCaller ? (call.state.equals("ringing") ? "cancelled" : "ended")
                        : call.state.equals("ringing") ? "declined" : "ended");
                for (String other : call.offered) if (!other.equals(to)) wake(other);
            }
            case "media" -> {
                if (!call.state.equals("ringing") && !call.state.equals("active")) throw new MessengerServer.Failure(409, "call_ended");
                if (lost(call, device.id)) throw new MessengerServer.Failure(403, "answered_elsewhere");
                add(call, device.id, action, packet, counterpart(call, device.id, packet));
            }
            default -> throw new MessengerServer.Failure(400, "invalid_action");
        }
        return MessengerServer.ok();
    }

    /** The other party: the caller for a callee; for the caller the answering device, or an offered one before the answer. */
    private static String counterpart(Personal call, String sender, JSONObject packet) {
        if (!sender.equals(call.caller)) return call.caller;
        if (!call.answered.isEmpty()) return call.answered;
        String named = packet.optString("recipient");
        return call.offered.contains(named) ? named : call.primary;
    }

    private void end(Personal call, String reason) throws Exception {
        call.state = "ended";
        call.reason = reason;
        call.endedAt = System.currentTimeMillis();
        server.say("call " + call.id + " ended: " + reason);
        record(call);
    }

    /** Writes the call into the history of the caller and every offered device. */
    private void record(Personal call) throws Exception {
        List<String> devices = new ArrayList<>();
        devices.add(call.caller);
        devices.addAll(call.offered);
        for (String id : devices) {
            MessengerServer.Device device = device(id);
            if (device == null) continue;
            boolean outgoing = id.equals(call.caller), answered = !call.answered.isEmpty();
            String peer = outgoing ? (answered ? call.answered : call.primary) : call.caller;
            JSONArray participants = new JSONArray();
            for (String member : new String[] {call.caller, outgoing ? peer : id})
                participants.put(new JSONObject().put("id", member).put("name", name(member)).put("self", member.equals(id))
                        .put("joined", answered));
            MessagingRoutes.record(device, new JSONObject()
                    .put("id", call.id).put("peer", peer).put("name", name(peer)).put("group", false)
                    .put("direction", outgoing ? "outgoing" : "incoming")
                    .put("video", call.video ? 1 : 0)
                    // Missed: an incoming call nobody answered that the callee did not decline.
                    .put("missed", !outgoing && !answered && !call.reason.equals("declined"))
                    .put("reason", call.reason)
                    .put("created", call.created)
                    .put("durationSeconds", answered ? (int) ((call.endedAt - call.answeredAt) / 1000) : 0)
                    .put("participants", participants)
                    .put("canRejoin", false));
        }
    }

    // ---------------------------------------------------------------- group rooms

    private JSONObject view(Room room, String id) throws Exception {
        JSONArray members = new JSONArray();
        for (Member member : room.members.values()) {
            JSONObject row = new JSONObject().put("id", member.id).put("state", member.state).put("epoch", member.epoch);
            String name = name(member.id);
            if (!name.isEmpty()) row.put("name", name);
            members.put(row);
        }
        Member self = room.members.get(id);
        return new JSONObject().put("id", room.id).put("gid", room.gid).put("state", room.state)
                .put("video", room.video ? 1 : 0).put("host", room.host)
                .put("canManage", room.state.equals("active") && id.equals(room.host))
                .put("self", self == null ? null : new JSONObject().put("state", self.state).put("epoch", self.epoch))
                .put("members", members);
    }

    private MessengerServer.Reply rooms(MessengerServer.Call request) throws Exception {
        MessengerServer.Device device = request.device();
        long now = System.currentTimeMillis();
        for (Room room : rooms.values()) {
            Member member = room.members.get(device.id);
            if (member != null) member.seen = now;
        }
        sweep();
        JSONArray out = new JSONArray();
        for (Room room : rooms.values())
            if (room.members.containsKey(device.id) && (room.state.equals("active") || now - room.endedAt < KEPT))
                out.put(view(room, device.id));
        JSONObject reply = new JSONObject().put("rooms", out);
        String id = request.query.get("call");
        if (id != null) {
            long after;
            try { after = Long.parseLong(request.query.getOrDefault("after", "0")); }
            catch (NumberFormatException e) { throw new MessengerServer.Failure(400, "invalid_cursor"); }
            JSONArray events = new JSONArray();
            Room room = rooms.get(id);
            if (room != null && room.members.containsKey(device.id))
                for (JSONObject event : room.events)
                    if (device.id.equals(event.getString("to")) && event.getLong("seq") > after) {
                        JSONObject copy = new JSONObject(event.toString());
                        copy.remove("to");
                        events.put(copy);
                    }
            reply.put("events", events);
        }
        return MessengerServer.ok(reply);
    }

    private MessengerServer.Reply change(MessengerServer.Call request) throws Exception {
        MessengerServer.Device device = request.device();
        sweep();
        JSONObject body = request.body();
        String op = body.optString("op"), id = body.optString("call"), requestId = body.optString("id");
        if (op.equals("create") || op.equals("upgrade")) return create(device, body, op);
        Room room = rooms.get(id);
        if (room == null) throw new MessengerServer.Failure(404, "room_not_found");
        Member self = room.members.get(device.id);
        if (self == null) throw new MessengerServer.Failure(403, "not_member");
        // A resent request (the same id, or the pending leave sent again) changes nothing twice.
        if (!requestId.isEmpty() && room.requests.contains(requestId)) return MessengerServer.ok(new JSONObject().put("room", view(room, device.id)));
        boolean active = room.state.equals("active");
        long now = System.currentTimeMillis();
        switch (op) {
            case "join", "reconnect" -> {
                if (!active) throw new MessengerServer.Failure(409, "call_ended");
                if (self.state.equals("removed")) throw new MessengerServer.Failure(403, "removed");
                if (op.equals("reconnect") && !self.present()) throw new MessengerServer.Failure(409, "not_joined");
                if (!self.counted() && room.counted(device.id) >= ROOM_LIMIT) throw new MessengerServer.Failure(409, "room_full");
                if (!self.present() && busy(device.id)) throw new MessengerServer.Failure(409, "busy");
                self.state = "joined";
                self.epoch++;
                self.joinedOnce = true;
                self.seen = now;
                if (room.talkedAt == 0 && room.members.values().stream().filter(Member::present).count() >= 2) room.talkedAt = now;
            }
            case "leave" -> {
                if (active && !self.state.equals("removed")) self.state = "left";
                if (active && room.members.values().stream().noneMatch(Member::present)) endRoom(room);
            }
            case "end" -> {
                if (!active || !device.id.equals(room.host)) throw new MessengerServer.Failure(403, "not_allowed");
                endRoom(room);
            }
            case "invite" -> {
                String target = body.optString("target");
                MessengerServer.Device invited = device(target);
                if (!active || !self.present()) throw new MessengerServer.Failure(403, "not_allowed");
                if (invited == null || invited == device) throw new MessengerServer.Failure(404, "unknown_device");
                if (blocked(device, invited)) throw new MessengerServer.Failure(403, "blocked");
                Member member = room.members.get(target);
                if (member != null && member.present()) throw new MessengerServer.Failure(409, "already_joined");
                if (member != null && member.state.equals("removed") && !device.id.equals(room.host))
                    throw new MessengerServer.Failure(403, "removed");
                if (room.counted(target) >= ROOM_LIMIT) throw new MessengerServer.Failure(409, "room_full");
                if (member == null) room.members.put(target, member = new Member(target, "invited", 0));
                // A new epoch, so the invited device rings again even if it declined before.
                member.state = "invited";
                member.epoch++;
                wake(target);
            }
            case "remove" -> {
                String target = body.optString("target");
                Member member = room.members.get(target);
                if (!active || !device.id.equals(room.host) || target.equals(room.host)) throw new MessengerServer.Failure(403, "not_allowed");
                if (member == null) throw new MessengerServer.Failure(404, "unknown_device");
                member.state = "removed";
                wake(target);
            }
            default -> throw new MessengerServer.Failure(400, "invalid_op");
        }
        if (!requestId.isEmpty()) room.requests.add(requestId);
        for (Member member : room.members.values()) if (!member.id.equals(device.id) && member.present()) wake(member.id);
        record(room);
        server.say("room " + room.id + ": " + op + " by " + device.id);
        return MessengerServer.ok(new JSONObject().put("room", view(room, device.id)));
    }

    /**
     * create: the caller hosts and joins, the members are invited. upgrade: a room continues the
     * caller's answered one-to-one call, whose two devices may join it without ringing, and the
     * target is invited; the one-to-one call ends pointing at the room.
     */
    private MessengerServer.Reply create(MessengerServer.Device device, JSONObject body, String op) throws Exception {
        String id = body.optString("call");
        if (!id.matches(UUID)) throw new MessengerServer.Failure(400, "invalid_call");
        Room existing = rooms.get(id);
        if (existing != null) {
            if (existing.host.equals(device.id)) return MessengerServer.ok(new JSONObject().put("room", view(existing, device.id)));
            throw new MessengerServer.Failure(409, "room_exists");
        }
        Room room = new Room();
        room.id = id;
        room.host = device.id;
        room.created = System.currentTimeMillis();
        List<String> invited = new ArrayList<>();
        Personal previous = null;
        if (op.equals("create")) {
            JSONArray members = body.optJSONArray("members");
            if (members == null || members.length() < 1 || members.length() > ROOM_LIMIT - 1) throw new MessengerServer.Failure(400, "invalid_members");
            for (int i = 0; i < members.length(); i++) invited.add(members.optString(i));
            if (busy(device.id)) throw new MessengerServer.Failure(409, "busy");
            room.gid = body.optString("group");
            room.video = body.optBoolean("video");
            Member host = new Member(device.id, "joined", 1);
            host.joinedOnce = true;
            host.seen = room.created;
            room.members.put(device.id, host);
        } else {
            previous = calls.get(body.optString("previous"));
            if (previous == null || !previous.state.equals("active")
                    || !device.id.equals(previous.caller) && !device.id.equals(previous.answered))
                throw new MessengerServer.Failure(403, "not_allowed");
            invited.add(body.optString("target"));
            room.gid = "";
            room.video = previous.video;
            String peer = device.id.equals(previous.caller) ? previous.answered : previous.caller;
            // Both devices of the call join through continueFromPersonal; "left" does not ring.
            room.members.put(device.id, new Member(device.id, "left", 0));
            room.members.put(peer, new Member(peer, "left", 0));
        }
        for (String target : invited) {
            MessengerServer.Device member = device(target);
            if (member == null || room.members.containsKey(target)) throw new MessengerServer.Failure(400, "invalid_members");
            if (blocked(device, member)) throw new MessengerServer.Failure(403, "blocked");
            room.members.put(target, new Member(target, "invited", 1));
        }
        rooms.put(id, room);
        if (previous != null) {
            previous.upgradeRoom = id;
            end(previous, "upgraded");
            wake(previous.caller);
            wake(previous.answered);
        }
        for (String target : invited) wake(target);
        record(room);
        server.say("room " + id + " " + op + "d by " + device.id + " inviting " + invited);
        return MessengerServer.ok(new JSONObject().put("room", view(room, device.id)));
    }

    private void endRoom(Room room) {
        room.state = "ended";
        room.endedAt = System.currentTimeMillis();
        for (Member member : room.members.values()) wake(member.id);
    }

    private MessengerServer.Reply roomEvent(MessengerServer.Call request) throws Exception {
        MessengerServer.Device device = request.device();
        sweep();
        JSONObject body = request.body();
        Room room = rooms.get(body.optString("call"));
        if (room == null) throw new MessengerServer.Failure(404, "room_not_found");
        if (!room.state.equals("active")) throw new MessengerServer.Failure(409, "call_ended");
        Member self = room.members.get(device.id);
        if (self == null || !self.state.equals("joined")) throw new MessengerServer.Failure(403, "not_joined");
        self.seen = System.currentTimeMillis();
        // A sender that rejoined since must send with its new epoch; the recipient's epoch is its own check.
        if (body.optInt("fromEpoch", -1) != self.epoch) throw new MessengerServer.Failure(409, "stale_epoch");
        String recipient = body.optString("recipient");
        Member target = room.members.get(recipient);
        JSONObject packet = body.optJSONObject("packet");
        if (target == null || target.state.equals("removed") || recipient.equals(device.id)) throw new MessengerServer.Failure(404, "unknown_recipient");
        if (packet == null) throw new MessengerServer.Failure(400, "invalid_packet");
        room.events.add(new JSONObject().put("seq", ++room.sequence).put("sender", device.id)
                .put("from_epoch", self.epoch).put("to_epoch", body.optInt("toEpoch")).put("packet", packet).put("to", recipient));
        if (room.events.size() > BACKLOG) room.events.remove(0);
        wake(recipient);
        return MessengerServer.ok();
    }

    /** Writes the room into the history of each member device. */
    private void record(Room room) throws Exception {
        for (Member member : room.members.values()) {
            MessengerServer.Device device = device(member.id);
            if (device == null) continue;
            JSONArray participants = new JSONArray();
            for (Member other : room.members.values())
                participants.put(new JSONObject().put("id", other.id).put("name", name(other.id))
                        .put("self", other.id.equals(member.id)).put("joined", other.joinedOnce));
            boolean ended = !room.state.equals("active");
            JSONObject entry = new JSONObject().put("id", room.id).put("peer", room.gid).put("group", true)
                    .put("direction", member.id.equals(room.host) ? "outgoing" : "incoming")
                    .put("video", room.video ? 1 : 0)
                    .put("missed", ended && !member.joinedOnce && !member.state.equals("left"))
                    .put("created", room.created)
                    .put("participants", participants)
                    .put("canRejoin", !ended && !member.present() && !member.state.equals("removed")
                            && (member.counted() || room.counted(member.id) < ROOM_LIMIT));
            if (ended) entry.put("durationSeconds", room.talkedAt == 0 ? 0 : (int) ((room.endedAt - room.talkedAt) / 1000));
            MessagingRoutes.record(device, entry);
        }
    }
}
