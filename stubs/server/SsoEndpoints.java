// Stand-in for the product server's single sign-on id (/sapi/profile/ssoid?action=get), which the app hands
// to the operator's upgrade page (SsoUpgradeController): an access token of the account that the server's
// login takes (as the OAuth2 stand-in's), valid for ten minutes, kept per account.
package server;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SsoEndpoints implements ProductServer.Endpoints {

    /** The last single sign-on id given to each user. */
    private static final Map<String, String> ssoids = new ConcurrentHashMap<>();

    @Override
    public void install(ProductServer server) {
        server.route("GET", "/sapi/profile/ssoid", "get", call -> {
            if (call.account == null) {
                return ProductServer.Reply.error(401, "SEC-1000", "Not authenticated");
            }
            String ssoid = server.issueToken(call.account);
            ssoids.put(call.account.userId, ssoid);
            JsonObject sso = new JsonObject();
            sso.addProperty("ssoid", ssoid);
            sso.addProperty("expirationtime", System.currentTimeMillis() + 10 * 60_000L);
            JsonObject data = new JsonObject();
            data.add("sso", sso);
            return ProductServer.Reply.data(data);
        });
    }

    /** The last single sign-on id the user was given, or null. */
    public static String ssoidOf(String userId) {
        return ssoids.get(userId);
    }
}
