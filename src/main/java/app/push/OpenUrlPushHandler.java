/*
 * Push handler that holds a URL and, when run, passes it to the connection provider's showToast.
 * Instances come only from the static factories, and the URL is logged when the handler is
 * created.
 */
package app.push;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Logger;

import java.util.Map;

public class OpenUrlPushHandler implements Runnable {

    private final String url;

    private OpenUrlPushHandler(String url) {
        Logger.info("OpenUrlPushHandler", () -> buildLogMessage(url));

        this.url = url;
    }

    public static Runnable create(String url) {
        return new OpenUrlPushHandler(url);
    }

    public static Runnable createFromPushData(Map<String, ?> pushParams) {
        // A missing "url" key yields a handler holding null. A non-String value throws
        // ClassCastException here.
        return create((String) pushParams.get("url"));
    }

    private static String buildLogMessage(String url) {
        return "creating open url push handler with url " + url;
    }

    @Override
    public void run() {
        Controller.getInstance().getConnectionProvider().showToast(url);
    }
}
