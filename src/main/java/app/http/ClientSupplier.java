/*
 * Supplies the OkHttpClient that UrlServiceFactory builds its Retrofit services on.
 */
package app.http;

import okhttp3.OkHttpClient;

public interface ClientSupplier {

    OkHttpClient getClient();

}
