// Stand-in for the product server: the user's e-mail address. Saving one keeps it in the account's
// profile as its one (principal) address, not yet validated; the profile (StartEndpoints) reports it
// under "emails". Sending the validation mail (action=validate) records the mail as sent (mailsSent)
// and puts the principal address in the "validating" state; the mail's link carries a token (tokens), which
// confirming (action=confirm) trades for the address made valid.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EmailEndpoints implements ProductServer.Endpoints {

    /** The addresses that a validation mail went out to, in order. */
    public static final List<String> mailsSent = new CopyOnWriteArrayList<>();
    /** The token of each validation mail sent, and the address it validates. */
    public static final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();

    @Override
    public void install(ProductServer server) {
        server.route("POST", "/sapi/profile/email", "save", call -> {
            if (call.account == null) {
                return ProductServer.Reply.error(401, "SEC-1000", "Invalid credentials");
            }
            // {"data": {"email": {"address": ...}}}
            JsonObject request = ProductServer.GSON.fromJson(new String(call.body, StandardCharsets.UTF_8), JsonObject.class);
            JsonObject email = new JsonObject();
            email.addProperty("address", request.getAsJsonObject("data").getAsJsonObject("email").get("address").getAsString());
            email.addProperty("status", "not yet validated");
            email.addProperty("principal", true);
            JsonArray emails = new JsonArray();
            emails.add(email);
            call.account.profile.put("emails", emails);
            JsonObject reply = new JsonObject();
            reply.add("email", email);
            return ProductServer.Reply.data(reply);
        });
        server.route("POST", "/sapi/profile/email", "validate", call -> {
            if (call.account == null) {
                return ProductServer.Reply.error(401, "SEC-1000", "Invalid credentials");
            }
            JsonArray emails = (JsonArray) call.account.profile.get("emails");
            JsonObject email = null;
            for (int i = 0; emails != null && i < emails.size(); i++) {
                if (email == null || emails.get(i).getAsJsonObject().get("principal").getAsBoolean()) {
                    email = emails.get(i).getAsJsonObject();
                }
            }
            if (email == null) {
                return ProductServer.Reply.error(400, "PRO-1001", "No e-mail address to validate");
            }
            email.addProperty("status", "validating");
            mailsSent.add(email.get("address").getAsString());
            tokens.put(UUID.randomUUID().toString(), email);
            JsonObject reply = new JsonObject();
            reply.add("email", email);
            return ProductServer.Reply.data(reply);
        });
        server.route("POST", "/sapi/profile/email", "confirm", call -> {
            if (call.account == null) {
                return ProductServer.Reply.error(401, "SEC-1000", "Invalid credentials");
            }
            JsonObject email = tokens.get(String.valueOf(call.query.get("token")));
            JsonArray emails = (JsonArray) call.account.profile.get("emails");
            if (email == null || emails == null || !emails.contains(email)) {
                return ProductServer.Reply.error(400, "PRO-1002", "No such validation token");
            }
            email.addProperty("status", "valid");
            JsonObject reply = new JsonObject();
            reply.add("email", email);
            return ProductServer.Reply.data(reply);
        });
    }
}
