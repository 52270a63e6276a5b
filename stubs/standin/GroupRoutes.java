/*
 * Stand-in for the messenger server's groups (/api/groups, /api/groups/change, /api/groups/send,
 * /api/groups/notices, /api/group-archive/...): it keeps each group's members, roles, policy and
 * revision, checks every change against the caller's rights (403) and the revision the caller saw
 * (409), and relays the sealed group packets, which it cannot read, to each member's queue with a
 * "group" wrapper it vouches for. Group names and photos never reach it: they travel end to end.
 * Archive photos and documents of a group are put in by the operator command
 * "group-archive <group id> <item id> <file .jpg or .pdf>".
 */
package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupRoutes implements MessengerServer.Operator {
    private static final String UUID = "[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}";

    static final class Group {
        final String id;
        long revision = 1;
        /** Member device → role ("admin" or "member"), in joining order. */
        final Map<String, String> members = new LinkedHashMap<>();
        /** Every device that was ever a member: it keeps seeing the group, inactive once it left. */
        final Set<String> everyone = new LinkedHashSet<>();
        String writing = "members", inviting = "admins", editing = "admins", owner;
        int location;
        boolean deleted;
        /** Archive items: id → {photo|document: Base64}. */
        final Map<String, JSONObject> archive = new HashMap<>();
        Group(String id) { this.id = id; }
    }

    private final MessengerServer server;
    final Map<String, Group> groups = new LinkedHashMap<>();
    /** Device id → device, for every device that was ever a member. */
    final Map<String, MessengerServer.Device> devices = new HashMap<>();
    /** "device:op id" → the group the op changed, so a repeated op is answered, not applied again. */
    private final Map<String, String> ops = new HashMap<>();
    /** "sender:batch id" of accepted batches. */
    private final Set<String> batches = new java.util.HashSet<>();
    /** Device → its "new admin" notices: {id, gid, admin, name, acknowledged}. */
    private final Map<String, List<JSONObject>> notices = new HashMap<>();
    private int noticeSequence;

    GroupRoutes(MessengerServer server) {
        this.server = server;
        server.on("GET /api/groups", this::list);
        server.on("POST /api/groups/change", this::change);
        server.on("POST /api/groups/send", this::send);
        server.on("GET /api/groups/notices", this::notices);
        server.on("POST /api/groups/notices/ack", this::ack);
        server.on("GET /api/group-archive/photo", call -> archive(call, "photo"));
        server.on("GET /api/group-archive/document", call -> archive(call, "document"));
    }

    private MessagingRoutes messaging() { return server.part(MessagingRoutes.class); }

    static boolean admin(Group group, String device) { return "admin".equals(group.members.get(device)); }

    /** Admins may always; members when the policy field says "members". */
    static boolean allowed(Group group, String device, String policy) {
        return admin(group, device) || group.members.containsKey(device) && "members".equals(policy);
    }

    /** The group as this device sees it. */
    JSONObject view(Group group, String device) throws Exception {
        if (group.deleted) return new JSONObject().put("id", group.id).put("purged", true);
        JSONArray members = new JSONArray();
        for (Map.Entry<String, String> member : group.members.entrySet()) {
            MessengerServer.Device known = devices.get(member.getKey());
            members.put(new JSONObject().put("id", member.getKey()).put("name", known == null ? "" : known.account.name)
                    .put("role", member.getValue()));
        }
        return new JSONObject().put("id", group.id).put("revision", group.revision).put("active", group.members.containsKey(device))
                .put("members", members).put("policy", new JSONObject().put("writing", group.writing).put("inviting", group.inviting)
                        .put("editing", group.editing).put("location", group.location).put("owner", group.owner));
    }

    private MessengerServer.Reply list(MessengerServer.Call call) throws Exception {
        MessengerServer.Device device = call.device();
        JSONArray out = new JSONArray();
        for (Group group : groups.values()) if (group.everyone.contains(device.id)) out.put(view(group, device.id));
        return MessengerServer.ok(new JSONObject().put("groups", out));
    }

    /** A member to be: a signed-in device with keys that others can seal packets for. */
    private MessengerServer.Device joining(String id) {
        MessengerServer.Device device = messaging().reachable(id);
        if (device == null) throw new MessengerServer.Failure(404, "unknown_device");
        return device;
    }

    private void join(Group group, MessengerServer.Device device, String role) {
        group.members.put(device.id, role);
        group.everyone.add(device.id);
        devices.put(device.id, device);
    }

    private MessengerServer.Reply change(MessengerServer.Call call) throws Exception {
        MessengerServer.Device device = call.device();
        JSONObject body = call.body();
        String opId = body.optString("id"), groupId = body.optString("groupId"), op = body.optString("op");
        if (!opId.matches(UUID) || !groupId.matches(UUID)) throw new MessengerServer.Failure(400, "invalid_change");
        String done = ops.get(device.id + ":" + opId);
        if (done != null) return MessengerServer.ok(new JSONObject().put("group", view(groups.get(done), device.id)));
        Group group = groups.get(groupId);
        if (op.equals("create")) {
            JSONArray members = body.optJSONArray("members");
            if (members == null || members.length() < 1 || members.length() > 15) throw new MessengerServer.Failure(400, "invalid_members");
            if (group != null) throw new MessengerServer.Failure(409, "group_exists");
            List<MessengerServer.Device> joined = new ArrayList<>();
            for (int i = 0; i < members.length(); i++) {
                MessengerServer.Device member = joining(members.optString(i));
                if (member == device || joined.contains(member)) throw new MessengerServer.Failure(400, "invalid_members");
                joined.add(member);
            }
            group = new Group(groupId);
            group.owner = device.id;
            join(group, device, "admin");
            for (MessengerServer.Device member : joined) join(group, member, "member");
            groups.put(groupId, group);
        } else {
            if (group == null || group.deleted) throw new MessengerServer.Failure(404, "unknown_group");
            if (!group.members.containsKey(device.id)) throw new MessengerServer.Failure(403, "not_member");
            if (!body.has("revision")) throw new MessengerServer.Failure(400, "invalid_change");
            if (body.optLong("revision") != group.revision) throw new MessengerServer.Failure(409, "stale_revision");
            apply(group, device, op, body);
            group.revision++;
        }
        ops.put(device.id + ":" + opId, groupId);
        server.say("group " + groupId + " " + op + " by " + device.id + " → revision " + group.revision);
        for (String member : group.members.keySet()) if (!member.equals(device.id) && devices.containsKey(member)) server.wake(devices.get(member));
        return MessengerServer.ok(new JSONObject().put("group", view(group, device.id)));
    }

    private void apply(Group group, MessengerServer.Device device, String op, JSONObject body) throws Exception {
        String target = body.optString("target");
        switch (op) {
            case "details":
                if (!allowed(group, device.id, group.editing)) throw new MessengerServer.Failure(403, "not_allowed");
                break;
            case "role": {
                String role = body.optString("role");
                if (!admin(group, device.id)) throw new MessengerServer.Failure(403, "not_admin");
                if (!group.members.containsKey(target) || !role.equals("admin") && !role.equals("member"))
                    throw new MessengerServer.Failure(400, "invalid_role");
                if (role.equals("member") && target.equals(group.owner)) throw new MessengerServer.Failure(409, "owner_stays_admin");
                boolean appointed = role.equals("admin") && !admin(group, target);
                group.members.put(target, role);
                if (appointed) noticeSharers(group, target);
                break;
            }
            case "remove":
                if (!admin(group, device.id)) throw new MessengerServer.Failure(403, "not_admin");
                if (!group.members.containsKey(target) || target.equals(device.id)) throw new MessengerServer.Failure(400, "invalid_target");
                if (target.equals(group.owner)) throw new MessengerServer.Failure(403, "owner");
                group.members.remove(target);
                stopSharing(group, target);
                break;
            case "add":
                if (!allowed(group, device.id, group.inviting)) throw new MessengerServer.Failure(403, "not_allowed");
                if (group.members.containsKey(target)) throw new MessengerServer.Failure(409, "already_member");
                join(group, joining(target), "member");
                break;
            case "leave": {
                long admins = group.members.values().stream().filter("admin"::equals).count();
                boolean alone = group.members.size() == 1;
                if (!alone && (device.id.equals(group.owner) || admin(group, device.id) && admins == 1))
                    throw new MessengerServer.Failure(409, "owner_transfers_first");
                group.members.remove(device.id);
                stopSharing(group, device.id);
                // The last member leaving deletes the group: every former member then purges it.
                if (alone) group.deleted = true;
                break;
            }
            case "policy": {
                if (!admin(group, device.id)) throw new MessengerServer.Failure(403, "not_admin");
                JSONObject policy = body.optJSONObject("policy");
                if (policy == null) throw new MessengerServer.Failure(400, "invalid_policy");
                for (String field : new String[] {"writing", "inviting", "editing"})
                    if (!List.of("admins", "members").contains(policy.optString(field))) throw new MessengerServer.Failure(400, "invalid_policy");
                group.writing = policy.getString("writing");
                group.inviting = policy.getString("inviting");
                group.editing = policy.getString("editing");
                Object location = policy.opt("location");
                group.location = Boolean.TRUE.equals(location) || Integer.valueOf(1).equals(location) ? 1 : 0;
                if (group.location == 0) for (String member : group.members.keySet()) stopSharing(group, member);
                break;
            }
            case "transfer":
                if (!device.id.equals(group.owner)) throw new MessengerServer.Failure(403, "not_owner");
                if (!group.members.containsKey(target) || target.equals(device.id)) throw new MessengerServer.Failure(400, "invalid_target");
                boolean appointed = !admin(group, target);
                group.owner = target;
                group.members.put(target, "admin");
                if (appointed) noticeSharers(group, target);
                break;
            default:
                throw new MessengerServer.Failure(400, "invalid_op");
        }
    }

    /** Ends the device's location sharing in the group, with its point. */
    void stopSharing(Group group, String device) throws Exception {
        MessengerServer.Device known = devices.get(device);
        if (known != null) LocationRoutes.sessions(known).remove(group.id);
    }

    /** Members sharing their location in the group learn that a new admin now sees their point. */
    private void noticeSharers(Group group, String admin) throws Exception {
        for (String member : group.members.keySet()) {
            MessengerServer.Device known = devices.get(member);
            if (member.equals(admin) || known == null || !LocationRoutes.sessions(known).has(group.id)) continue;
            notices.computeIfAbsent(member, m -> new ArrayList<>()).add(new JSONObject().put("id", ++noticeSequence)
                    .put("gid", group.id).put("admin", admin).put("name", devices.get(admin).account.name).put("acknowledged", false));
            server.part(AuthRoutes.class).push(known, new JSONObject().put("iri_chat", group.id).put("iri_group", "true").put("iri_notice", "true"));
        }
    }

    private MessengerServer.Reply send(MessengerServer.Call call) throws Exception {
        MessengerServer.Device sender = call.device();
        JSONObject body = call.body();
        String id = body.optString("id");
        JSONArray packets = body.optJSONArray("packets");
        Group group = groups.get(body.optString("groupId"));
        if (!id.matches(UUID) || packets == null) throw new MessengerServer.Failure(400, "invalid_batch");
        if (batches.contains(sender.id + ":" + id)) return MessengerServer.ok(new JSONObject().put("accepted", true));
        if (group == null || group.deleted || !group.members.containsKey(sender.id)) throw new MessengerServer.Failure(403, "not_member");
        if (body.optLong("revision") != group.revision) throw new MessengerServer.Failure(409, "stale_revision");
        boolean control = body.optBoolean("control");
        boolean editor = allowed(group, sender.id, group.editing);
        if (!allowed(group, sender.id, group.writing) && !(control && editor)) throw new MessengerServer.Failure(403, "not_allowed");
        // One packet for every other member, none twice.
        Set<String> recipients = new LinkedHashSet<>();
        for (int i = 0; i < packets.length(); i++) {
            String recipient = packets.getJSONObject(i).optString("recipient");
            if (recipient.equals(sender.id) || !recipients.add(recipient)) throw new MessengerServer.Failure(400, "invalid_packet");
            if (!group.members.containsKey(recipient)) throw new MessengerServer.Failure(409, "members_changed");
        }
        if (recipients.size() != group.members.size() - 1) throw new MessengerServer.Failure(409, "members_changed");
        JSONObject wrapper = new JSONObject().put("group", new JSONObject().put("id", group.id).put("root", id)
                .put("revision", group.revision).put("control", control).put("admin", editor));
        for (int i = 0; i < packets.length(); i++) {
            JSONObject packet = packets.getJSONObject(i);
            MessengerServer.Device recipient = messaging().reachable(packet.getString("recipient"));
            if (recipient == null) throw new MessengerServer.Failure(409, "members_changed");
        }
        for (int i = 0; i < packets.length(); i++) {
            JSONObject packet = packets.getJSONObject(i);
            messaging().relay(sender, messaging().reachable(packet.getString("recipient")), packet, new JSONObject(wrapper.toString()));
        }
        batches.add(sender.id + ":" + id);
        server.say("group batch " + id + " in " + group.id + " from " + sender.id + " to " + packets.length() + " members");
        return MessengerServer.ok(new JSONObject().put("accepted", true));
    }

    private MessengerServer.Reply notices(MessengerServer.Call call) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject notice : notices.getOrDefault(call.device().id, List.of()))
            if (!notice.getBoolean("acknowledged")) out.put(new JSONObject(notice.toString()));
        return MessengerServer.ok(new JSONObject().put("notices", out));
    }

    private MessengerServer.Reply ack(MessengerServer.Call call) throws Exception {
        JSONArray ids = call.body().optJSONArray("ids");
        if (ids == null) throw new MessengerServer.Failure(400, "invalid_ack");
        Set<Integer> taken = new java.util.HashSet<>();
        for (int i = 0; i < ids.length(); i++) taken.add(ids.getInt(i));
        for (JSONObject notice : notices.getOrDefault(call.device().id, List.of()))
            if (taken.contains(notice.getInt("id"))) notice.put("acknowledged", true);
        return MessengerServer.ok();
    }

    /** An archive photo or document of a group the caller is (or was) in. */
    private MessengerServer.Reply archive(MessengerServer.Call call, String kind) throws Exception {
        MessengerServer.Device device = call.device();
        Group group = groups.get(call.query.getOrDefault("group", ""));
        if (group == null || group.deleted || !group.everyone.contains(device.id)) throw new MessengerServer.Failure(403, "not_member");
        JSONObject item = group.archive.get(call.query.getOrDefault("id", ""));
        if (item == null || !item.has(kind)) throw new MessengerServer.Failure(404, "not_found");
        return MessengerServer.ok(new JSONObject().put("data", item.getString(kind)));
    }

    @Override public String command(String[] words) throws Exception {
        if (words.length != 4 || !words[0].equals("group-archive")) return null;
        Group group = groups.get(words[1]);
        if (group == null) return "no group " + words[1];
        String kind = words[3].toLowerCase(java.util.Locale.ROOT).endsWith(".pdf") ? "document" : "photo";
        group.archive.put(words[2], new JSONObject().put(kind, Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(words[3])))));
        return "archive " + kind + " " + words[2] + " in " + words[1];
    }
}
