// Stand-in for the product's own server (the /sapi API and its login), small and in memory, on
// localhost. The app's branding (app_server_host/port) points here. Endpoints come from classes
// named *Endpoints in this package, one file per part, found when the server starts.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ProductServer {

    /** One part's endpoints; a public no-argument class named *Endpoints in this package. */
    public interface Endpoints {
        void install(ProductServer server);
    }

    /** Answers one call. */
    public interface Handler {
        Reply handle(Call call) throws IOException;
    }

    /** An incoming call: method, path, query, body and the account it is made for (or null). */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final byte[] body;
        public final Account account;
        final HttpExchange exchange;

        Call(HttpExchange exchange, Map<String, String> query, byte[] body, Account account) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = query;
            this.body = body;
            this.account = account;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    /** A reply: status, content type and body. */
    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** {"success": ..., "data": data} as the SAPI answers. */
        public static Reply data(Object data) {
            JsonObject json = new JsonObject();
            json.addProperty("success", "true");
            json.add("data", GSON.toJsonTree(data));
            return json(200, json);
        }

        /** 302 to the location (a sign-in page's answer). */
        public static Reply redirect(String location) {
            Reply reply = new Reply(302, "text/plain", new byte[0]);
            reply.headers.put("Location", location);
            return reply;
        }

        public static Reply json(int status, Object body) {
            return new Reply(status, "application/json",
                    GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }

        /** {"error": {"code": code, "message": message}} with the given HTTP status. */
        public static Reply error(int status, String code, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("code", code);
            error.addProperty("message", message);
            JsonObject json = new JsonObject();
            json.add("error", error);
            return json(status, json);
        }
    }

    /** A user account and what the server keeps for it. */
    public static final class Account {
        public final String userId;
        public final String password;
        public final Map<String, Object> profile = new ConcurrentHashMap<>();
        /** The profile fields listed to the app (StartEndpoints), by name: editable or not. */
        public final Map<String, Boolean> fields = new ConcurrentHashMap<>();

        Account(String userId, String password) {
            this.userId = userId;
            this.password = password;
        }
    }

    public static final Gson GSON = new Gson();
    public static final int DEFAULT_PORT = 18080;

    private static ProductServer running;

    private final HttpServer http;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();

    private ProductServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
    }

    /**
     * Starts the server once per class loader, on the port in -Dandroidsync.server.port or 18080.
     * Robolectric's sandboxes load this class again: a later loader stops the earlier one's server,
     * whose listener the system properties hold, and takes the port over.
     */
    public static synchronized ProductServer start() throws IOException {
        Object listening = System.getProperties().get(HttpServer.class.getName());
        if (running == null || listening != running.http) {
            if (listening instanceof HttpServer) {
                ((HttpServer) listening).stop(0);
            }
            ProductServer server = new ProductServer(Integer.getInteger("androidsync.server.port", DEFAULT_PORT));
            server.installEndpoints();
            server.http.start();
            running = server;
            System.getProperties().put(HttpServer.class.getName(), server.http);
        }
        return running;
    }

    /** Routes method and path, plus the "action" query parameter when given (null: any). */
    public void route(String method, String path, String action, Handler handler) {
        routes.put(method + " " + path + (action == null ? "" : "?" + action), handler);
    }

    public Account addAccount(String userId, String password) {
        Account account = new Account(userId, password);
        accounts.put(userId, account);
        return account;
    }

    /** Whether the user name has an account here. */
    public boolean hasAccount(String userId) {
        return accounts.containsKey(userId);
    }

    /** Opens a session for the account; its key stands for the account in later calls. */
    public String openSession(Account account) {
        String key = UUID.randomUUID().toString();
        sessions.put(key, account);
        return key;
    }

    /** The account of the user name, if the password is its own; else null. */
    public Account account(String userId, String password) {
        Account account = accounts.get(userId);
        return account != null && account.password.equals(password) ? account : null;
    }

    /** Issues an OAuth2 access token for the account; the "oauth" Authorization header names it. */
    public String issueToken(Account account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return token;
    }

    /** The access token no longer signs its account in; an unknown or missing token changes nothing. */
    public void revokeToken(String token) {
        if (token != null) {
            tokens.remove(token);
        }
    }

    /** Ends every session of the user: calls with their keys are then answered 401. */
    public void closeSessions(String userId) {
        sessions.values().removeIf(account -> account.userId.equals(userId));
    }

    private void installEndpoints() throws IOException {
        File dir = new File(URLDecoder.decode(ProductServer.class.getResource("ProductServer.class").getFile(),
                "UTF-8")).getParentFile();
        String[] names = dir.list((d, name) -> name.endsWith("Endpoints.class") && name.indexOf('$') < 0);
        for (String name : names == null ? new String[0] : names) {
            try {
                Class<?> type = Class.forName("server." + name.substring(0, name.length() - 6));
                ((Endpoints) type.getConstructor().newInstance()).install(this);
            } catch (ReflectiveOperationException e) {
                throw new IOException("Cannot install " + name, e);
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String base = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            Handler handler = routes.get(base + "?" + query.get("action"));
            if (handler == null) {
                handler = routes.get(base);
            }
            Reply reply = handler == null
                    ? Reply.error(404, "NOT_FOUND", "No such call: " + base)
                    : handler.handle(new Call(exchange, query, body, authenticate(exchange, query)));
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            reply.headers.forEach(exchange.getResponseHeaders()::set);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** The account of a validation key, of Basic credentials or of an OAuth2 token ("oauth " + Base64 of its JSON). */
    private Account authenticate(HttpExchange exchange, Map<String, String> query) {
        String key = query.get("validationkey");
        if (key != null) {
            return sessions.get(key);
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("oauth ")) {
            String token = accessToken(auth.substring(6));
            return token == null ? null : tokens.get(token);
        }
        if (auth != null && auth.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8)
                    .split(":", 2);
            Account account = accounts.get(pair[0]);
            if (account != null && pair.length == 2 && account.password.equals(pair[1])) {
                return account;
            }
        }
        return null;
    }

    /** The access token of an OAuth2 token as the app sends it: Base64 of {"data": {"accesstoken": ..., ...}}. */
    static String accessToken(String encoded) {
        JsonObject token = GSON.fromJson(new String(Base64.getMimeDecoder().decode(encoded), StandardCharsets.UTF_8),
                JsonObject.class);
        JsonObject data = token == null ? null : token.getAsJsonObject("data");
        return data == null || !data.has("accesstoken") ? null : data.get("accesstoken").getAsString();
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
