/*
 * Client access plus an enable flag and the ResponseCache behind its cookies.
 */
package app.http;

import okhttp3.OkHttpClient;

public interface ClientSession {

    OkHttpClient getClient();
    boolean setEnabled(boolean enabled);
    boolean isEnabled();
    ResponseCache getResponseCache();
}
