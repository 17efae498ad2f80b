// Stand-in for the product server: the user's family (family hub and invites). A family is
// made on save with its maker as owner; invites by e-mail stay pending (status "P") until removed; an
// invite link's token lets another account join; a member may leave;
// the asking member is listed by the profile's first name. Kept in memory.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class FamilyEndpoints implements ProductServer.Endpoints {

    private static final AtomicLong nextFamilyId = new AtomicLong(1);
    /** Each family by the user ids of its members. */
    static final Map<String, JsonObject> families = new ConcurrentHashMap<>();
    /** Invite link tokens and their family. */
    private static final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();

    /** The user's family as the server keeps it (id, name, users, invites), or null. */
    public static JsonObject familyOf(String userId) {
        return families.get(userId);
    }

    /** Sets up on the server the owner's family with the other accounts as its members. */
    public static JsonObject makeFamily(ProductServer.Account owner, ProductServer.Account... members) {
        JsonObject family = newFamily(owner, "CloudFamily");
        families.put(owner.userId, family);
        for (ProductServer.Account member : members) {
            family.getAsJsonArray("users").add(member(member, false));
            families.put(member.userId, family);
        }
        return family;
    }

    @Override
    public void install(ProductServer server) {
        server.route("POST", "/sapi/family/user", "remove", call -> {
            if (call.account == null) {
                return unauthorized();
            }
            String userId = body(call).getAsJsonObject("data").get("userid").getAsString();
            families.remove(userId);
            JsonArray users = families.get(call.account.userId).getAsJsonArray("users");
            for (int i = users.size() - 1; i >= 0; i--) {
                if (userId.equals(users.get(i).getAsJsonObject().get("userid").getAsString())) {
                    users.remove(i);
                }
            }
            return ProductServer.Reply.data(new JsonObject());
        });
        server.route("POST", "/sapi/family", "delete", call -> {
            if (call.account == null) {
                return unauthorized();
            }
            JsonObject deleted = families.get(call.account.userId);
            families.values().removeIf(family -> family == deleted);
            return ProductServer.Reply.data(new JsonObject());
        });
        server.route("POST", "/sapi/family", "exit", call -> {
            if (call.account == null) {
                return unauthorized();
            }
            JsonArray users = families.remove(call.account.userId).getAsJsonArray("users");
            for (int i = users.size() - 1; i >= 0; i--) {
                if (call.account.userId.equals(users.get(i).getAsJsonObject().get("userid").getAsString())) {
                    users.remove(i);
                }
            }
            return ProductServer.Reply.data(new JsonObject());
        });
        server.route("POST", "/sapi/family", "get", call -> call.account == null ? unauthorized()
                : ProductServer.Reply.data(named("families", families.containsKey(call.account.userId)
                ? array(named(families.get(call.account.userId), call.account)) : new JsonArray())));
        server.route("POST", "/sapi/family", "save", call -> call.account == null ? unauthorized()
                : ProductServer.Reply.data(named("family", save(call))));
        server.route("GET", "/sapi/family/invite", "get-link", call -> {
            if (call.account == null) {
                return unauthorized();
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, families.computeIfAbsent(call.account.userId, id -> newFamily(call.account, "CloudFamily")));
            JsonObject reply = new JsonObject();
            reply.addProperty("success", "true");
            reply.addProperty("data", "http://" + call.header("Host") + "/family/join?token=" + token);
            return ProductServer.Reply.json(200, reply);
        });
        server.route("POST", "/sapi/family/invite", "send", call -> call.account == null ? unauthorized()
                : ProductServer.Reply.data(named("invites", send(call))));
        server.route("POST", "/sapi/family/invite", "remove", call -> call.account == null ? unauthorized()
                : ProductServer.Reply.data(named("invites", remove(call))));
        server.route("POST", "/sapi/family/invite", "accept", call -> {
            JsonObject family = tokens.get(call.query.get("token"));
            if (call.account == null) {
                return unauthorized();
            }
            if (family == null) {
                return ProductServer.Reply.error(400, "FAM-1001", "No such invite");
            }
            family.getAsJsonArray("users").add(member(call.account, false));
            families.put(call.account.userId, family);
            return ProductServer.Reply.data(new JsonObject());
        });
    }

    /** {"data": {"family": {"name": ...}}}: the user's family, made with the user as owner if there is none. */
    private static JsonObject save(ProductServer.Call call) {
        JsonObject request = body(call).getAsJsonObject("data").getAsJsonObject("family");
        JsonObject family = families.computeIfAbsent(call.account.userId,
                id -> newFamily(call.account, request.has("name") ? request.get("name").getAsString() : "CloudFamily"));
        if (request.has("name")) {
            family.addProperty("name", request.get("name").getAsString());
        }
        return family;
    }

    /** {"data": {"invites": [{"email": ...}]}}: each invite is pending; all of the family's invites are answered. */
    private static JsonArray send(ProductServer.Call call) {
        JsonObject family = families.computeIfAbsent(call.account.userId, id -> newFamily(call.account, "CloudFamily"));
        JsonArray invites = family.getAsJsonArray("invites");
        for (JsonElement asked : body(call).getAsJsonObject("data").getAsJsonArray("invites")) {
            JsonObject invite = new JsonObject();
            invite.addProperty("email", asked.getAsJsonObject().get("email").getAsString());
            invite.addProperty("status", "P");
            invite.addProperty("expiredate", System.currentTimeMillis() + 7L * 24 * 3600 * 1000);
            invites.add(invite);
        }
        return invites;
    }

    /** {"data": {"invites": [{"email": ...}]}}: those invites are withdrawn; the family's other invites are answered. */
    private static JsonArray remove(ProductServer.Call call) {
        JsonObject family = families.computeIfAbsent(call.account.userId, id -> newFamily(call.account, "CloudFamily"));
        JsonArray invites = family.getAsJsonArray("invites");
        for (JsonElement asked : body(call).getAsJsonObject("data").getAsJsonArray("invites")) {
            String email = asked.getAsJsonObject().get("email").getAsString();
            for (int i = invites.size() - 1; i >= 0; i--) {
                if (email.equalsIgnoreCase(invites.get(i).getAsJsonObject().get("email").getAsString())) {
                    invites.remove(i);
                }
            }
        }
        return invites;
    }

    private static JsonObject newFamily(ProductServer.Account owner, String name) {
        JsonObject family = new JsonObject();
        family.addProperty("id", nextFamilyId.getAndIncrement());
        family.addProperty("name", name);
        family.add("users", array(member(owner, true)));
        family.add("invites", new JsonArray());
        return family;
    }

    /** The family with the asking member's first name as the member's profile has it now. */
    private static JsonObject named(JsonObject family, ProductServer.Account asking) {
        for (JsonElement user : family.getAsJsonArray("users")) {
            if (asking.userId.equals(user.getAsJsonObject().get("userid").getAsString())) {
                user.getAsJsonObject().addProperty("firstname", String.valueOf(asking.profile.getOrDefault("firstname", asking.userId)));
            }
        }
        return family;
    }

    private static JsonObject member(ProductServer.Account account, boolean owner) {
        JsonObject member = new JsonObject();
        member.addProperty("userid", account.userId);
        member.addProperty("firstname", account.userId);
        member.addProperty("owner", owner);
        return member;
    }

    private static JsonArray array(JsonObject element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private static JsonObject body(ProductServer.Call call) {
        return JsonParser.parseString(new String(call.body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject named(String name, JsonElement value) {
        JsonObject json = new JsonObject();
        json.add(name, value);
        return json;
    }

    private static ProductServer.Reply unauthorized() {
        return ProductServer.Reply.error(401, "SEC-1000", "Invalid credentials");
    }
}
