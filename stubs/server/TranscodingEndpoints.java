// Stand-in for the product server's video transcoding (POST /sapi/media/video?action=transcode with
// {"data":{"id":...}}): an uploaded video needs transcoding ("R") until a client asks for it; the
// request starts the transcoding of the account's video ("P", pending); the item's listing
// (MediaEndpoints) carries the status as "transcodingstatus".
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TranscodingEndpoints implements ProductServer.Endpoints {

    private static final Map<String, String> statuses = new ConcurrentHashMap<>();

    /** The transcoding status of the video item: "R" (required) until it was asked for, then "P". */
    public static String statusOf(String id) {
        return statuses.getOrDefault(id, "R");
    }

    @Override
    public void install(ProductServer server) {
        server.route("POST", "/sapi/media/video", "transcode", call -> {
            if (call.account == null) {
                return ProductServer.Reply.error(401, "SEC-1000", "Not authenticated");
            }
            JsonObject data = JsonParser.parseString(new String(call.body, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("data");
            String id = data.has("id") && !data.get("id").isJsonNull() ? data.get("id").getAsString() : null;
            UploadEndpoints.Upload upload = id == null ? null : UploadEndpoints.upload(id);
            if (upload == null || !"video".equals(upload.mediaType)
                    || !UploadEndpoints.uploadsOf(call.account.userId).contains(upload)) {
                return ProductServer.Reply.error(404, "MED-1000", "No such video");
            }
            statuses.put(id, "P");
            JsonObject reply = new JsonObject();
            reply.addProperty("id", id);
            reply.addProperty("transcodingstatus", "P");
            return ProductServer.Reply.data(reply);
        });
    }
}
