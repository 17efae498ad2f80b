package app.http;

import okhttp3.Interceptor;

import org.jetbrains.annotations.NotNull;

/**
 * Always uses NoCache as its ResponseCache. Only cacheConfig can add a Cache.
 */
public class DefaultClient extends CachedHttpClient implements ClientSupplier {

    public DefaultClient(@NotNull String cacheKey, @NotNull DeviceInfo credentials, CacheInfo cacheConfig, @NotNull Interceptor baseInterceptor) {
        super(cacheKey, credentials, new NoCache(), cacheConfig, baseInterceptor);
    }
}
