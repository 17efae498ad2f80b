// Stand-in for the product server: subscription plans, the user's subscription and storage quota
// (cloud status, choose a subscription). Every account starts on the free plan; a paid
// plan is saved as "payment_required" (no billing here: the payment step answers unpaid; the
// payment page itself is GallavioEndpoints').
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlanEndpoints implements ProductServer.Endpoints {

    public static final long GB = 1024L * 1024 * 1024;
    static final String FREE = "free";

    /** Per user: the plan name and the subscription status. */
    static final Map<String, String[]> subscriptions = new ConcurrentHashMap<>();
    /** Per user: when the subscription last changed (ms); one never changed counts as changed at the account's start. */
    static final Map<String, Long> changedAt = new ConcurrentHashMap<>();
    /** Per user: the bytes in use. */
    public static final Map<String, Long> used = new ConcurrentHashMap<>();
    /** Per user: the bytes the trashed items take (emptying the trash frees them, GallavioEndpoints). */
    public static final Map<String, Long> trashed = new ConcurrentHashMap<>();

    @Override
    public void install(ProductServer server) {
        server.route("GET", "/sapi/subscription/plan", "get", call -> call.account == null ? unauthorized()
                : ProductServer.Reply.data(named("plans", plans(unsubscribed.contains(call.account.userId) ? null : current(call.account)[0],
                        call.query.get("name")))));
        server.route("GET", "/sapi/subscription", "get", call -> call.account == null ? unauthorized()
                : unsubscribed.contains(call.account.userId)
                ? ProductServer.Reply.json(200, ProductServer.GSON.fromJson(
                        "{\"error\": {\"code\": \"SUB-1002\", \"message\": \"No subscription\"}}", JsonObject.class))
                : ProductServer.Reply.data(subscription(call.account.userId, current(call.account))));
        server.route("POST", "/sapi/subscription", "save", call -> call.account == null ? unauthorized()
                : save(call));
        server.route("POST", "/sapi/subscription", "cancel", call -> {
            if (call.account == null) {
                return unauthorized();
            }
            subscriptions.put(call.account.userId, new String[] {FREE, "active"});
            changedAt.put(call.account.userId, System.currentTimeMillis());
            return ProductServer.Reply.data(new JsonObject());
        });
        server.route("GET", "/sapi/subscription/history", "get", call -> call.account == null ? unauthorized()
                : ProductServer.Reply.data(named("subscriptions", subscription(call.account.userId, current(call.account)).get("subscriptions"))));
        server.route("GET", "/sapi/media", "get-storage-space", call -> call.account == null ? unauthorized()
                : ProductServer.Reply.data(quota(call.account)));
        // The user's roles: "noquota" while a canceled subscription runs out (the grace period).
        server.route("GET", "/sapi/profile/role", "get", call -> call.account == null ? unauthorized()
                : ProductServer.Reply.data(named("roles",
                        noQuota.contains(call.account.userId) ? java.util.List.of(Map.of("name", "noquota")) : java.util.List.of())));
    }

    /** Users in the grace period: their quota is gone (role "noquota") until their data is deleted. */
    static final java.util.Set<String> noQuota = ConcurrentHashMap.newKeySet();

    /** The user canceled the premium plan: it runs out, and the data goes, on deleteDate (yyyyMMdd'T'HHmmss'Z'). */
    public static void inGracePeriod(String userId, String deleteDate) {
        subscriptions.put(userId, new String[] {"premium", "canceled", deleteDate});
        noQuota.add(userId);
    }

    /** Users who start with no subscription at all (no free plan): the server answers SUB-1002 until they buy one. */
    static final java.util.Set<String> unsubscribed = ConcurrentHashMap.newKeySet();

    /** The user starts with no subscription: a plan must be bought (the single plan offered at sign-up). */
    public static void withoutSubscription(String userId) {
        unsubscribed.add(userId);
    }

    /** The user's plan name and subscription status. */
    public static String[] subscription(String userId) {
        return subscriptions.getOrDefault(userId, new String[] {FREE, "active"});
    }

    /** Whether the user's subscription changed after the given time (ms): the profile changes report it. */
    static boolean changedSince(String userId, long from) {
        return changedAt.getOrDefault(userId, 1L) > from;
    }

    static String[] current(ProductServer.Account account) {
        return subscriptions.computeIfAbsent(account.userId, id -> new String[] {FREE, "active"});
    }

    /**
     * The free plan (5 GB), the premium plan (100 GB, charged to the phone bill once the user confirms in the app)
     * and the plus plan (50 GB, paid on the operator's advice-of-charge page, GallavioEndpoints); the user's own
     * plan carries message code NA-000.
     */
    private static JsonArray plans(String currentPlan, String onlyName) {
        JsonArray plans = new JsonArray();
        for (JsonObject plan : new JsonObject[] {
                plan(FREE, "Free", "5 GB of storage", "0", 5 * GB, 0, "free"),
                plan("premium", "Premium", "100 GB of storage", "2.99", 100 * GB, 10, "carrier"),
                plan("plus", "Plus", "50 GB of storage", "1.99", 50 * GB, 5, "aoc")}) {
            if (currentPlan == null && FREE.equals(plan.get("name").getAsString())) {
                plan.addProperty("activateable", false);
            }
            if (plan.get("name").getAsString().equals(currentPlan)) {
                plan.addProperty("messagecode", "NA-000");
            }
            if (onlyName == null || onlyName.equals(plan.get("name").getAsString())) {
                plans.add(plan);
            }
        }
        return plans;
    }

    private static JsonObject plan(String name, String displayName, String description, String price, long quota,
                                   int businessValue, String paymentType) {
        JsonObject plan = new JsonObject();
        plan.addProperty("name", name);
        plan.addProperty("displayname", displayName);
        plan.addProperty("description", description);
        plan.addProperty("price", price);
        plan.addProperty("currency", "EUR");
        plan.addProperty("period", "0".equals(price) ? "forever" : "month");
        plan.addProperty("quota", String.valueOf(quota));
        plan.addProperty("nolimit", false);
        plan.addProperty("businessvalue", businessValue);
        plan.addProperty("default", "0".equals(price));
        plan.addProperty("activateable", true);
        plan.addProperty("premium", !"0".equals(price));
        plan.addProperty("paymenttype", paymentType);
        plan.addProperty("isautorenewal", true);
        JsonArray packages = new JsonArray(); // each plan is its own package: a feature names the plans that give it
        packages.add(name);
        plan.add("packages", packages);
        return plan;
    }

    /** The one subscription, under "subscription" (SubscriptionHandler) and as the list "subscriptions" (SubscriptionSapi). */
    private static JsonObject subscription(String userId, String[] state) {
        JsonObject subscription = new JsonObject();
        subscription.addProperty("plan", state[0]);
        subscription.addProperty("status", state[1]);
        // The plan took effect, and its status last changed, when the user's subscription last changed.
        String changed = java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(java.time.ZoneOffset.UTC)
                .format(java.time.Instant.ofEpochMilli(changedAt.getOrDefault(userId, 1L)));
        subscription.addProperty("activated", changed);
        subscription.addProperty("laststatuschange", changed);
        if (state.length > 2) {
            subscription.addProperty("deletedate", state[2]);
        }
        JsonArray all = new JsonArray();
        all.add(subscription);
        JsonObject data = named("subscription", subscription);
        data.add("subscriptions", all);
        return data;
    }

    /** {"data": {"subscription": {"plan": name}}}: the free plan is active at once, a paid one waits for payment. */
    private static ProductServer.Reply save(ProductServer.Call call) {
        JsonElement body = JsonParser.parseString(new String(call.body, StandardCharsets.UTF_8));
        String name = body.getAsJsonObject().getAsJsonObject("data").getAsJsonObject("subscription")
                .get("plan").getAsString();
        if (plans(null, name).size() == 0) {
            return ProductServer.Reply.error(400, "SUB-1000", "No such plan: " + name);
        }
        String[] state = {name, FREE.equals(name) ? "active" : "payment_required"};
        subscriptions.put(call.account.userId, state);
        unsubscribed.remove(call.account.userId);
        changedAt.put(call.account.userId, System.currentTimeMillis());
        return ProductServer.Reply.data(subscription(call.account.userId, state));
    }

    private static JsonObject quota(ProductServer.Account account) {
        // A plan waiting for its payment gives no more than the free plan; any other gives its own size.
        String[] state = current(account);
        String plan = "payment_required".equals(state[1]) ? FREE : state[0];
        JsonObject quota = new JsonObject();
        quota.addProperty("quota", plans(null, plan).get(0).getAsJsonObject().get("quota").getAsLong());
        quota.addProperty("used", used.getOrDefault(account.userId, 0L));
        quota.addProperty("softdeleted", trashed.getOrDefault(account.userId, 0L));
        quota.addProperty("nolimit", false);
        return quota;
    }

    private static JsonObject named(String name, Object value) {
        JsonObject json = new JsonObject();
        json.add(name, ProductServer.GSON.toJsonTree(value));
        return json;
    }

    private static ProductServer.Reply unauthorized() {
        return ProductServer.Reply.error(401, "SEC-1000", "Invalid credentials");
    }
}
