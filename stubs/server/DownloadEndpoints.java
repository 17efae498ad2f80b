// Stand-in for the product server's download of an item's binary (GET /sapi/download/file?id=),
// the url a media item carries (MediaEndpoints); the bytes are the ones uploaded (UploadEndpoints).
// GET /sapi/download/thumbnail?action=get&fdoid= serves an item's thumbnail: the picture itself.
// refuse(n): the next n file downloads answer 500 (the server is down for a while).
package server;

public class DownloadEndpoints implements ProductServer.Endpoints {

    private static final java.util.concurrent.atomic.AtomicInteger refusals = new java.util.concurrent.atomic.AtomicInteger();

    /** The next so many file downloads fail with a server error (500); the ones after are served. */
    public static void refuse(int times) {
        refusals.set(times);
    }

    /** The download url of the item. */
    public static String url(String id) {
        return "http://localhost:" + Integer.getInteger("androidsync.server.port", ProductServer.DEFAULT_PORT)
                + "/sapi/download/file?id=" + id;
    }

    @Override
    public void install(ProductServer server) {
        server.route("GET", "/sapi/download/file", null, call -> {
            if (refusals.getAndDecrement() > 0) {
                return ProductServer.Reply.error(500, "SRV-5000", "Service unavailable");
            }
            UploadEndpoints.Upload upload = UploadEndpoints.upload(call.query.get("id"));
            return upload == null ? ProductServer.Reply.error(404, "NOT_FOUND", "No such file")
                    : new ProductServer.Reply(200, "application/octet-stream", upload.bytes);
        });
        server.route("GET", "/sapi/download/thumbnail", "get", call -> {
            UploadEndpoints.Upload upload = UploadEndpoints.upload(call.query.get("fdoid"));
            return upload == null ? ProductServer.Reply.error(404, "NOT_FOUND", "No such file")
                    : new ProductServer.Reply(200, "image/jpeg", upload.bytes);
        });
    }
}
