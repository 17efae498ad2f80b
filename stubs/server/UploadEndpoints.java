// Stand-in for the product server: the media upload calls (/sapi/upload/<type>): the item's
// metadata saved first (a new id), the stored length asked, then the binary sent; items and their
// bytes kept in memory per account.
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class UploadEndpoints implements ProductServer.Endpoints {

    private static final AtomicLong nextItemId = new AtomicLong(5000);
    /** Each account's uploaded items by id: the metadata sent, and "binary" once the bytes came. */
    static final Map<String, Map<Long, JsonObject>> itemsByUser = new ConcurrentHashMap<>();
    private static final Map<Long, byte[]> binaries = new ConcurrentHashMap<>();

    @Override
    public void install(ProductServer server) {
        for (String type : new String[]{"picture", "video", "audio", "file"}) {
            server.route("POST", "/sapi/upload/" + type, "save-metadata", call -> call.account == null ? unauthorized()
                    : saveMetadata(call, type));
            server.route("POST", "/sapi/upload/" + type, "save", call -> call.account == null ? unauthorized()
                    : call.body.length == 0 ? storedLength(call) : saveBinary(call));
        }
    }

    static Map<Long, JsonObject> itemsOf(ProductServer.Account account) {
        return itemsByUser.computeIfAbsent(account.userId, id -> new ConcurrentHashMap<>());
    }

    /** Keeps the metadata under the id the request names, else a new one; answers the id. */
    private static ProductServer.Reply saveMetadata(ProductServer.Call call, String type) {
        JsonObject data = JsonParser.parseString(new String(call.body, StandardCharsets.UTF_8)).getAsJsonObject()
                .getAsJsonObject("data");
        long id = data.has("id") && !data.get("id").isJsonNull() && itemsOf(call.account).containsKey(data.get("id").getAsLong())
                ? data.get("id").getAsLong() : nextItemId.getAndIncrement();
        data.addProperty("id", id);
        data.addProperty("mediatype", type);
        itemsOf(call.account).put(id, data);
        JsonObject reply = new JsonObject();
        reply.addProperty("success", "Metadata saved");
        reply.addProperty("id", String.valueOf(id));
        reply.addProperty("status", "N");
        return ProductServer.Reply.json(200, reply);
    }

    /** 308 (resume) while the bytes of the item (x-gallavio-id) are not all here, else an empty 200. */
    private static ProductServer.Reply storedLength(ProductServer.Call call) {
        byte[] stored = binaries.get(itemId(call));
        return stored == null ? new ProductServer.Reply(308, "application/json", new byte[0])
                : new ProductServer.Reply(200, "application/json", new byte[0]);
    }

    private static ProductServer.Reply saveBinary(ProductServer.Call call) {
        long id = itemId(call);
        JsonObject item = itemsOf(call.account).get(id);
        if (item == null) {
            return ProductServer.Reply.error(404, "MED-1000", "No such item: " + id);
        }
        binaries.put(id, call.body);
        long now = System.currentTimeMillis();
        item.addProperty("binary", call.body.length);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "U");
        reply.addProperty("etag", Long.toHexString(now) + "-" + id);
        reply.addProperty("lastupdate", now);
        return ProductServer.Reply.json(200, reply);
    }

    private static long itemId(ProductServer.Call call) {
        String id = call.header("x-gallavio-id");
        return id == null ? -1 : Long.parseLong(id);
    }

    private static ProductServer.Reply unauthorized() {
        return ProductServer.Reply.error(401, "SEC-1000", "Invalid credentials");
    }
}
