// Stand-in for the product server's phone sign-up: checking a new user's phone number and password
// (/sapi/profile?action=validate), the captcha (/sapi/system/captcha: the address of a picture of
// its answer, which a sign-up then carries as "token"), the sign-up itself (/sapi/mobile?action=signup),
// which texts a six-digit activation code to the phone (kept in the outbox below, as the operator's
// SMS gateway would deliver it), and the activation with that code (/sapi/profile?action=activate),
// after which the account is the server's like any other: its user logs in with the phone number
// and password. Answers errors as the SAPI does, HTTP 200 with {"error": {"code": ...}}.
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class SignupEndpoints implements ProductServer.Endpoints {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The captchas handed out and not yet answered: id to answer. */
    private static final Map<String, String> captchas = new ConcurrentHashMap<>();
    /** Signed-up users waiting for their activation: phone number to {password, code}. */
    private static final Map<String, String[]> pending = new ConcurrentHashMap<>();
    /** The texts sent to each phone number, oldest first. */
    private static final Map<String, List<String>> outbox = new ConcurrentHashMap<>();

    @Override
    public void install(ProductServer server) {
        server.route("POST", "/sapi/profile", "validate", call -> validate(server, user(call)));
        server.route("GET", "/sapi/system/captcha", "get", call -> captcha(call));
        server.route("GET", "/captcha/image", null, call -> image(call.query.get("id")));
        server.route("POST", "/sapi/mobile", "signup", call -> signup(server, call));
        server.route("POST", "/sapi/profile", "activate", call -> activate(server, user(call)));
    }

    /** The texts sent to the phone number so far (what its owner reads on the phone). */
    public static List<String> messagesTo(String phoneNumber) {
        return outbox.getOrDefault(phoneNumber, new CopyOnWriteArrayList<>());
    }

    /** The answer of the captcha shown last (what its picture reads), or null. */
    public static String captchaShown() {
        return lastCaptcha;
    }

    private static volatile String lastCaptcha;

    /** A new user's phone number must be free and the password not empty. */
    private static ProductServer.Reply validate(ProductServer server, JsonObject user) {
        String phone = string(user, "phonenumber");
        if (phone.isEmpty() || string(user, "password").isEmpty()) {
            return error("PRO-1126", "Invalid input");
        }
        if (server.hasAccount(phone)) {
            return error("PRO-1106", "User already exists");
        }
        return ProductServer.Reply.json(200, success("User can sign up"));
    }

    /** A new captcha: its picture lies at portalurl + imagepath. */
    private static ProductServer.Reply captcha(ProductServer.Call call) {
        String id = UUID.randomUUID().toString();
        String answer = Integer.toString(10000 + RANDOM.nextInt(90000));
        captchas.put(id, answer);
        lastCaptcha = answer;
        JsonObject info = new JsonObject();
        info.addProperty("active", true);
        info.addProperty("portalurl", "http://" + call.header("Host") + "/");
        info.addProperty("imagepath", "captcha/image?id=" + id);
        JsonObject data = new JsonObject();
        data.add("captchaurl", info);
        return ProductServer.Reply.data(data);
    }

    /** The captcha's answer drawn as a PNG. */
    private static ProductServer.Reply image(String id) throws IOException {
        String answer = id == null ? null : captchas.get(id);
        if (answer == null) {
            return ProductServer.Reply.error(404, "NOT_FOUND", "No such captcha");
        }
        BufferedImage image = new BufferedImage(160, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 160, 60);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 32));
        g.drawString(answer, 20, 42);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new ProductServer.Reply(200, "image/png", png.toByteArray());
    }

    /**
     * A sign-up needs the answer of a captcha handed out (once each); with "sendactivationcode" the
     * account waits for the code texted to the phone, else it is active at once.
     */
    private static ProductServer.Reply signup(ProductServer server, ProductServer.Call call) {
        String token = call.query.get("token");
        if (token == null || !captchas.values().remove(token)) {
            return error("COM-1017", "Captcha verification needed");
        }
        JsonObject user = user(call);
        String phone = string(user, "phonenumber");
        String password = string(user, "password");
        if (phone.isEmpty() || password.isEmpty()) {
            return error("PRO-1126", "Invalid input");
        }
        if (server.hasAccount(phone)) {
            return error("PRO-1106", "User already exists");
        }
        if (user.has("sendactivationcode") && user.get("sendactivationcode").getAsBoolean()) {
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            pending.put(phone, new String[] {password, code});
            outbox.computeIfAbsent(phone, p -> new CopyOnWriteArrayList<>())
                    .add("Your activation code is " + code);
        } else {
            server.addAccount(phone, password);
        }
        return ProductServer.Reply.json(200, success("User signed up"));
    }

    /** The code texted to the phone activates its account. */
    private static ProductServer.Reply activate(ProductServer server, JsonObject user) {
        String phone = string(user, "username");
        String[] waiting = pending.get(phone);
        if (waiting == null || !waiting[1].equals(string(user, "activationcode"))) {
            return error("PRO-1143", "Invalid activation code");
        }
        pending.remove(phone);
        server.addAccount(phone, waiting[0]);
        return ProductServer.Reply.json(200, success("User activated"));
    }

    private static JsonObject user(ProductServer.Call call) {
        JsonObject body = JsonParser.parseString(new String(call.body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject data = body.has("data") ? body.getAsJsonObject("data") : new JsonObject();
        return data.has("user") ? data.getAsJsonObject("user") : new JsonObject();
    }

    private static String string(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : "";
    }

    private static JsonObject success(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("success", message);
        return json;
    }

    private static ProductServer.Reply error(String code, String message) {
        return ProductServer.Reply.error(200, code, message);
    }
}
