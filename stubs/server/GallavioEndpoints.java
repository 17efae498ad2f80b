// Stand-in for the product server: the calls of the gallavio data layer beyond DataEndpoints'
// (media-item and album share links: save, list page by page, delete, get a link's items by its key; emptying the trash; the plan change
// payment page, whose payment never completes here, so a confirmation answers unpaid; the user
// properties that the login set, LoginEndpoints'), kept in memory per account.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

public class GallavioEndpoints implements ProductServer.Endpoints {

    private static final AtomicLong nextSetId = new AtomicLong(1);
    /** Each account's media sets (share links of items) by id, oldest first. */
    private static final Map<String, Map<Long, JsonObject>> sets = new ConcurrentHashMap<>();
    /** The item ids of each set, by set id. */
    private static final Map<Long, List<String>> setItems = new ConcurrentHashMap<>();

    @Override
    public void install(ProductServer server) {
        server.route("POST", "/sapi/media/set", "save", call -> call.account == null ? unauthorized()
                : saveSet(call));
        server.route("GET", "/sapi/media/set", "list-media-sets", call -> call.account == null ? unauthorized()
                : listSets(call));
        server.route("GET", "/sapi/media/set", "get", call -> call.account == null ? unauthorized()
                : getSet(call));
        server.route("POST", "/sapi/media/set", "delete", call -> call.account == null ? unauthorized()
                : deleteSets(call));
        server.route("POST", "/sapi/media/trash", "empty", call -> call.account == null ? unauthorized()
                : emptyTrash(call.account));
        server.route("POST", "/sapi/aoc", "getUserPaymentUrl", call -> call.account == null ? unauthorized()
                : paymentUrl(call));
        server.route("POST", "/sapi/aoc", "confirmChangePlan", call -> call.account == null ? unauthorized()
                : ProductServer.Reply.error(200, "AOC-1002", "Payment not completed"));
        server.route("POST", "/sapi/profile/properties", "get", call -> call.account == null ? unauthorized()
                : properties(call));
    }

    /** The user's properties that LoginEndpoints holds: those named in {"data": {"properties": [names]}}, or all. */
    private ProductServer.Reply properties(ProductServer.Call call) {
        JsonObject request = call.body.length == 0 ? null : data(call);
        JsonArray asked = request == null ? null : request.getAsJsonArray("properties");
        JsonArray properties = new JsonArray();
        LoginEndpoints.properties.getOrDefault(call.account.userId, Map.of()).forEach((name, value) -> {
            if (asked == null || asked.contains(new JsonPrimitive(name))) {
                JsonObject property = new JsonObject();
                property.addProperty("name", name);
                property.addProperty("value", value);
                properties.add(property);
            }
        });
        JsonObject data = new JsonObject();
        data.add("properties", properties);
        return ProductServer.Reply.data(data);
    }

    private static Map<Long, JsonObject> setsOf(ProductServer.Account account) {
        return sets.computeIfAbsent(account.userId, id -> new ConcurrentSkipListMap<>());
    }

    /** A set of the given items, behind a new link; answers its id and url, unwrapped. */
    private ProductServer.Reply saveSet(ProductServer.Call call) {
        JsonObject request = data(call).getAsJsonObject("set");
        JsonArray items = request.has("items") ? request.getAsJsonArray("items") : new JsonArray();
        if (request.has("labelid")) { // an album's link: the album's items, as the account's label holds them
            ClientEndpoints.Labels labels = ClientEndpoints.labelsOf(call.account);
            synchronized (labels) {
                JsonObject label = labels.labels.get(request.get("labelid").getAsLong());
                items = label == null ? new JsonArray() : label.getAsJsonArray("items").deepCopy();
            }
        }
        long now = System.currentTimeMillis();
        long id = nextSetId.getAndIncrement();
        String url = "http://" + call.header("Host") + "/share/" + UUID.randomUUID();
        JsonObject set = new JsonObject();
        set.addProperty("id", id);
        set.addProperty("creationdate", now);
        set.addProperty("from", now);
        set.addProperty("to", now);
        set.addProperty("numberofmedia", items.size());
        JsonObject cover = new JsonObject();
        cover.addProperty("id", items.size() > 0 ? items.get(0).getAsLong() : 0L);
        cover.addProperty("type", "picture");
        set.add("cover", cover);
        set.addProperty("url", url);
        for (String permission : List.of("labelid", "expires", "expiration_date")) { // the link's album and expiry
            if (request.has(permission) && !request.get(permission).isJsonNull()) {
                set.add(permission, request.get(permission));
            }
        }
        set.addProperty("password", request.has("password") && !request.get("password").isJsonNull());
        setsOf(call.account).put(id, set);
        List<String> ids = new ArrayList<>();
        items.forEach(item -> ids.add(item.getAsString()));
        setItems.put(id, ids);
        JsonObject reply = new JsonObject();
        reply.addProperty("id", id);
        reply.addProperty("url", url);
        return ProductServer.Reply.json(200, reply);
    }

    /** The album (the owner's label) whose link ends in the key, or null. */
    static JsonObject linkedLabel(String key) {
        for (Map.Entry<String, Map<Long, JsonObject>> owner : sets.entrySet()) {
            for (JsonObject set : owner.getValue().values()) {
                if (set.has("labelid") && set.get("url").getAsString().endsWith("/" + key)) {
                    return ClientEndpoints.labelsOf(owner.getKey()).labels.get(set.get("labelid").getAsLong());
                }
            }
        }
        return null;
    }

    /** At most "limit" sets after the cursor (the last id of the previous page). */
    private ProductServer.Reply listSets(ProductServer.Call call) {
        int limit = call.query.containsKey("limit") ? Integer.parseInt(call.query.get("limit")) : 100;
        long after = call.query.containsKey("cursor") ? Long.parseLong(call.query.get("cursor")) : 0L;
        List<JsonObject> page = new ArrayList<>();
        boolean more = false;
        for (Map.Entry<Long, JsonObject> entry : setsOf(call.account).entrySet()) {
            if (entry.getKey() <= after) {
                continue;
            }
            if (page.size() == limit) {
                more = true;
                break;
            }
            page.add(entry.getValue());
        }
        JsonObject data = new JsonObject();
        JsonArray links = new JsonArray();
        page.forEach(links::add);
        data.add("links", links);
        if (more) {
            data.addProperty("cursor", String.valueOf(page.get(page.size() - 1).get("id").getAsLong()));
        }
        return ProductServer.Reply.data(data);
    }

    /**
     * The set with its items: by id among the account's own sets, or by its link's key (the last part of its url)
     * among everyone's, as whoever got the link asks for it. Each item has its origin and, when asked, a thumbnail.
     */
    private ProductServer.Reply getSet(ProductServer.Call call) {
        String key = call.query.get("key");
        JsonObject found = null;
        for (Map<Long, JsonObject> own : key == null ? List.of(setsOf(call.account)) : sets.values()) {
            for (JsonObject set : own.values()) {
                if (key == null ? set.get("id").getAsString().equals(call.query.get("id"))
                        : set.get("url").getAsString().endsWith("/" + key)) {
                    found = set;
                }
            }
        }
        JsonArray answer = new JsonArray();
        if (found != null) {
            JsonObject set = found.deepCopy();
            JsonArray items = new JsonArray();
            for (String id : setItems.getOrDefault(set.get("id").getAsLong(), List.of())) {
                UploadEndpoints.Upload upload = UploadEndpoints.upload(id);
                if (upload != null) {
                    JsonObject item = MediaEndpoints.toJson(upload);
                    JsonObject origin = new JsonObject();
                    origin.addProperty("name", "omh");
                    item.add("origin", origin);
                    if ("true".equals(call.query.get("thumbnails"))) {
                        // no scaled copies here: the one thumbnail is the item itself
                        JsonObject thumbnail = new JsonObject();
                        thumbnail.addProperty("url", item.get("url").getAsString());
                        thumbnail.addProperty("etag", item.get("etag").getAsString());
                        thumbnail.addProperty("width", 640);
                        thumbnail.addProperty("height", 640);
                        thumbnail.addProperty("size", upload.bytes.length);
                        item.getAsJsonArray("thumbnails").add(thumbnail);
                    }
                    items.add(item);
                }
            }
            set.add("items", items);
            answer.add(set);
        }
        JsonObject data = new JsonObject();
        data.add("sets", answer);
        return ProductServer.Reply.data(data);
    }

    private ProductServer.Reply deleteSets(ProductServer.Call call) {
        Map<Long, JsonObject> map = setsOf(call.account);
        for (JsonElement id : data(call).getAsJsonArray("ids")) {
            map.remove(id.getAsLong());
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", "Media sets deleted");
        return ProductServer.Reply.json(200, reply);
    }

    /** The trashed folders are gone for good, and the space trashed items took is free. */
    private ProductServer.Reply emptyTrash(ProductServer.Account account) {
        DataEndpoints.foldersOf(account).values().removeIf(folder -> "T".equals(folder.status));
        PlanEndpoints.trashed.remove(account.userId);
        JsonObject reply = new JsonObject();
        reply.addProperty("success", "Trash emptied");
        return ProductServer.Reply.json(200, reply);
    }

    /** The page where the plan would be paid; it returns to the app with its transaction id. */
    private ProductServer.Reply paymentUrl(ProductServer.Call call) {
        String plan = data(call).getAsJsonObject("subscription").get("plan").getAsString();
        JsonObject data = new JsonObject();
        data.addProperty("userPaymentUrl", "http://" + call.header("Host") + "/aoc/pay?plan=" + plan
                + "&aocTransID=" + UUID.randomUUID());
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
