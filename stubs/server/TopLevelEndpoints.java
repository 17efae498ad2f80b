// Stand-in for the product server: the calls of the small top-level packages (family sharing of
// media items), kept in memory per account.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TopLevelEndpoints implements ProductServer.Endpoints {

    /** Item ids each account shares with its family. */
    static final Map<String, Set<Long>> FAMILY_ITEMS = new ConcurrentHashMap<>();

    @Override
    public void install(ProductServer server) {
        server.route("POST", "/sapi/family/media", "share", call -> call.account == null ? unauthorized()
                : share(call, true));
        server.route("POST", "/sapi/family/media", "unshare", call -> call.account == null ? unauthorized()
                : share(call, false));
    }

    /** The account's family items, for the runs that check them. */
    public static Set<Long> familyItems(String userId) {
        return FAMILY_ITEMS.computeIfAbsent(userId, id -> ConcurrentHashMap.newKeySet());
    }

    private static ProductServer.Reply share(ProductServer.Call call, boolean add) {
        JsonObject data = JsonParser.parseString(new String(call.body, StandardCharsets.UTF_8)).getAsJsonObject()
                .getAsJsonObject("data");
        if (data == null || !data.has("fdoids")) {
            return ProductServer.Reply.error(400, "PRO-1000", "fdoids missing");
        }
        Set<Long> items = familyItems(call.account.userId);
        for (JsonElement id : data.getAsJsonArray("fdoids")) {
            if (add) items.add(id.getAsLong()); else items.remove(id.getAsLong());
        }
        return ProductServer.Reply.data(new JsonObject());
    }

    private static ProductServer.Reply unauthorized() {
        return ProductServer.Reply.error(401, "SEC-1000", "Invalid credentials");
    }
}
