/*
 * Adds an authentication interceptor to the cached client. It is placed in the builder before
 * buildClient adds its own interceptors, so it runs ahead of the base, device, request and
 * cache-key interceptors.
 */
package app.http;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

public class AuthorizedClient extends CachedHttpClient implements
        ClientProvider {
    private final Interceptor authInterceptor;

    public AuthorizedClient(@NotNull Interceptor authInterceptor,
                            @NotNull String cacheKey,
                            @NotNull ResponseCache responseCache,
                            @NotNull DeviceInfo credentials,
                            CacheInfo cacheConfig,
                            @NotNull Interceptor baseInterceptor) {
        super(cacheKey, credentials, responseCache, cacheConfig, baseInterceptor);
        this.authInterceptor = authInterceptor;
    }

    @Override
    protected OkHttpClient.Builder createClientBuilder() {
        return super.createClientBuilder().addInterceptor(authInterceptor);
    }
}
