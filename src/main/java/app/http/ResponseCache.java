package app.http;

import okhttp3.CacheControl;

/**
 * The value from getCacheControl goes into every client built by CachedHttpClient.
 */
public interface ResponseCache {
    CacheControl getCacheControl();
    void clear();
}
