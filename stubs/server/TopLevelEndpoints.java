// Stand-in for the product server: the calls of the small top-level packages (family sharing of
// media items; a family item imported into one's own account), kept in memory per account. An item
// that the server imported from the user's Dropbox names that origin (name, path, link) in its metadata.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TopLevelEndpoints implements ProductServer.Endpoints {

    /** Item ids each account shares with its family. */
    static final Map<String, Set<Long>> FAMILY_ITEMS = new ConcurrentHashMap<>();

    /** Per item id, the origin of an item the server imported from elsewhere (Dropbox). */
    static final Map<String, JsonObject> ORIGINS = new ConcurrentHashMap<>();

    /** The server imported the item from the user's Dropbox, from the path there. */
    public static void importedFromDropbox(String itemId, String path, String link) {
        JsonObject origin = new JsonObject();
        origin.addProperty("name", "dropbox");
        origin.addProperty("path", path);
        origin.addProperty("link", link);
        ORIGINS.put(itemId, origin);
    }

    @Override
    public void install(ProductServer server) {
        server.route("POST", "/sapi/family/media", "share", call -> call.account == null ? unauthorized()
                : share(call, true));
        server.route("POST", "/sapi/family/media", "unshare", call -> call.account == null ? unauthorized()
                : share(call, false));
        server.route("POST", "/sapi/media", "import", call -> call.account == null ? unauthorized()
                : wallOwner(call.account.userId, call.query.get("id")) == null
                ? ProductServer.Reply.error(404, "MED-1002", "Not on the family wall: " + call.query.get("id"))
                : ProductServer.Reply.data(UploadEndpoints.copy(call.account.userId, UploadEndpoints.upload(call.query.get("id"))).id));
    }

    /** The items on the wall of the user's family. */
    static List<UploadEndpoints.Upload> wall(String userId) {
        List<UploadEndpoints.Upload> items = new ArrayList<>();
        for (String member : members(userId)) {
            for (UploadEndpoints.Upload upload : UploadEndpoints.uploadsOf(member)) {
                if (familyItems(member).contains(Long.parseLong(upload.id))) {
                    items.add(upload);
                }
            }
        }
        return items;
    }

    /** Who of the user's family posted the item to its wall, or null. */
    static String wallOwner(String userId, String itemId) {
        for (String member : members(userId)) {
            if (itemId != null && familyItems(member).contains(Long.parseLong(itemId))) {
                return member;
            }
        }
        return null;
    }

    /** The user and the other members of the user's family. */
    private static Set<String> members(String userId) {
        Set<String> members = new LinkedHashSet<>(Collections.singleton(userId));
        JsonObject family = FamilyEndpoints.familyOf(userId);
        for (JsonElement user : family == null ? new JsonArray() : family.getAsJsonArray("users")) {
            members.add(user.getAsJsonObject().get("userid").getAsString());
        }
        return members;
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
