/*
 * Stand-in for the messenger server's staff check (GET /api/staff/access), which the settings
 * screen asks before it offers the admin console. An account is staff when its data holds
 * "staff": true; the operator command "staff <e-mail or phone>" makes it so.
 */
package standin;

import org.json.JSONObject;

final class AccountRoutes implements MessengerServer.Operator {
    private final MessengerServer server;

    AccountRoutes(MessengerServer server) {
        this.server = server;
        server.on("GET /api/staff/access", call ->
                MessengerServer.ok(new JSONObject().put("staff", call.account().data.optBoolean("staff"))));
    }

    @Override public String command(String[] words) throws Exception {
        if (words.length != 2 || !words[0].equals("staff")) return null;
        for (MessengerServer.Account account : server.accounts.values())
            if (account.email.equalsIgnoreCase(words[1]) || account.phone.equals(words[1])) {
                account.data.put("staff", true);
                server.say("staff: " + words[1]);
                return "staff " + words[1];
            }
        return "no account " + words[1];
    }
}
