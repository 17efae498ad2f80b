// Stand-in for the product server: what the app's start asks (server capabilities, login,
// profile, profile fields; plans and subscription state: PlanEndpoints).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class StartEndpoints implements ProductServer.Endpoints {

    /** The SAPI version served; the app's feature checks compare against it. */
    static final String SAPI_VERSION = "29.0.0.10";

    @Override
    public void install(ProductServer server) {
        server.route("GET", "/sapi/system/information", "get", call -> ProductServer.Reply.json(200, systemInformation()));
        server.route("POST", "/sapi/login", "login", call -> login(server, call));
        server.route("GET", "/sapi/profile", "get", call -> call.account == null ? unauthorized()
                : ProductServer.Reply.data(profile(call.account)));
        server.route("GET", "/sapi/profile/fields", "list", call -> call.account == null ? unauthorized()
                : ProductServer.Reply.data(fields()));
    }

    private static JsonObject systemInformation() {
        JsonObject info = new JsonObject();
        info.addProperty("sapiversion", SAPI_VERSION);
        info.add("features", new JsonArray());
        JsonObject loginInfo = new JsonObject();
        loginInfo.add("loginfields", new JsonArray());
        info.add("logininfo", loginInfo);
        info.addProperty("sapi.upload.max-size-in-mb", "2048");
        // A phone sign-up asks a captcha, then the code texted to the phone (SignupEndpoints).
        info.addProperty("sp.syncportal.signup.validation", "captcha_sms");
        return info;
    }

    /** Basic credentials open a session whose key the app sends back as "validationkey". */
    private static ProductServer.Reply login(ProductServer server, ProductServer.Call call) {
        return call.account == null ? unauthorized()
                : ProductServer.Reply.data(named("validationkey", server.openSession(call.account)));
    }

    private static JsonObject profile(ProductServer.Account account) {
        JsonObject generic = new JsonObject();
        generic.addProperty("userid", account.userId);
        generic.addProperty("active", true);
        account.profile.forEach((name, value) -> generic.add(name, ProductServer.GSON.toJsonTree(value)));
        JsonObject user = new JsonObject();
        user.add("generic", generic);
        user.add("emails", new JsonArray());
        user.add("phones", new JsonArray());
        user.add("roles", new JsonArray());
        return named("user", user);
    }

    /** {"profile": {"fields": []}}: no extra profile fields asked. */
    private static JsonObject fields() {
        return named("profile", named("fields", new JsonArray()));
    }

    private static JsonObject named(String name, Object value) {
        JsonObject json = new JsonObject();
        json.add(name, ProductServer.GSON.toJsonTree(value));
        return json;
    }

    private static ProductServer.Reply unauthorized() {
        return ProductServer.Reply.error(401, "SEC-1000", "Invalid credentials");
    }
}
