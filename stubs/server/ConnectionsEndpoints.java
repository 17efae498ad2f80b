// Stand-in for the product server: the external services that an account may connect (My
// connections). The server lists the services it offers (offer), each with the media types it can
// import, and keeps each account's connections: the service's sign-in page (its authorization URL)
// connects the account under the user's name there; activating the import enables the service's
// media types as import sources; revoking drops the connection.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionsEndpoints implements ProductServer.Endpoints {

    /** A service the server offers: its display name and the media types it imports. */
    private static final class Service {
        final String displayName;
        final List<String> types;

        Service(String displayName, List<String> types) {
            this.displayName = displayName;
            this.types = types;
        }
    }

    /** An account's connection to a service. */
    public static final class Connection {
        public volatile String accountName;
        public volatile boolean importing;
    }

    private static final Map<String, Service> offered = new ConcurrentHashMap<>();
    /** The connections, by user id, then by service name. */
    public static final Map<String, Map<String, Connection>> connections = new ConcurrentHashMap<>();
    /** The state of each authorization URL handed out: the user and the service it connects. */
    private static final Map<String, String[]> states = new ConcurrentHashMap<>();

    /** The server lists the service from now on. */
    public static void offer(String name, String displayName, List<String> types) throws IOException {
        offered.put(name, new Service(displayName, types));
        ProductServer server = ProductServer.start();
        server.route("POST", "/sapi/externalservice/" + name + "/import", "activate", call -> {
            Connection connection = call.account == null ? null : connection(call.account.userId, name);
            if (connection == null) {
                return ProductServer.Reply.error(400, "EXT-SRV-1001", "Service not authorized");
            }
            connection.importing = true;
            return ProductServer.Reply.data(new JsonObject());
        });
        server.route("POST", "/sapi/externalservice/" + name, "revoke", call -> {
            if (call.account == null) {
                return ProductServer.Reply.error(401, "SEC-1000", "Invalid credentials");
            }
            connections.getOrDefault(call.account.userId, new HashMap<>()).remove(name);
            return ProductServer.Reply.data(new JsonObject());
        });
    }

    /** The user's connection to the service, or null. */
    public static Connection connection(String userId, String service) {
        return connections.getOrDefault(userId, new HashMap<>()).get(service);
    }

    @Override
    public void install(ProductServer server) {
        server.route("GET", "/sapi/externalservice", "get", call -> {
            if (call.account == null) {
                return ProductServer.Reply.error(401, "SEC-1000", "Invalid credentials");
            }
            String host = "http://" + call.header("Host");
            String one = call.query.get("servicename");
            if (one != null) {
                return offered.containsKey(one) ? ProductServer.Reply.data(describe(host, call.account, one))
                        : ProductServer.Reply.error(404, "EXT-SRV-1000", "No such service");
            }
            JsonArray services = new JsonArray();
            offered.keySet().forEach(name -> services.add(describe(host, call.account, name)));
            JsonObject data = new JsonObject();
            data.add("services", services);
            return ProductServer.Reply.data(data);
        });
        server.route("GET", "/sapi/externalservice/authorize", null, call -> page(call.query.get("state")));
        server.route("POST", "/sapi/externalservice/authorize", null, call -> {
            Map<String, String> form = OAuthEndpoints.form(call.body);
            String[] userAndService = states.remove(form.getOrDefault("state", ""));
            String account = form.getOrDefault("account", "");
            if (userAndService == null || account.isEmpty()) {
                return page(form.get("state"));
            }
            Connection connection = new Connection();
            connection.accountName = account;
            connections.computeIfAbsent(userAndService[0], k -> new ConcurrentHashMap<>()).put(userAndService[1], connection);
            return html("<html><title>Connected</title></html>");
        });
    }

    /** The service as the app reads it, for this account; its authorization URL carries a new state. */
    private static JsonObject describe(String host, ProductServer.Account account, String name) {
        Service service = offered.get(name);
        Connection connection = connection(account.userId, name);
        String state = UUID.randomUUID().toString();
        states.put(state, new String[] {account.userId, name});
        JsonObject json = new JsonObject();
        json.addProperty("servicename", name);
        json.addProperty("displayname", service.displayName);
        json.addProperty("accountname", connection == null ? "" : connection.accountName);
        json.addProperty("authurl", host + "/sapi/externalservice/authorize?state=" + state);
        json.addProperty("authtype", "oauth2");
        json.addProperty("lastuseditemprivacy", "");
        json.addProperty("apikey", "");
        json.addProperty("authorized", connection != null);
        JsonArray sources = new JsonArray();
        service.types.forEach(sources::add);
        json.add("sources", sources);
        JsonArray enabled = new JsonArray();
        if (connection != null && connection.importing) {
            service.types.forEach(enabled::add);
        }
        json.add("enabledimportsources", enabled);
        json.addProperty("importstatus", connection != null && connection.importing ? "importing" : "");
        json.addProperty("available", true);
        return json;
    }

    private static ProductServer.Reply page(String state) {
        return html("<html><form method=\"post\"><input type=\"hidden\" name=\"state\" value=\"" + state
                + "\"><input name=\"account\"><input type=\"submit\" value=\"Connect\"></form></html>");
    }

    private static ProductServer.Reply html(String text) {
        return new ProductServer.Reply(200, "text/html", text.getBytes(StandardCharsets.UTF_8));
    }
}
