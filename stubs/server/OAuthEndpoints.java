// Stand-in for the OAuth2 sign-in service (the operator's web login the app opens in its WebView)
// on the product server's replacement: a plain sign-in page at the authorization URL that answers
// the user's name and password with a redirect to the app's redirect URI carrying a one-time code
// and the app's state, and the token endpoint that trades the code for tokens. Any client is
// accepted. The SAPI then takes the access token in the "oauth" Authorization header (ProductServer);
// the app's logout (login/oauth, action logout) ends the tokens that its key names.
package server;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OAuthEndpoints implements ProductServer.Endpoints {

    /** The codes handed out and not yet traded, with their accounts. */
    private final Map<String, ProductServer.Account> codes = new ConcurrentHashMap<>();

    @Override
    public void install(ProductServer server) {
        server.route("GET", "/oauth2/authorize", null, call -> page(call.query, ""));
        server.route("POST", "/oauth2/authorize", null, call -> signIn(server, form(call.body)));
        server.route("POST", "/oauth2/token", null, call -> token(server, form(call.body)));
        // The app's logout revokes its access token (in the query): the server's login no longer takes it.
        server.route("POST", "/oauth2/revoke", null, call -> {
            server.revokeToken(call.query.get("access_token"));
            return ProductServer.Reply.json(200, new JsonObject());
        });
        // The app's logout: key is the token as the app sends it; that token no longer signs in.
        server.route("POST", "/sapi/login/oauth", "logout", call -> {
            server.revokeToken(ProductServer.accessToken(call.query.get("key")));
            return ProductServer.Reply.data(new JsonObject());
        });
        server.route("GET", "/oauth2/callback", null, call -> html("<html><title>Signed in</title></html>"));
        server.route("GET", "/oauth2/logged-out", null, call -> html("<html><title>Logged out</title></html>"));
    }

    /** The right name and password: back to the app with a code; else the page again. */
    private ProductServer.Reply signIn(ProductServer server, Map<String, String> form) throws UnsupportedEncodingException {
        ProductServer.Account account = server.account(form.get("username"), form.get("password"));
        if (account == null) {
            return page(form, "<p>Wrong user name or password</p>");
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, account);
        return ProductServer.Reply.redirect(form.get("redirect_uri") + "?code=" + code
                + "&state=" + URLEncoder.encode(form.getOrDefault("state", ""), "UTF-8"));
    }

    private ProductServer.Reply token(ProductServer server, Map<String, String> form) {
        ProductServer.Account account = "authorization_code".equals(form.get("grant_type"))
                ? codes.remove(form.getOrDefault("code", "")) : null;
        JsonObject json = new JsonObject();
        if (account == null) {
            json.addProperty("error", "invalid_grant");
            return ProductServer.Reply.json(400, json);
        }
        json.addProperty("access_token", server.issueToken(account));
        json.addProperty("refresh_token", UUID.randomUUID().toString());
        json.addProperty("token_type", "Bearer");
        json.addProperty("expires_in", "3600");
        return ProductServer.Reply.json(200, json);
    }

    /** The sign-in form; it posts back the app's redirect URI and state. */
    private static ProductServer.Reply page(Map<String, String> query, String message) {
        StringBuilder html = new StringBuilder("<html><head><title>Sign in</title></head><body>").append(message)
                .append("<form method=\"post\" action=\"/oauth2/authorize\">")
                .append("<input name=\"username\"/><input name=\"password\" type=\"password\"/>");
        for (String name : new String[] {"redirect_uri", "state", "nonce", "client_id"}) {
            if (query.get(name) != null) {
                html.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                        .append(query.get(name).replace("&", "&amp;").replace("\"", "&quot;")).append("\"/>");
            }
        }
        return html(html.append("<button type=\"submit\">Sign in</button></form></body></html>").toString());
    }

    static ProductServer.Reply html(String html) {
        return new ProductServer.Reply(200, "text/html", html.getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> form(byte[] body) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
