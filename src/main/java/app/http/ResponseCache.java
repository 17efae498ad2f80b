/*
 * Provides the CookieJar that CachedHttpClient installs, plus a way to clear it.
 */
package app.http;

import okhttp3.CookieJar;

public interface ResponseCache {
    CookieJar getCacheControl();
    void clear();
}
