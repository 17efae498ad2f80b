// Stand-in for the product server: the calls of the client core's jobs (label sync: labels by
// origin or id, save, merge, delete by labelid; the profile change feed for labels; the client log upload; client events), on
// labels kept per account in memory (set-cover saves the label's coverid, remove-item takes items out, remove-from-sets unshares, join takes an album shared by its link into the joiner's labels as shared_label); the change feed also reports the subscription when it changed (PlanEndpoints).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

public class ClientEndpoints implements ProductServer.Endpoints {

    /** Labels sent per page of a label get. */
    static final int PAGE_SIZE = 100;

    /** One account's labels, by id, and when each label was created, changed or deleted. */
    static final class Labels {
        final TreeMap<Long, JsonObject> labels = new TreeMap<>();
        final Map<Long, Long> created = new ConcurrentHashMap<>();
        final Map<Long, Long> changed = new ConcurrentHashMap<>();
        final Map<Long, Long> deleted = new ConcurrentHashMap<>();
    }

    private static final AtomicLong nextLabelId = new AtomicLong(1000);
    private static final Map<String, Labels> labelsByUser = new ConcurrentHashMap<>();
    /** The last client log each account uploaded. */
    public static final Map<String, byte[]> clientLogs = new ConcurrentHashMap<>();
    /** The client events (event_name) each account tracked, in order. */
    public static final Map<String, List<String>> clientEvents = new ConcurrentHashMap<>();

    @Override
    public void install(ProductServer server) {
        server.route("POST", "/sapi/label", "get", call -> call.account == null ? unauthorized()
                : getLabels(labelsOf(call.account), data(call), offset(call)));
        server.route("POST", "/sapi/label", "save", call -> call.account == null ? unauthorized()
                : saveLabel(labelsOf(call.account), data(call)));
        server.route("POST", "/sapi/label", "merge", call -> call.account == null ? unauthorized()
                : mergeLabels(labelsOf(call.account), data(call)));
        server.route("POST", "/sapi/label", "delete", call -> call.account == null ? unauthorized()
                : deleteLabel(labelsOf(call.account), call.query.get("labelid")));
        server.route("POST", "/sapi/label", "set-cover", call -> call.account == null ? unauthorized()
                : saveLabel(labelsOf(call.account), data(call)));
        server.route("POST", "/sapi/label", "remove-item", call -> call.account == null ? unauthorized()
                : changeLabel(labelsOf(call.account), data(call), (label, data) -> {
                    for (JsonElement item : data.getAsJsonArray("items")) {
                        label.getAsJsonArray("items").remove(item);
                    }
                }));
        server.route("POST", "/sapi/label", "add-item", call -> call.account == null ? unauthorized()
                : changeLabel(labelsOf(call.account), data(call), (label, data) -> {
                    for (JsonElement item : data.getAsJsonArray("items")) {
                        if (!label.getAsJsonArray("items").contains(item)) {
                            label.getAsJsonArray("items").add(item);
                        }
                    }
                }));
        server.route("POST", "/sapi/label", "remove-from-sets", call -> call.account == null ? unauthorized()
                : removeFromSets(labelsOf(call.account), data(call)));
        server.route("POST", "/sapi/label", "join", call -> call.account == null ? unauthorized()
                : joinLabel(call.account, GallavioEndpoints.linkedLabel(call.query.get("token"))));
        server.route("GET", "/sapi/profile/changes", "get", call -> call.account == null ? unauthorized()
                : changes(call.account, labelsOf(call.account), call.query));
        server.route("POST", "/client-log", null, call -> call.account == null ? unauthorized()
                : uploadLog(call));
        server.route("POST", "/sapi/client-event", "track", call -> call.account == null ? unauthorized()
                : trackEvent(call));
    }

    private static ProductServer.Reply trackEvent(ProductServer.Call call) {
        clientEvents.computeIfAbsent(call.account.userId, id -> new java.util.concurrent.CopyOnWriteArrayList<>())
                .add(JsonParser.parseString(new String(call.body, StandardCharsets.UTF_8)).getAsJsonObject()
                        .get("event_name").getAsString());
        return ProductServer.Reply.data(new JsonObject());
    }

    static Labels labelsOf(ProductServer.Account account) {
        return labelsOf(account.userId);
    }

    static Labels labelsOf(String userId) {
        return labelsByUser.computeIfAbsent(userId, id -> new Labels());
    }

    /** The album of a link joined: the joiner's labels hold it as shared with them (its items stay the owner's). */
    private static ProductServer.Reply joinLabel(ProductServer.Account joiner, JsonObject album) {
        if (album == null) {
            return ProductServer.Reply.error(404, "LAB-1002", "No such shared label");
        }
        Labels store = labelsOf(joiner);
        long id = album.get("labelid").getAsLong();
        if (store.labels.containsKey(id)) {
            return ProductServer.Reply.error(400, "LAB-1013", "The user has this label already");
        }
        JsonObject shared = album.deepCopy();
        shared.addProperty("origin", "shared_label");
        long now = System.currentTimeMillis();
        synchronized (store) {
            store.labels.put(id, shared);
            store.created.put(id, now);
        }
        JsonObject result = new JsonObject();
        result.addProperty("labelid", id);
        return ProductServer.Reply.data(result);
    }

    /** The names of the account's labels on the server. */
    public static List<String> labelNames(ProductServer.Account account) {
        Labels store = labelsOf(account);
        List<String> names = new ArrayList<>();
        synchronized (store) {
            for (JsonObject label : store.labels.values()) {
                names.add(label.has("name") ? label.get("name").getAsString() : "");
            }
        }
        return names;
    }

    /** A field of the account's label of that name on the server, or null. */
    public static JsonElement labelField(ProductServer.Account account, String name, String field) {
        Labels store = labelsOf(account);
        synchronized (store) {
            for (JsonObject label : store.labels.values()) {
                if (label.has("name") && label.get("name").getAsString().equals(name)) {
                    return label.get(field);
                }
            }
        }
        return null;
    }

    /** Deletes the label of the id (its change feed reports it deleted). */
    private static ProductServer.Reply deleteLabel(Labels store, String labelId) {
        synchronized (store) {
            if (labelId == null || !labelId.matches("\\d+") || store.labels.remove(Long.parseLong(labelId)) == null) {
                return ProductServer.Reply.error(404, "LAB-1002", "No such label: " + labelId);
            }
            store.deleted.put(Long.parseLong(labelId), System.currentTimeMillis());
        }
        return ProductServer.Reply.data(new JsonObject());
    }

    private static ProductServer.Reply getLabels(Labels store, JsonObject data, int offset) {
        List<JsonObject> matching = new ArrayList<>();
        synchronized (store) {
            for (JsonObject label : store.labels.values()) {
                if (matches(label, data)) {
                    matching.add(label);
                }
            }
        }
        JsonArray page = new JsonArray();
        for (int i = offset; i < matching.size() && i < offset + PAGE_SIZE; i++) {
            page.add(matching.get(i));
        }
        JsonObject result = new JsonObject();
        result.add("labels", page);
        result.addProperty("more", offset + PAGE_SIZE < matching.size());
        return withResponseTime(result);
    }

    /** A request names either label ids or origins; with neither, every label matches. */
    private static boolean matches(JsonObject label, JsonObject data) {
        if (data.has("labelids")) {
            return contains(data.get("labelids"), label.get("labelid").getAsString());
        }
        if (data.has("origin")) {
            return contains(data.get("origin"), label.get("origin").getAsString());
        }
        return true;
    }

    private static boolean contains(JsonElement wanted, String value) {
        if (wanted.isJsonArray()) {
            for (JsonElement element : wanted.getAsJsonArray()) {
                if (element.getAsString().equals(value)) {
                    return true;
                }
            }
            return false;
        }
        return wanted.getAsString().equals(value);
    }

    /** Creates the label, or updates the one whose labelid the request gives. */
    private static ProductServer.Reply saveLabel(Labels store, JsonObject data) {
        long now = System.currentTimeMillis();
        synchronized (store) {
            long id = data.has("labelid") ? data.get("labelid").getAsLong() : nextLabelId.getAndIncrement();
            JsonObject label = store.labels.get(id);
            if (label == null) {
                label = new JsonObject();
                label.addProperty("labelid", String.valueOf(id));
                label.addProperty("created", now);
                label.addProperty("coverid", 0);
                label.addProperty("origin", "omh");
                label.add("items", new JsonArray());
                store.labels.put(id, label);
                store.created.put(id, now);
            }
            for (Map.Entry<String, JsonElement> field : data.entrySet()) {
                if (!field.getKey().equals("labelid")) {
                    label.add(field.getKey(), field.getValue());
                }
            }
            if (!data.has("types")) {
                label.add("types", typesOf(label.getAsJsonArray("items")));
            }
            label.addProperty("date", now);
            store.changed.put(id, now);
            JsonObject result = new JsonObject();
            result.addProperty("labelid", String.valueOf(id));
            result.add("coverid", label.get("coverid"));
            result.addProperty("date", now);
            return ProductServer.Reply.data(result);
        }
    }

    /** Unshares the label of the labelid, or each label of the labelids (the request for several labels). */
    private static ProductServer.Reply removeFromSets(Labels store, JsonObject data) {
        if (!data.has("labelids")) {
            return changeLabel(store, data, (label, unused) -> label.remove("setid"));
        }
        for (JsonElement id : data.getAsJsonArray("labelids")) {
            JsonObject one = new JsonObject();
            one.add("labelid", id);
            ProductServer.Reply reply = changeLabel(store, one, (label, unused) -> label.remove("setid"));
            if (reply.status != 200) {
                return reply;
            }
        }
        return ProductServer.Reply.data(new JsonObject());
    }

    /** Changes the label of the labelid, given the call's data (its change feed reports it changed). */
    private static ProductServer.Reply changeLabel(Labels store, JsonObject data, BiConsumer<JsonObject, JsonObject> change) {
        synchronized (store) {
            JsonObject label = data.has("labelid") ? store.labels.get(data.get("labelid").getAsLong()) : null;
            if (label == null) {
                return ProductServer.Reply.error(404, "LAB-1002", "No such label: " + data.get("labelid"));
            }
            change.accept(label, data);
            store.changed.put(data.get("labelid").getAsLong(), System.currentTimeMillis());
        }
        return ProductServer.Reply.data(new JsonObject());
    }

    /** The media types of the label's items (as the server reports them with a label), each once. */
    private static JsonArray typesOf(JsonArray items) {
        JsonArray types = new JsonArray();
        for (JsonElement item : items) {
            UploadEndpoints.Upload upload = UploadEndpoints.upload(item.getAsString());
            if (upload != null && !types.contains(new com.google.gson.JsonPrimitive(upload.mediaType))) {
                types.add(upload.mediaType);
            }
        }
        return types;
    }

    /**
     * Moves the items of the given labels into the target ("to", else the first id) and deletes
     * the others.
     */
    private static ProductServer.Reply mergeLabels(Labels store, JsonObject data) {
        if (!data.has("labelids") || data.getAsJsonArray("labelids").size() == 0) {
            return ProductServer.Reply.error(400, "LAB-1001", "No labels to merge");
        }
        JsonArray ids = data.getAsJsonArray("labelids");
        long target = data.has("to") ? data.get("to").getAsLong() : ids.get(0).getAsLong();
        long now = System.currentTimeMillis();
        synchronized (store) {
            JsonObject into = store.labels.get(target);
            if (into == null) {
                return ProductServer.Reply.error(404, "LAB-1002", "No such label: " + target);
            }
            JsonArray items = into.getAsJsonArray("items");
            for (JsonElement element : ids) {
                long id = element.getAsLong();
                JsonObject merged = id == target ? null : store.labels.remove(id);
                if (merged != null) {
                    for (JsonElement item : merged.getAsJsonArray("items")) {
                        if (!items.contains(item)) {
                            items.add(item);
                        }
                    }
                    store.deleted.put(id, now);
                }
            }
            into.addProperty("date", now);
            store.changed.put(target, now);
        }
        JsonObject result = new JsonObject();
        result.addProperty("labelid", String.valueOf(target));
        return ProductServer.Reply.data(result);
    }

    /** New ("N"), updated ("U") and deleted ("D") label ids since "from". */
    private static ProductServer.Reply changes(ProductServer.Account account, Labels store, Map<String, String> query) {
        long from = query.containsKey("from") ? Long.parseLong(query.get("from")) : 0L;
        JsonArray added = new JsonArray();
        JsonArray updated = new JsonArray();
        JsonArray removed = new JsonArray();
        synchronized (store) {
            for (Long id : store.labels.keySet()) {
                if (store.created.getOrDefault(id, 0L) > from) {
                    added.add(String.valueOf(id));
                } else if (store.changed.getOrDefault(id, 0L) > from) {
                    updated.add(String.valueOf(id));
                }
            }
            for (Map.Entry<Long, Long> entry : store.deleted.entrySet()) {
                if (entry.getValue() > from) {
                    removed.add(String.valueOf(entry.getKey()));
                }
            }
        }
        JsonObject label = new JsonObject();
        label.add("N", added);
        label.add("U", updated);
        label.add("D", removed);
        JsonObject result = new JsonObject();
        result.add("label", label);
        // the user's subscription (plans, quota), when it changed since then (PlanEndpoints)
        if (PlanEndpoints.changedSince(account.userId, from)) {
            JsonObject subscription = new JsonObject();
            subscription.addProperty("type", "subscription");
            JsonArray changes = new JsonArray();
            changes.add(subscription);
            result.add("changes", changes);
        }
        return withResponseTime(result);
    }

    /** Keeps the uploaded log when its size is the one the client announced. */
    private static ProductServer.Reply uploadLog(ProductServer.Call call) {
        String size = call.header("x-gallavio-file-size");
        if (size != null && Long.parseLong(size) != call.body.length) {
            return ProductServer.Reply.error(400, "LOG-1001", "Log size differs from x-gallavio-file-size");
        }
        clientLogs.put(call.account.userId, call.body);
        return ProductServer.Reply.data(new JsonObject());
    }

    private static ProductServer.Reply withResponseTime(JsonObject data) {
        JsonObject json = new JsonObject();
        json.addProperty("success", "true");
        json.addProperty("responsetime", System.currentTimeMillis());
        json.add("data", data);
        return ProductServer.Reply.json(200, json);
    }

    private static int offset(ProductServer.Call call) {
        String offset = call.query.get("offset");
        return offset == null ? 0 : Integer.parseInt(offset);
    }

    private static JsonObject data(ProductServer.Call call) {
        if (call.body.length == 0) {
            return new JsonObject();
        }
        JsonObject body = JsonParser.parseString(new String(call.body, StandardCharsets.UTF_8)).getAsJsonObject();
        return body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : new JsonObject();
    }

    private static ProductServer.Reply unauthorized() {
        return ProductServer.Reply.error(401, "SEC-1000", "Not authenticated");
    }
}
