// Stand-in for the product server's media listing that a refresh of the media sources reads
// (SapiSyncSettings): the ids of the account's items (get-ids), the ids changed since a time
// (get-changes) and the items by id (POST get, answered through FolderEndpoints' route, which
// serves a folder's items when a folderid is given). The items are what the account uploaded
// (UploadEndpoints); each item's url is its download (DownloadEndpoints). A picture's one thumbnail
// (its preview, as a TV is sent) is the picture itself at its own size, served by the same download.
// POST /sapi/media/picture?action=get&favorite=true lists the account's favourite pictures (the lock
// screen's pictures) with the media server's url, each by its view url on that server.
// GET /sapi/media/alvelin?action=get|import: the picture of the day, the account's first picture.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MediaEndpoints implements ProductServer.Endpoints {

    @Override
    public void install(ProductServer server) {
        server.route("GET", "/sapi/media", "get-ids", call -> call.account == null ? unauthorized()
                : ids(call, 0L, "ids"));
        server.route("GET", "/sapi/media", "get-changes", call -> call.account == null ? unauthorized()
                : ids(call, call.query.containsKey("from") ? Long.parseLong(call.query.get("from")) : 0L, "ids"));
        server.route("POST", "/sapi/media/picture", "get", call -> call.account == null ? unauthorized()
                : favorites(call));
        for (String action : new String[]{"get", "import"}) {
            server.route("GET", "/sapi/media/alvelin", action, call -> call.account == null ? unauthorized()
                    : pictureOfTheDay(call));
        }
    }

    /** The account's first picture as the picture of the day (none: an empty list). */
    private static ProductServer.Reply pictureOfTheDay(ProductServer.Call call) {
        JsonArray media = new JsonArray();
        for (UploadEndpoints.Upload upload : UploadEndpoints.uploadsOf(call.account.userId)) {
            if ("picture".equals(upload.mediaType) && media.size() == 0) {
                JsonObject item = toJson(upload);
                JsonObject origin = new JsonObject();
                origin.addProperty("name", "potd");
                item.add("origin", origin);
                media.add(item);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("media", media);
        return ProductServer.Reply.data(reply);
    }

    /** The account's pictures (favourite=true: its favourite ones): the media server's url and each one's view url on it. */
    private static ProductServer.Reply favorites(ProductServer.Call call) {
        JsonArray pictures = new JsonArray();
        for (UploadEndpoints.Upload upload : UploadEndpoints.uploadsOf(call.account.userId)) {
            if ("picture".equals(upload.mediaType)
                    && (!"true".equals(call.query.get("favorite")) || UploadEndpoints.isFavorite(upload.id))) {
                JsonObject picture = new JsonObject();
                picture.addProperty("name", upload.name);
                picture.addProperty("size", upload.bytes.length);
                picture.addProperty("creationdate", upload.time);
                picture.addProperty("modificationdate", upload.time);
                picture.addProperty("viewurl", DownloadEndpoints.url(upload.id).replaceFirst("^http://[^/]+", ""));
                pictures.add(picture);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("mediaserverurl", DownloadEndpoints.url("").replaceFirst("(^http://[^/]+).*", "$1"));
        reply.add("pictures", pictures);
        return ProductServer.Reply.data(reply);
    }

    /** The ids of the account's items of the asked types, uploaded after the time (userid=family: on its family wall). */
    private static ProductServer.Reply ids(ProductServer.Call call, long since, String key) {
        Set<String> types = types(call);
        JsonArray ids = new JsonArray();
        boolean wall = "family".equals(call.query.get("userid"));
        for (UploadEndpoints.Upload upload : wall ? TopLevelEndpoints.wall(call.account.userId)
                : UploadEndpoints.uploadsOf(call.account.userId)) {
            if (upload.time > since && (types.isEmpty() || types.contains(upload.mediaType))) {
                ids.add(upload.id);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add(key, ids);
        reply.add("albumids", new JsonArray());
        reply.add("folderids", new JsonArray());
        return ProductServer.Reply.data(reply);
    }

    /** The media types named among the query's lists (the sources send theirs), none: any. */
    private static Set<String> types(ProductServer.Call call) {
        Set<String> known = new HashSet<>(Arrays.asList("picture", "video", "file", "audio"));
        Set<String> types = new HashSet<>();
        for (String value : call.query.values()) {
            for (String part : value.split(",")) {
                if (known.contains(part)) {
                    types.add(part);
                }
            }
        }
        return types;
    }

    /** POST get without a folder: the account's items (and those on its family's wall) with the ids in the body. */
    static ProductServer.Reply items(ProductServer.Call call) {
        JsonObject data = JsonParser.parseString(new String(call.body, StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("data");
        JsonArray items = new JsonArray();
        for (JsonElement id : data.has("ids") ? data.getAsJsonArray("ids") : new JsonArray()) {
            UploadEndpoints.Upload upload = UploadEndpoints.upload(id.getAsString());
            String owner = upload == null ? null : TopLevelEndpoints.wallOwner(call.account.userId, upload.id);
            if (upload != null && (owner != null || UploadEndpoints.uploadsOf(call.account.userId).contains(upload))) {
                JsonObject item = toJson(upload);
                item.addProperty("userid", owner != null ? owner : call.account.userId);
                items.add(item);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("items", items);
        return ProductServer.Reply.data(reply);
    }

    static JsonObject toJson(UploadEndpoints.Upload upload) {
        JsonObject item = new JsonObject();
        item.addProperty("id", upload.id);
        item.addProperty("name", upload.name);
        item.addProperty("mediatype", upload.mediaType);
        item.addProperty("size", upload.bytes.length);
        item.addProperty("etag", Integer.toHexString(Arrays.hashCode(upload.bytes)));
        item.addProperty("status", "U");
        item.addProperty("creationdate", upload.time);
        item.addProperty("modificationdate", upload.time);
        item.addProperty("date", upload.time);
        item.addProperty("uploaded", upload.time);
        item.addProperty("url", DownloadEndpoints.url(upload.id));
        if ("video".equals(upload.mediaType)) {
            item.addProperty("transcodingstatus", TranscodingEndpoints.statusOf(upload.id));
        }
        item.add("thumbnails", thumbnails(upload));
        item.add("exif", new JsonObject());
        item.add("metadata", UploadEndpoints.metadata.getOrDefault(upload.id, new JsonObject()));
        item.add("clientproperties", new JsonArray());
        if (TopLevelEndpoints.ORIGINS.containsKey(upload.id)) {
            item.add("origin", TopLevelEndpoints.ORIGINS.get(upload.id));
        }
        return item;
    }

    private static JsonArray thumbnails(UploadEndpoints.Upload upload) {
        JsonArray thumbnails = new JsonArray();
        try {
            java.awt.image.BufferedImage picture = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(upload.bytes));
            if (picture != null) {
                JsonObject thumbnail = new JsonObject();
                thumbnail.addProperty("url", DownloadEndpoints.url(upload.id));
                thumbnail.addProperty("width", picture.getWidth());
                thumbnail.addProperty("height", picture.getHeight());
                thumbnail.addProperty("size", upload.bytes.length);
                thumbnails.add(thumbnail);
            }
        } catch (java.io.IOException notAPicture) {
            // no thumbnail
        }
        return thumbnails;
    }

    private static ProductServer.Reply unauthorized() {
        return ProductServer.Reply.error(401, "SEC-1000", "Not authenticated");
    }
}
