/*
 * Builds and caches one process-wide HTTP session with no authentication or cookie store. It
 * reuses the device policy, disk cache, roaming and logging setup of the authorized client.
 */
package app.network;

import com.gallavio.client.configuration.Configuration;

import app.http.AuthorizedClient;
import app.http.ClientSession;
import app.http.DefaultClient;

public class PlainHttpClients extends HttpClientSupport {

    private static volatile ClientSession cachedClient = null;

    private static ClientSession createPlainClient(Configuration configuration) {
        return new DefaultClient(
                configuration.getDeviceDescription(),
                createHttpPolicy(configuration),
                createDiskCache(configuration),
                new RoamingInterceptor(configuration)
        ).setOverrideInterceptor(new LoggingInterceptor());
    }

    /**
     * Locks AuthorizedClient.class, the same monitor AuthorizedHttpClients uses, so the two
     * factories never build concurrently. The first call's configuration wins for the process.
     */
    public static ClientSession getClient(Configuration configuration) {
        if (cachedClient == null) {
            synchronized (AuthorizedClient.class) {
                if (cachedClient == null) {
                    cachedClient = createPlainClient(configuration);
                }
            }
        }
        return cachedClient;
    }
}
