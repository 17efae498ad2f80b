// Stand-in for the operator's Mobile Connect sign-in (the page the app opens in its WebView) and the
// product server's validation of its result: a plain sign-in page that answers the user's name and
// password with a redirect to the app's redirect address carrying a one-time code and a state, and
// /sapi/credential/mobileconnect?action=validate, which trades code and state for tokens. The SAPI
// then takes the access token in the "oauth" Authorization header (ProductServer), as for OAuth2.
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MobileConnectEndpoints implements ProductServer.Endpoints {

    /** Where the sign-in sends the browser back to (the app's mobile_connect_redirect_url). */
    public static final String CALLBACK = "/mobileconnect/callback";

    /** The codes handed out and not yet validated: code to {state, account}. */
    private final Map<String, Object[]> codes = new ConcurrentHashMap<>();

    @Override
    public void install(ProductServer server) {
        server.route("GET", "/mobileconnect/authorize", null, call -> page(""));
        server.route("POST", "/mobileconnect/authorize", null, call -> signIn(server, call));
        server.route("GET", CALLBACK, null, call -> OAuthEndpoints.html("<html><title>Signed in</title></html>"));
        server.route("POST", "/sapi/credential/mobileconnect", "validate", call -> validate(server, call));
    }

    /** The right name and password: back to the app with a code and a state; else the page again. */
    private ProductServer.Reply signIn(ProductServer server, ProductServer.Call call) throws UnsupportedEncodingException {
        Map<String, String> form = OAuthEndpoints.form(call.body);
        ProductServer.Account account = server.account(form.get("username"), form.get("password"));
        if (account == null) {
            return page("<p>Wrong user name or password</p>");
        }
        String code = UUID.randomUUID().toString();
        String state = UUID.randomUUID().toString();
        codes.put(code, new Object[] {state, account});
        return ProductServer.Reply.redirect("http://" + call.header("Host") + CALLBACK + "?code=" + code + "&state=" + state);
    }

    /** {"data": {"code", "state"}} of a code handed out (once each): the account's tokens. */
    private ProductServer.Reply validate(ProductServer server, ProductServer.Call call) {
        JsonObject body = JsonParser.parseString(new String(call.body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject request = body.has("data") ? body.getAsJsonObject("data") : new JsonObject();
        String code = request.has("code") ? request.get("code").getAsString() : "";
        Object[] issued = codes.get(code);
        if (issued == null || !request.has("state") || !issued[0].equals(request.get("state").getAsString())) {
            return ProductServer.Reply.error(200, "AUTH-1001", "Invalid Mobile Connect code");
        }
        codes.remove(code);
        JsonObject tokens = new JsonObject();
        tokens.addProperty("accesstoken", server.issueToken((ProductServer.Account) issued[1]));
        tokens.addProperty("refreshtoken", UUID.randomUUID().toString());
        tokens.addProperty("expiresin", "3600");
        return ProductServer.Reply.data(tokens);
    }

    private static ProductServer.Reply page(String message) {
        return OAuthEndpoints.html("<html><head><title>Mobile Connect</title></head><body>" + message
                + "<form method=\"post\" action=\"/mobileconnect/authorize\">"
                + "<input name=\"username\"/><input name=\"password\" type=\"password\"/>"
                + "<button type=\"submit\">Sign in</button></form></body></html>");
    }
}
