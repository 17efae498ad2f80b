// Stand-in for the product server: the contacts sync's calls on the "contact" resource (list,
// save, delete, delete-all), the vCards of each account kept in memory by the device's keys.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContactEndpoints implements ProductServer.Endpoints {

    private static final Map<String, Map<String, String>> contacts = new ConcurrentHashMap<>();

    @Override
    public void install(ProductServer server) {
        server.route("GET", "/sapi/contact", "list", call -> call.account == null ? unauthorized()
                : list(contactsOf(call.account)));
        server.route("POST", "/sapi/contact", "save", call -> {
            if (call.account == null) {
                return unauthorized();
            }
            Map<String, String> stored = contactsOf(call.account);
            for (JsonElement item : data(call).getAsJsonArray("items")) {
                JsonObject contact = item.getAsJsonObject();
                stored.put(contact.get("key").getAsString(), contact.get("vcard").getAsString());
            }
            return ProductServer.Reply.data(new JsonObject());
        });
        server.route("POST", "/sapi/contact", "delete", call -> {
            if (call.account == null) {
                return unauthorized();
            }
            Map<String, String> stored = contactsOf(call.account);
            for (JsonElement key : data(call).getAsJsonArray("keys")) {
                stored.remove(key.getAsString());
            }
            return ProductServer.Reply.data(new JsonObject());
        });
        server.route("POST", "/sapi/contact", "delete-all", call -> {
            if (call.account == null) {
                return unauthorized();
            }
            contactsOf(call.account).clear();
            return ProductServer.Reply.data(new JsonObject());
        });
    }

    private static Map<String, String> contactsOf(ProductServer.Account account) {
        return contacts.computeIfAbsent(account.userId, id -> new ConcurrentHashMap<>());
    }

    private static ProductServer.Reply list(Map<String, String> stored) {
        JsonArray items = new JsonArray();
        for (Map.Entry<String, String> entry : stored.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("key", entry.getKey());
            item.addProperty("vcard", entry.getValue());
            items.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        return ProductServer.Reply.data(data);
    }

    private static JsonObject data(ProductServer.Call call) {
        return JsonParser.parseString(new String(call.body, StandardCharsets.UTF_8)).getAsJsonObject()
                .getAsJsonObject("data");
    }

    private static ProductServer.Reply unauthorized() {
        return ProductServer.Reply.error(401, "SEC-1000", "Invalid credentials");
    }
}
