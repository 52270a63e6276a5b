/*
 * Stand-in for the messenger server's live location sessions in groups (/api/location/...): each
 * device keeps its sharing sessions, one per group, with an expiry (0: none). GET status lists the
 * device's active sessions, which the app reconciles against on every resume; POST stop ends one
 * (idempotent). Starting a session (consent), points (update) and the admins' map join these
 * routes with the groups part, which knows members and the group's location policy: a session
 * needs an active member of a group with location on (403 / 409 otherwise), keeps only its last
 * point, and only admins see the map, where a point older than STALE_MS is "stale".
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocationRoutes {
    static final long STALE_MS = 15 * 60_000L;

    LocationRoutes(MessengerServer server) {
        server.on("GET /api/location/status", call -> {
            JSONObject sessions = sessions(call.device());
            JSONArray sharing = new JSONArray();
            java.util.List<String> groups = new java.util.ArrayList<>();
            sessions.keys().forEachRemaining(groups::add);
            for (String group : groups) {
                long expires = sessions.getJSONObject(group).optLong("expires");
                if (expires == 0 || expires > System.currentTimeMillis()) sharing.put(new JSONObject().put("gid", group));
                else sessions.remove(group);
            }
            return MessengerServer.ok(new JSONObject().put("sharing", sharing));
        });
        server.on("POST /api/location/stop", call -> {
            String group = call.body().optString("groupId");
            if (group.isEmpty()) throw new MessengerServer.Failure(422, "invalid_group");
            sessions(call.device()).remove(group);
            return MessengerServer.ok();
        });
        server.on("POST /api/location/consent", call -> {
            MessengerServer.Device device = call.device();
            JSONObject body = call.body();
            if (!body.optBoolean("accepted") || body.optInt("consentVersion") != 1) throw new MessengerServer.Failure(400, "consent_required");
            GroupRoutes.Group group = group(server, device, body.optString("groupId"));
            Object seconds = body.opt("durationSeconds");
            long expires = seconds == null || seconds == JSONObject.NULL ? 0 : body.getLong("durationSeconds");
            if (expires < 0) throw new MessengerServer.Failure(400, "invalid_duration");
            sessions(device).put(group.id, new JSONObject().put("expires", expires == 0 ? 0 : System.currentTimeMillis() + expires * 1000));
            server.say("location sharing of " + device.id + " in " + group.id);
            return MessengerServer.ok();
        });
        server.on("POST /api/location/update", call -> {
            MessengerServer.Device device = call.device();
            JSONObject body = call.body();
            GroupRoutes.Group group = group(server, device, body.optString("groupId"));
            JSONObject session = sessions(device).optJSONObject(group.id);
            if (session == null || session.optLong("expires") != 0 && session.optLong("expires") <= System.currentTimeMillis())
                throw new MessengerServer.Failure(409, "not_sharing");
            double latitude = body.optDouble("latitude"), longitude = body.optDouble("longitude");
            if (!(Math.abs(latitude) <= 90) || !(Math.abs(longitude) <= 180)) throw new MessengerServer.Failure(400, "invalid_point");
            session.put("point", new JSONObject().put("latitude", latitude).put("longitude", longitude)
                    .put("accuracy", body.optDouble("accuracy")).put("observedAt", body.optLong("observedAt", System.currentTimeMillis())));
            return MessengerServer.ok();
        });
        server.on("GET /api/location/map", call -> {
            MessengerServer.Device device = call.device();
            GroupRoutes.Group group = group(server, device, call.query.getOrDefault("groupId", ""));
            if (!GroupRoutes.admin(group, device.id)) throw new MessengerServer.Failure(403, "not_admin");
            JSONArray points = new JSONArray();
            GroupRoutes part = server.part(GroupRoutes.class);
            for (String member : group.members.keySet()) {
                MessengerServer.Device sharer = part.devices.get(member);
                JSONObject session = sharer == null ? null : sessions(sharer).optJSONObject(group.id);
                JSONObject point = session == null ? null : session.optJSONObject("point");
                if (point == null || session.optLong("expires") != 0 && session.optLong("expires") <= System.currentTimeMillis()) continue;
                points.put(new JSONObject(point.toString()).put("device", member).put("name", sharer.account.name)
                        .put("state", System.currentTimeMillis() - point.getLong("observedAt") > STALE_MS ? "stale" : "fresh"));
            }
            return MessengerServer.ok(new JSONObject().put("points", points));
        });
    }

    /** The group the device is an active member of, with location sharing on. */
    private static GroupRoutes.Group group(MessengerServer server, MessengerServer.Device device, String id) {
        GroupRoutes.Group group = server.part(GroupRoutes.class).groups.get(id);
        if (group == null || group.deleted || !group.members.containsKey(device.id)) throw new MessengerServer.Failure(403, "not_member");
        if (group.location != 1) throw new MessengerServer.Failure(409, "location_off");
        return group;
    }

    /** The device's sessions: group id → {expires, point}. */
    static JSONObject sessions(MessengerServer.Device device) throws Exception {
        if (!device.data.has("location")) device.data.put("location", new JSONObject());
        return device.data.getJSONObject("location");
    }
}
