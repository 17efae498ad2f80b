// Stand-in for the product server's face recognition and picture tagging services:
// /sapi/facerecognition?action=mark keeps the faces count that the app's on-device face detection found
// on each uploaded picture, /sapi/media/picture/tag?action=save the tags that its on-device tagging gave,
// per account; /sapi/media/picture/tag?action=check says which pictures have tags, /sapi/user/consent?action=get
// when the user consented to a feature (as a test sets it); /sapi/profile/device/token?action=save the push
// token of each device of the account.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackgroundEndpoints implements ProductServer.Endpoints {

    private static final Map<String, Map<Long, Integer>> FACES = new ConcurrentHashMap<>();
    private static final Map<String, Map<Long, List<String>>> TAGS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Long>> CONSENTS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> PUSH_TOKENS = new ConcurrentHashMap<>();

    @Override
    public void install(ProductServer server) {
        server.route("POST", "/sapi/facerecognition", "mark", call -> {
            if (call.account == null) {
                return ProductServer.Reply.error(401, "SEC-1000", "Not authorized");
            }
            for (JsonElement picture : pictures(call)) {
                facesOf(call.account.userId).put(picture.getAsJsonObject().get("id").getAsLong(),
                        picture.getAsJsonObject().get("faces").getAsInt());
            }
            return ProductServer.Reply.data(new JsonObject());
        });
        server.route("POST", "/sapi/media/picture/tag", "save", call -> {
            if (call.account == null) {
                return ProductServer.Reply.error(401, "SEC-1000", "Not authorized");
            }
            for (JsonElement picture : pictures(call)) {
                List<String> names = new ArrayList<>();
                picture.getAsJsonObject().getAsJsonArray("tags")
                        .forEach(tag -> names.add(tag.getAsJsonObject().get("name").getAsString()));
                tagsOf(call.account.userId).put(picture.getAsJsonObject().get("pictureId").getAsLong(), names);
            }
            return ProductServer.Reply.data(new JsonObject());
        });
        server.route("POST", "/sapi/media/picture/tag", "check", call -> {
            if (call.account == null) {
                return ProductServer.Reply.error(401, "SEC-1000", "Not authorized");
            }
            JsonArray pictures = new JsonArray();
            for (JsonElement id : DataEndpoints.data(call).getAsJsonArray("ids")) {
                JsonObject picture = new JsonObject();
                picture.addProperty("id", id.getAsLong());
                picture.addProperty("isTagged", tagsOf(call.account.userId).containsKey(id.getAsLong()));
                pictures.add(picture);
            }
            JsonObject data = new JsonObject();
            data.add("pictures", pictures);
            return ProductServer.Reply.data(data);
        });
        server.route("GET", "/sapi/user/consent", "get", call -> {
            if (call.account == null) {
                return ProductServer.Reply.error(401, "SEC-1000", "Not authorized");
            }
            JsonObject consent = new JsonObject();
            consent.addProperty("type", call.query.get("type"));
            consent.addProperty("date", CONSENTS.getOrDefault(call.account.userId, Map.of()).get(call.query.get("type")));
            JsonObject data = new JsonObject();
            data.add("consent", consent);
            return ProductServer.Reply.data(data);
        });
        server.route("POST", "/sapi/profile/device/token", "save", call -> {
            if (call.account == null) {
                return ProductServer.Reply.error(401, "SEC-1000", "Not authorized");
            }
            pushTokensOf(call.account.userId).put(call.query.get("deviceid"), DataEndpoints.data(call).get("token").getAsString());
            JsonObject saved = new JsonObject();
            saved.addProperty("success", "true");
            return ProductServer.Reply.data(saved);
        });
    }

    /** The user consented to the feature (e.g. "tagging") at that time. */
    public static void consent(ProductServer.Account account, String type, long date) {
        CONSENTS.computeIfAbsent(account.userId, id -> new ConcurrentHashMap<>()).put(type, date);
    }

    private static Iterable<JsonElement> pictures(ProductServer.Call call) {
        return DataEndpoints.data(call).getAsJsonArray("pictures");
    }

    /** The faces count marked on each of the user's pictures, by item id. */
    public static Map<Long, Integer> facesOf(String userId) {
        return FACES.computeIfAbsent(userId, id -> new ConcurrentHashMap<>());
    }

    /** The tags saved on each of the user's pictures, by item id. */
    public static Map<Long, List<String>> tagsOf(String userId) {
        return TAGS.computeIfAbsent(userId, id -> new ConcurrentHashMap<>());
    }

    /** The push token saved for each of the user's devices, by device id. */
    public static Map<String, String> pushTokensOf(String userId) {
        return PUSH_TOKENS.computeIfAbsent(userId, id -> new ConcurrentHashMap<>());
    }
}
