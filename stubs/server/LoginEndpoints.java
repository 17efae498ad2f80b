// Stand-in for the product server: what the app's password login asks besides the login itself
// (StartEndpoints): the user properties the login reports (the app's language), kept in memory
// per account.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoginEndpoints implements ProductServer.Endpoints {

    /** The properties set, by user id, then by name. */
    static final Map<String, Map<String, String>> properties = new ConcurrentHashMap<>();

    @Override
    public void install(ProductServer server) {
        server.route("POST", "/sapi/profile/properties", "set", call -> call.account == null
                ? ProductServer.Reply.error(401, "SEC-1000", "Invalid credentials")
                : setProperties(call));
    }

    /** {"data": {"properties": [{"name": ..., "value": ...}, ...]}} */
    private static ProductServer.Reply setProperties(ProductServer.Call call) {
        JsonObject request = ProductServer.GSON.fromJson(new String(call.body, StandardCharsets.UTF_8), JsonObject.class);
        Map<String, String> held = properties.computeIfAbsent(call.account.userId, id -> new ConcurrentHashMap<>());
        for (JsonElement property : request.getAsJsonObject("data").getAsJsonArray("properties")) {
            JsonObject pair = property.getAsJsonObject();
            held.put(pair.get("name").getAsString(), pair.get("value").getAsString());
        }
        return ProductServer.Reply.data(new JsonObject());
    }
}
