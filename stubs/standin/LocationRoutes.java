/*
 * Stand-in for the messenger server's live location sessions in groups (/api/location/...): each
 * device keeps its sharing sessions, one per group, with an expiry (0: none). GET status lists the
 * device's active sessions, which the app reconciles against on every resume; POST stop ends one
 * (idempotent). Starting a session (consent), points (update) and the admins' map join these
 * routes with the groups part, which knows members and the group's location policy.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocationRoutes {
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
    }

    /** The device's sessions: group id → {expires, point}. */
    static JSONObject sessions(MessengerServer.Device device) throws Exception {
        if (!device.data.has("location")) device.data.put("location", new JSONObject());
        return device.data.getJSONObject("location");
    }
}
