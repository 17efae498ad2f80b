// Stand-in for the product server's upload service (/sapi/upload/{mediaType}): save-metadata gives
// an item id, save with "Content-Range: bytes */size" answers how much is stored (308, none yet),
// save with a body keeps the binary in memory for the account, by the item id it names. save-metadata
// of a known id with "favorite" marks the item a favourite or not (as the app's favourite button).
// refuse(n): the next n saves with a body answer 500 (the server is down for a while).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class UploadEndpoints implements ProductServer.Endpoints {

    /** One uploaded binary: its item id, media type, the name given at save-metadata, its bytes and when it came. */
    public static final class Upload {
        public final String id;
        public final String mediaType;
        public final String name;
        public final byte[] bytes;
        public final long time = System.currentTimeMillis();

        Upload(String id, String mediaType, String name, byte[] bytes) {
            this.id = id;
            this.mediaType = mediaType;
            this.name = name;
            this.bytes = bytes;
        }
    }

    private static final Map<String, List<Upload>> uploads = new ConcurrentHashMap<>();
    private static final Map<String, String> names = new ConcurrentHashMap<>();
    /** Per item id, the "metadata" given at save-metadata (an audio item's tags: artist, title...). */
    static final Map<String, JsonObject> metadata = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong(5000);
    private static final Set<String> favorites = ConcurrentHashMap.newKeySet();
    private static final java.util.concurrent.atomic.AtomicInteger refusals = new java.util.concurrent.atomic.AtomicInteger();

    /** The next so many saves of a binary fail with a server error (500); the ones after are kept. */
    public static void refuse(int times) {
        refusals.set(times);
    }

    /** Per binary name, the validation's verdict on it ("X" infected, "I" illicit, "F" failed); the others pass ("U"). */
    private static final Map<String, String> verdicts = new ConcurrentHashMap<>();

    /** The virus scan will find the binary of this name infected: its upload answers "V" (being validated), then "X". */
    public static void infected(String name) {
        verdicts.put(name, "X");
    }

    /** The content check will find the binary of this name illicit: its upload answers "V", then "I". */
    public static void illicit(String name) {
        verdicts.put(name, "I");
    }

    /** The validation of the binary of this name goes on ("V") until another verdict is given. */
    public static void validating(String name) {
        verdicts.put(name, "V");
    }

    /** The validation of the binary of this name ends: it passes ("U"). */
    public static void passes(String name) {
        verdicts.remove(name);
    }

    /** The binary of this name arrives broken at every upload: its upload answers "V", its validation "F". */
    public static void broken(String name) {
        verdicts.put(name, "F");
    }

    /** Whether the item was marked a favourite (save-metadata with "favorite": true). */
    public static boolean isFavorite(String id) {
        return favorites.contains(id);
    }

    /** The binaries the account has uploaded, oldest first. */
    public static List<Upload> uploadsOf(String userId) {
        return uploads.computeIfAbsent(userId, id -> new CopyOnWriteArrayList<>());
    }

    /** The account gets a copy of the binary as an item of its own. */
    static Upload copy(String userId, Upload from) {
        Upload copy = new Upload(String.valueOf(ids.incrementAndGet()), from.mediaType, from.name, from.bytes);
        uploadsOf(userId).add(copy);
        return copy;
    }

    /** The upload with the item id (ids are unique over the accounts), or null. */
    public static Upload upload(String id) {
        for (List<Upload> own : uploads.values()) {
            for (Upload upload : own) {
                if (upload.id.equals(id)) {
                    return upload;
                }
            }
        }
        return null;
    }

    @Override
    public void install(ProductServer server) {
        for (String type : new String[] {"picture", "video", "file", "audio"}) {
            server.route("POST", "/sapi/upload/" + type, "save-metadata", call -> {
                if (call.account == null) {
                    return ProductServer.Reply.error(401, "SEC-1000", "Not authenticated");
                }
                JsonObject data = JsonParser.parseString(new String(call.body, StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("data");
                String id = data.has("id") && !data.get("id").isJsonNull() ? data.get("id").getAsString()
                        : String.valueOf(ids.incrementAndGet());
                names.put(id, data.has("name") && !data.get("name").isJsonNull() ? data.get("name").getAsString() : names.getOrDefault(id, id));
                if (data.has("metadata")) {
                    metadata.put(id, data.getAsJsonObject("metadata"));
                }
                if (data.has("favorite") && !data.get("favorite").isJsonNull()) {
                    if (data.get("favorite").getAsBoolean()) {
                        favorites.add(id);
                    } else {
                        favorites.remove(id);
                    }
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("success", "Item saved");
                reply.addProperty("id", id);
                reply.addProperty("status", "N");
                return ProductServer.Reply.json(200, reply);
            });
            server.route("POST", "/sapi/upload/" + type, "save", call -> {
                if (call.account == null) {
                    return ProductServer.Reply.error(401, "SEC-1000", "Not authenticated");
                }
                String range = call.header("Content-Range");
                if (range != null && range.startsWith("bytes */")) {
                    return new ProductServer.Reply(308, "application/json", new byte[0]);
                }
                if (refusals.getAndDecrement() > 0) {
                    return ProductServer.Reply.error(500, "SRV-5000", "Service unavailable");
                }
                String id = call.header("x-gallavio-id");
                uploadsOf(call.account.userId).add(new Upload(id, type, names.getOrDefault(id, id), call.body));
                JsonObject reply = new JsonObject();
                String name = names.getOrDefault(id, id);
                reply.addProperty("status", verdicts.containsKey(name) ? "V" : "U");
                reply.addProperty("etag", Integer.toHexString(java.util.Arrays.hashCode(call.body)));
                reply.addProperty("lastupdate", System.currentTimeMillis());
                return ProductServer.Reply.json(200, reply);
            });
        }
        // The validation of uploaded items ({"ids": [{"id"}]}): each one's verdict, "U" (uploaded) for the others.
        server.route("POST", "/sapi/media", "get-validation-status", call -> {
            if (call.account == null) {
                return ProductServer.Reply.error(401, "SEC-1000", "Not authenticated");
            }
            JsonArray items = JsonParser.parseString(new String(call.body, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("data").getAsJsonArray("ids");
            for (JsonElement item : items) {
                String id = item.getAsJsonObject().get("id").getAsString();
                String name = names.getOrDefault(id, id);
                item.getAsJsonObject().addProperty("status", verdicts.getOrDefault(name, "U"));
            }
            JsonObject data = new JsonObject();
            data.add("ids", items);
            return ProductServer.Reply.data(data);
        });
    }
}
