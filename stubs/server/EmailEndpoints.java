// Stand-in for the product server: the user's e-mail address. Saving one keeps it in the account's
// profile as its one (principal) address, not yet validated; the profile (StartEndpoints) reports it
// under "emails".
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

public class EmailEndpoints implements ProductServer.Endpoints {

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
    }
}
