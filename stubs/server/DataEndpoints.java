// Stand-in for the product server: the data layer's calls (cloud folders and their items, trash
// counts, user features, media moved to the trash), kept in memory per account.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DataEndpoints implements ProductServer.Endpoints {

    public static final long ROOT_ID = 1L;

    /** One cloud folder: its id, parent, name and the items filed in it. */
    static final class Folder {
        final long id;
        final long parentId;
        volatile String name;
        volatile String status = "A";
        volatile Long linkId;
        volatile long expires;
        final Set<Long> items = ConcurrentHashMap.newKeySet();

        Folder(long id, long parentId, String name) {
            this.id = id;
            this.parentId = parentId;
            this.name = name;
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("name", name);
            json.addProperty("status", status);
            json.addProperty("magic", id == ROOT_ID);
            json.addProperty("linkid", linkId);
            json.addProperty("expires", expires);
            json.addProperty("date", System.currentTimeMillis());
            return json;
        }
    }

    private static final AtomicLong nextId = new AtomicLong(ROOT_ID + 1);
    private static final Map<String, Map<Long, Folder>> folders = new ConcurrentHashMap<>();
    /** Items moved to the trash, per account. */
    private static final Map<String, Set<Long>> trashedItems = new ConcurrentHashMap<>();

    @Override
    public void install(ProductServer server) {
        server.route("GET", "/sapi/media/folder/root", "get", call -> call.account == null ? unauthorized()
                : folderList(List.of(foldersOf(call.account).get(ROOT_ID))));
        server.route("GET", "/sapi/media/folder", "list", call -> call.account == null ? unauthorized()
                : folderList(children(call.account, Long.parseLong(call.query.get("parentid")))));
        server.route("POST", "/sapi/media/folder", "save", call -> call.account == null ? unauthorized()
                : save(call.account, data(call)));
        server.route("POST", "/sapi/media/folder", "softdelete", call -> call.account == null ? unauthorized()
                : softDelete(call.account, call));
        server.route("POST", "/sapi/media/folder", "add-item", call -> call.account == null ? unauthorized()
                : fileItems(call.account, data(call), true));
        server.route("POST", "/sapi/media/folder", "remove-item", call -> call.account == null ? unauthorized()
                : fileItems(call.account, data(call), false));
        for (String type : new String[] {"picture", "video", "file", "audio"}) {
            server.route("POST", "/sapi/media/" + type, "delete", call -> call.account == null ? unauthorized()
                    : trashItems(call.account, data(call)));
        }
        server.route("GET", "/sapi/trash", "count", call -> call.account == null ? unauthorized()
                : ProductServer.Reply.data(count(trashed(call.account))));
        server.route("GET", "/sapi/features", null, call -> call.account == null ? unauthorized()
                : ProductServer.Reply.data(features(call.account)));
    }

    static Map<Long, Folder> foldersOf(ProductServer.Account account) {
        return folders.computeIfAbsent(account.userId, id -> {
            Map<Long, Folder> map = new ConcurrentHashMap<>();
            map.put(ROOT_ID, new Folder(ROOT_ID, 0L, "/"));
            return map;
        });
    }

    private List<Folder> children(ProductServer.Account account, long parentId) {
        List<Folder> list = new ArrayList<>();
        for (Folder folder : foldersOf(account).values()) {
            if (folder.parentId == parentId && "A".equals(folder.status)) {
                list.add(folder);
            }
        }
        return list;
    }

    private int trashed(ProductServer.Account account) {
        int count = trashedItems.computeIfAbsent(account.userId, id -> ConcurrentHashMap.newKeySet()).size();
        for (Folder folder : foldersOf(account).values()) {
            count += "T".equals(folder.status) ? 1 : 0;
        }
        return count;
    }

    /** A body with an id renames that folder; one with a parent id creates a folder under it. */
    private ProductServer.Reply save(ProductServer.Account account, JsonObject data) {
        Map<Long, Folder> map = foldersOf(account);
        String name = data.get("name").getAsString();
        Folder folder;
        if (data.has("id")) {
            folder = map.get(data.get("id").getAsLong());
            if (folder == null) {
                return ProductServer.Reply.error(404, "FOL-1001", "No such folder");
            }
            folder.name = name;
        } else {
            long parentId = data.has("parentid") ? data.get("parentid").getAsLong() : ROOT_ID;
            if (!map.containsKey(parentId)) {
                return ProductServer.Reply.error(404, "FOL-1001", "No such folder");
            }
            folder = new Folder(nextId.getAndIncrement(), parentId, name);
            map.put(folder.id, folder);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", "Folder saved");
        reply.addProperty("id", folder.id);
        reply.addProperty("lastupdate", System.currentTimeMillis());
        return ProductServer.Reply.json(200, reply);
    }

    /** The ids come in the body ("ids"), or one in the query ("id"); the root stays. */
    private ProductServer.Reply softDelete(ProductServer.Account account, ProductServer.Call call) {
        List<Long> ids = new ArrayList<>();
        if (call.query.containsKey("id")) {
            ids.add(Long.parseLong(call.query.get("id")));
        } else {
            for (JsonElement id : data(call).getAsJsonArray("ids")) {
                ids.add(id.getAsLong());
            }
        }
        Map<Long, Folder> map = foldersOf(account);
        for (long id : ids) {
            Folder folder = map.get(id);
            if (folder != null && id != ROOT_ID) {
                folder.status = "T";
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", "Folders deleted");
        return ProductServer.Reply.json(200, reply);
    }

    private ProductServer.Reply fileItems(ProductServer.Account account, JsonObject data, boolean add) {
        Folder folder = foldersOf(account).get(data.get("folderid").getAsLong());
        if (folder == null) {
            return ProductServer.Reply.error(404, "FOL-1001", "No such folder");
        }
        for (JsonElement item : data.getAsJsonArray("items")) {
            if (add) {
                // an item sits in one folder: filing it here takes it out of the one it was in
                foldersOf(account).values().forEach(other -> other.items.remove(item.getAsLong()));
                folder.items.add(item.getAsLong());
            } else {
                folder.items.remove(item.getAsLong());
            }
        }
        return new ProductServer.Reply(200, "application/json", new byte[0]);
    }

    /** The body names the item ids under the media type's plugin name; trashed items leave their folders. */
    private ProductServer.Reply trashItems(ProductServer.Account account, JsonObject data) {
        Set<Long> trash = trashedItems.computeIfAbsent(account.userId, id -> ConcurrentHashMap.newKeySet());
        for (Map.Entry<String, JsonElement> ids : data.entrySet()) {
            for (JsonElement item : ids.getValue().getAsJsonArray()) {
                foldersOf(account).values().forEach(folder -> folder.items.remove(item.getAsLong()));
                trash.add(item.getAsLong());
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", "Items deleted");
        return ProductServer.Reply.json(200, reply);
    }

    private static ProductServer.Reply folderList(List<Folder> list) {
        JsonArray array = new JsonArray();
        list.forEach(folder -> array.add(folder.toJson()));
        JsonObject data = new JsonObject();
        data.add("folders", array);
        return ProductServer.Reply.data(data);
    }

    private static JsonObject count(int count) {
        JsonObject json = new JsonObject();
        json.addProperty("count", count);
        return json;
    }

    private static final Map<String, JsonArray> features = new ConcurrentHashMap<>();

    /** Gives the account the feature (its name, e.g. "phonebackup") with the status ("active", "activatable"). */
    public static void addFeature(ProductServer.Account account, String name, String status, String... packages) {
        JsonObject feature = new JsonObject();
        feature.addProperty("name", name);
        feature.addProperty("status", status);
        if (packages.length > 0) { // the plans (PlanEndpoints' names) that give the feature
            JsonArray names = new JsonArray();
            for (String plan : packages) {
                names.add(plan);
            }
            feature.add("packages", names);
        }
        features.computeIfAbsent(account.userId, id -> new JsonArray()).add(feature);
    }

    private static JsonObject features(ProductServer.Account account) {
        JsonObject json = new JsonObject();
        json.add("features", features.getOrDefault(account.userId, new JsonArray()).deepCopy());
        return json;
    }

    /** The request body's data object. */
    static JsonObject data(ProductServer.Call call) {
        return JsonParser.parseString(new String(call.body, StandardCharsets.UTF_8)).getAsJsonObject()
                .getAsJsonObject("data");
    }

    private static ProductServer.Reply unauthorized() {
        return ProductServer.Reply.error(401, "SEC-1000", "Invalid credentials");
    }
}
