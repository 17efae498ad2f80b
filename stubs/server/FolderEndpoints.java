// Stand-in for the product server: the cloud-folder calls the folder screens make beyond the data
// layer's (folders by id, folder links: create, list page by page, delete), on the folders that
// DataEndpoints keeps per account.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Every route answers a call with no account with the 401 error; otherwise it parses the JSON
 * body's "data" object and passes it to one handler. Links live in a static per-user TreeMap,
 * keyed by ids from one counter shared by all accounts. The folders, and each folder's linkId and
 * expires, come from DataEndpoints. createLink and deleteLinks change both the links and the
 * folder together under a lock on the links map, so a folder holds at most one current link id.
 * getLinks walks the map in id order, skips ids up to the cursor and links of folders not asked
 * for, and sets a cursor only when another matching link is left past the limit. A media call
 * without a folderid goes to MediaEndpoints.items.
 */
public class FolderEndpoints implements ProductServer.Endpoints {

    /** One folder link: its folder, password and expiry. */
    static final class Link {
        final long id;
        final long folderId;
        final String password;
        final Long expires;
        final Long expirationDate;
        final long created = System.currentTimeMillis();

        Link(long id, long folderId, String password, Long expires, Long expirationDate) {
            this.id = id;
            this.folderId = folderId;
            this.password = password;
            this.expires = expires;
            this.expirationDate = expirationDate;
        }

        JsonObject toJson(String name) {
            JsonObject json = new JsonObject();
            json.addProperty("allowchanges", false);
            json.addProperty("createddate", created);
            json.addProperty("expires", expires);
            json.addProperty("expiration_date", expirationDate);
            json.addProperty("folderid", folderId);
            json.addProperty("id", id);
            json.addProperty("lastupdate", created);
            json.addProperty("maxusages", 0);
            json.addProperty("name", name);
            json.addProperty("notifyused", false);
            json.addProperty("password", password != null);
            json.addProperty("subfolderaccess", true);
            json.addProperty("url", url(id));
            json.addProperty("usages", 0);
            return json;
        }
    }

    private static final AtomicLong nextLinkId = new AtomicLong(1);
    /** Links per account, by link id (ascending, so pages follow creation order). */
    private static final Map<String, TreeMap<Long, Link>> links = new ConcurrentHashMap<>();

    @Override
    public void install(ProductServer server) {
        server.route("POST", "/sapi/media/folder", "get", call -> call.account == null ? unauthorized()
                : getFolders(call.account, data(call)));
        server.route("POST", "/sapi/media", "get", call -> call.account == null ? unauthorized()
                : call.query.get("folderid") == null ? MediaEndpoints.items(call)
                : getFolderMedia(call.account, call.query.get("folderid")));
        server.route("POST", "/sapi/link/folder", "save", call -> call.account == null ? unauthorized()
                : createLink(call.account, data(call)));
        server.route("POST", "/sapi/link/folder", "create", call -> call.account == null ? unauthorized()
                : createLink(call.account, data(call)));
        server.route("POST", "/sapi/link", "get", call -> call.account == null ? unauthorized()
                : getLinks(call.account, data(call)));
        server.route("POST", "/sapi/link", "delete", call -> call.account == null ? unauthorized()
                : deleteLinks(call.account, data(call)));
    }

    private static TreeMap<Long, Link> linksOf(ProductServer.Account account) {
        return links.computeIfAbsent(account.userId, id -> new TreeMap<>());
    }

    private ProductServer.Reply getFolders(ProductServer.Account account, JsonObject data) {
        Map<Long, DataEndpoints.Folder> folders = DataEndpoints.foldersOf(account);
        JsonArray array = new JsonArray();
        for (JsonElement id : data.getAsJsonArray("ids")) {
            DataEndpoints.Folder folder = folders.get(id.getAsLong());
            if (folder != null && "A".equals(folder.status)) {
                array.add(folder.toJson());
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("folders", array);
        return ProductServer.Reply.data(reply);
    }

    /** The items filed in a folder, in one page; a folder with none gives an empty list. */
    private ProductServer.Reply getFolderMedia(ProductServer.Account account, String folderId) {
        DataEndpoints.Folder folder = folderId == null ? null : DataEndpoints.foldersOf(account).get(Long.parseLong(folderId));
        JsonArray media = new JsonArray();
        if (folder != null) {
            for (Long id : folder.items) {
                JsonObject item = new JsonObject();
                item.addProperty("id", id);
                // an item uploaded here keeps its name and type; others are plain files named by id
                UploadEndpoints.Upload upload = UploadEndpoints.upload(String.valueOf(id));
                item.addProperty("name", upload == null ? String.valueOf(id) : upload.name);
                item.addProperty("mediatype", upload == null ? "file" : upload.mediaType);
                item.addProperty("folderid", folder.id);
                item.addProperty("size", 0);
                item.addProperty("etag", String.valueOf(id));
                item.addProperty("modificationdate", System.currentTimeMillis());
                media.add(item);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("media", media);
        reply.addProperty("more", false);
        return ProductServer.Reply.data(reply);
    }

    /** A folder has at most one link: a new one replaces the old. */
    private ProductServer.Reply createLink(ProductServer.Account account, JsonObject data) {
        DataEndpoints.Folder folder = DataEndpoints.foldersOf(account).get(data.get("folderid").getAsLong());
        if (folder == null || !"A".equals(folder.status)) {
            return ProductServer.Reply.error(404, "FOL-1001", "No such folder");
        }
        Link link = new Link(nextLinkId.getAndIncrement(), folder.id, string(data, "password"),
                number(data, "expires"), number(data, "expiration_date"));
        synchronized (links) {
            TreeMap<Long, Link> own = linksOf(account);
            if (folder.linkId != null) {
                own.remove(folder.linkId);
            }
            own.put(link.id, link);
            folder.linkId = link.id;
            folder.expires = link.expirationDate != null ? link.expirationDate : 0L;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("id", link.id);
        reply.addProperty("success", "Link created");
        reply.addProperty("url", url(link.id));
        return ProductServer.Reply.data(reply);
    }

    /** No folder ids: all links. The cursor is the last link id of the page before. */
    private ProductServer.Reply getLinks(ProductServer.Account account, JsonObject data) {
        Set<Long> folderIds = new HashSet<>();
        if (data.has("folderids")) {
            data.getAsJsonArray("folderids").forEach(id -> folderIds.add(id.getAsLong()));
        }
        int limit = data.has("limit") ? data.get("limit").getAsInt() : 100;
        String cursor = string(data, "cursor");
        Map<Long, DataEndpoints.Folder> folders = DataEndpoints.foldersOf(account);
        List<Link> page = new ArrayList<>();
        boolean more = false;
        synchronized (links) {
            TreeMap<Long, Link> own = linksOf(account);
            for (Link link : (cursor == null ? own : own.tailMap(Long.parseLong(cursor), false)).values()) {
                if (!folderIds.isEmpty() && !folderIds.contains(link.folderId)) {
                    continue;
                }
                if (page.size() == limit) {
                    more = true;
                    break;
                }
                page.add(link);
            }
        }
        JsonArray array = new JsonArray();
        for (Link link : page) {
            DataEndpoints.Folder folder = folders.get(link.folderId);
            array.add(link.toJson(folder == null ? "" : folder.name));
        }
        JsonObject reply = new JsonObject();
        reply.add("links", array);
        if (more) {
            reply.addProperty("cursor", String.valueOf(page.get(page.size() - 1).id));
        }
        return ProductServer.Reply.data(reply);
    }

    private ProductServer.Reply deleteLinks(ProductServer.Account account, JsonObject data) {
        Map<Long, DataEndpoints.Folder> folders = DataEndpoints.foldersOf(account);
        int deleted = 0;
        synchronized (links) {
            TreeMap<Long, Link> own = linksOf(account);
            for (JsonElement id : data.getAsJsonArray("folderids")) {
                DataEndpoints.Folder folder = folders.get(id.getAsLong());
                if (folder != null && folder.linkId != null && own.remove(folder.linkId) != null) {
                    folder.linkId = null;
                    folder.expires = 0L;
                    deleted++;
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", "Links deleted");
        reply.addProperty("deletedcount", deleted);
        return ProductServer.Reply.data(reply);
    }

    /** The address a link opens, on this server. */
    private static String url(long linkId) {
        return "http://localhost:" + Integer.getInteger("androidsync.server.port", ProductServer.DEFAULT_PORT)
                + "/link/folder/" + linkId;
    }

    private static String string(JsonObject data, String name) {
        return data.has(name) && !data.get(name).isJsonNull() ? data.get(name).getAsString() : null;
    }

    private static Long number(JsonObject data, String name) {
        return data.has(name) && !data.get(name).isJsonNull() ? data.get(name).getAsLong() : null;
    }

    private static JsonObject data(ProductServer.Call call) {
        return JsonParser.parseString(new String(call.body, StandardCharsets.UTF_8)).getAsJsonObject()
                .getAsJsonObject("data");
    }

    private static ProductServer.Reply unauthorized() {
        return ProductServer.Reply.error(401, "SEC-1000", "Invalid credentials");
    }
}
