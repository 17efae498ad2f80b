// Stand-in for the product server: the remote feature hint (remote_feature_hint_url). The server holds
// one hint at a time (publish) and serves it as the app's RemoteJalriNix reads it: {"feature": {name,
// startDate, endDate, card, notification}}, the dates in ISO 8601, the card's and the notification's title
// and message by language, each with the call to action (the card also with its picture's address).
// With no hint held, the feature is absent.
package server;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;

public class FeatureHintEndpoints implements ProductServer.Endpoints {

    private static volatile JsonObject feature;
    private static final AtomicInteger served = new AtomicInteger();

    /** The server holds this hint from now on, its card and notification in the one language. */
    public static void publish(String name, Instant start, Instant end, String language, String title,
            String message, String callToAction, String imageUrl) {
        JsonObject notification = new JsonObject();
        notification.add("title", byLanguage(language, title));
        notification.add("message", byLanguage(language, message));
        notification.addProperty("callToAction", callToAction);
        JsonObject card = notification.deepCopy();
        card.addProperty("imageUrl", imageUrl);
        JsonObject hint = new JsonObject();
        hint.addProperty("name", name);
        hint.addProperty("startDate", start.toString());
        hint.addProperty("endDate", end.toString());
        hint.add("card", card);
        hint.add("notification", notification);
        feature = hint;
    }

    /** How many times the hint has been fetched. */
    public static int served() {
        return served.get();
    }

    private static JsonObject byLanguage(String language, String text) {
        JsonObject texts = new JsonObject();
        texts.addProperty(language, text);
        return texts;
    }

    @Override
    public void install(ProductServer server) {
        server.route("GET", "/feature-hint", null, call -> {
            JsonObject reply = new JsonObject();
            reply.add("feature", feature);
            served.incrementAndGet();
            return ProductServer.Reply.json(200, reply);
        });
    }
}
