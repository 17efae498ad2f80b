/*
 * Supplies the OkHttpClient that ServiceFactory builds its Retrofit services on.
 */
package app.http;

import okhttp3.OkHttpClient;

public interface ClientProvider {

    OkHttpClient getClient();
}
