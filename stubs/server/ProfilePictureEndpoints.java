// Stand-in for the product server: the account's profile picture. The picture uploaded to
// profile/photo (action=photosave, the multipart field input_photo_0) is kept per account.
package server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProfilePictureEndpoints implements ProductServer.Endpoints {

    /** Each user's profile picture, its bytes as uploaded. */
    public static final Map<String, byte[]> pictures = new ConcurrentHashMap<>();

    @Override
    public void install(ProductServer server) {
        server.route("POST", "/sapi/profile/photo", "photosave", call -> {
            if (call.account == null) {
                return ProductServer.Reply.error(401, "SEC-1000", "Invalid credentials");
            }
            byte[] picture = part(call.body, call.header("Content-Type"), "input_photo_0");
            if (picture == null) {
                return ProductServer.Reply.error(400, "PRO-1002", "No picture");
            }
            pictures.put(call.account.userId, picture);
            return ProductServer.Reply.data(new JsonObject());
        });
    }

    /** The bytes of the named field of a multipart/form-data body, or null. */
    private static byte[] part(byte[] body, String contentType, String field) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String delimiter = "--" + contentType.substring(at + 9);
        // ISO-8859-1 keeps one char per byte, so positions in the text are positions in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"" + field + "\"")) {
                String content = part.substring(headersEnd + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }
}
