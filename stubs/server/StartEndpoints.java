// Stand-in for the product server: what the app's start asks (server capabilities, login,
// profile, profile fields, the profile's names as the user edits them; plans and subscription state: PlanEndpoints).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StartEndpoints implements ProductServer.Endpoints {

    /** The SAPI version served; the app's feature checks compare against it. */
    static final String SAPI_VERSION = "29.0.0.10";
    /** The largest upload the server takes, in MB (sapi.upload.max-size-in-mb); a test may lower it. */
    public static String uploadMaxSizeInMb = "2048";
    /** The server's feature switches that a test turns on or off ("face-recognition.enable", "client-tagging.enabled"). */
    public static final Map<String, Boolean> switches = new ConcurrentHashMap<>();

    @Override
    public void install(ProductServer server) {
        server.route("GET", "/sapi/system/information", "get", call -> ProductServer.Reply.json(200, systemInformation()));
        server.route("POST", "/sapi/login", "login", call -> login(server, call));
        server.route("GET", "/sapi/profile", "get", call -> call.account == null ? unauthorized()
                : ProductServer.Reply.data(profile(call.account)));
        server.route("GET", "/sapi/profile/fields", "list", call -> call.account == null ? unauthorized()
                : ProductServer.Reply.data(fields(call.account)));
        server.route("POST", "/sapi/profile/generic", "update", call -> call.account == null ? unauthorized()
                : updateGeneric(call));
    }

    /** {"data": {"user": {"generic": {"firstname", "lastname"}}}}: the names given are kept in the profile. */
    private static ProductServer.Reply updateGeneric(ProductServer.Call call) {
        JsonObject request = ProductServer.GSON.fromJson(new String(call.body, StandardCharsets.UTF_8), JsonObject.class);
        JsonObject generic = request.getAsJsonObject("data").getAsJsonObject("user").getAsJsonObject("generic");
        for (String name : new String[] {"firstname", "lastname"}) {
            if (generic.has(name)) {
                call.account.profile.put(name, generic.get(name).getAsString());
            }
        }
        return ProductServer.Reply.data(new JsonObject());
    }

    private static JsonObject systemInformation() {
        JsonObject info = new JsonObject();
        info.addProperty("sapiversion", SAPI_VERSION);
        info.add("features", new JsonArray());
        JsonObject loginInfo = new JsonObject();
        loginInfo.add("loginfields", new JsonArray());
        info.add("logininfo", loginInfo);
        info.addProperty("sapi.upload.max-size-in-mb", uploadMaxSizeInMb);
        switches.forEach(info::addProperty);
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
        // The user's e-mail addresses (EmailEndpoints keeps them in the profile): none until one is saved.
        generic.add("emails", new JsonArray());
        account.profile.forEach((name, value) -> generic.add(name, ProductServer.GSON.toJsonTree(value)));
        JsonObject user = new JsonObject();
        user.add("generic", generic);
        user.add("emails", new JsonArray());
        user.add("phones", new JsonArray());
        user.add("roles", new JsonArray());
        return named("user", user);
    }

    /** {"profile": {"fields": [{"name", "editable"}]}}: the account's fields (none unless a test gives some). */
    private static JsonObject fields(ProductServer.Account account) {
        JsonArray fields = new JsonArray();
        account.fields.forEach((name, editable) -> {
            JsonObject field = new JsonObject();
            field.addProperty("name", name);
            field.addProperty("editable", editable);
            fields.add(field);
        });
        return named("profile", named("fields", fields));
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
