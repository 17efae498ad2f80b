package app.http;

import okhttp3.m_2;

/**
 * The value from getCacheControl goes into every client built by CachedHttpClient.
 */
public interface ResponseCache {
    m_2 getCacheControl();
    void clear();
}
