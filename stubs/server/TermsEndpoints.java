// Stand-in for the product server: the terms and conditions. Accepting them marks the account's
// profile (StartEndpoints reports it as "acceptedtermsandconditions").
package server;

import com.google.gson.JsonObject;

public class TermsEndpoints implements ProductServer.Endpoints {

    @Override
    public void install(ProductServer server) {
        server.route("POST", "/sapi/profile/terms", "accept", call -> {
            if (call.account == null) {
                return ProductServer.Reply.error(401, "SEC-1000", "Invalid credentials");
            }
            call.account.profile.put("acceptedtermsandconditions", true);
            return ProductServer.Reply.data(new JsonObject());
        });
    }
}
