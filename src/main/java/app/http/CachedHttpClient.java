/*
 * Builds one OkHttpClient lazily and keeps it for reuse. On top of the builder from
 * createClientBuilder it adds, in order, the base interceptor, a device interceptor that carries
 * the device id and the Base64 device name, a request interceptor and a cache-key interceptor. An
 * optional override interceptor, set through setOverrideInterceptor, is added or removed by
 * setEnabled, which rebuilds the stored client from the current one. The enabled flag lapses seven
 * days after it was last switched on.
 */
package app.http;

import app.codec.Base642;
import interceptor.CacheKeyInterceptor;
import interceptor.DeviceInfoInterceptor;
import interceptor.RequestInterceptor;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Cache;
import okhttp3.ConnectionSpec;

import org.jetbrains.annotations.NotNull;

public abstract class CachedHttpClient implements ClientSession {

    private OkHttpClient cachedClient;
    private final String cacheKey;
    private final DeviceInfo credentials;
    private final ResponseCache responseCache;
    private final CacheInfo cacheConfig;
    /**
     * Static, so one lock guards storeClient and first-time building for every instance of any
     * subclass.
     */
    private final static Object lock = new Object();
    private Interceptor overrideInterceptor;
    private boolean enabled;
    /**
     * Time in milliseconds of the last enable; isEnabled measures its seven-day window from this
     * value.
     */
    private long enabledAt = 0;
    private Interceptor baseInterceptor;

    public CachedHttpClient(@NotNull String cacheKey,
                            @NotNull DeviceInfo credentials,
                            @NotNull ResponseCache responseCache,
                            CacheInfo cacheConfig,
                            @NotNull Interceptor baseInterceptor) {
        this.cacheKey = cacheKey;
        this.credentials = credentials;
        this.responseCache = responseCache;
        this.cacheConfig = cacheConfig;
        this.baseInterceptor = baseInterceptor;
    }

    private void rebuildWithInterceptor(Interceptor interceptor) {
        OkHttpClient.Builder builder = getClient().newBuilder();
        // Checks for the interceptor first, so enabling twice does not add the override
        // interceptor a second time.
        if (!builder.interceptors().contains(interceptor)) {
            builder.addInterceptor(interceptor);
        }
        storeClient(builder.build());
    }

    private String encodeBase64(String stringToEncode) {
        String base64String = null;
        try {
            byte[] bytes = stringToEncode.getBytes(StandardCharsets.UTF_8);
            // Any exception during encoding is swallowed and the method returns null, which
            // createCredentials then passes on as the device name.
            base64String = Base642.encodeToString(bytes, false);
        } catch (Exception e) {
        }
        return base64String;
    }

    private OkHttpClient buildClient() {
        OkHttpClient.Builder builder = createClientBuilder();
        builder.addInterceptor(baseInterceptor);
        builder.addInterceptor(createCredentials());
        builder.addInterceptor(new RequestInterceptor());
        builder.addInterceptor(new CacheKeyInterceptor(cacheKey));
        return builder.build();
    }

    private DeviceInfoInterceptor createCredentials() {
        String deviceId = credentials.getDeviceId();
        String base64DeviceName = encodeBase64(credentials.getDeviceName());
        return new DeviceInfoInterceptor(deviceId, base64DeviceName);
    }

    private void storeClient(OkHttpClient client) {
        synchronized (lock) {
            cachedClient = client;
        }
    }

    private void removeInterceptor(Interceptor interceptorToRemove) {
        OkHttpClient.Builder builder = getClient().newBuilder();
        // Removal matches by equals in the builder's mutable interceptor list. The new client
        // replaces the stored one, while clients handed out earlier are not changed.
        builder.interceptors().remove(interceptorToRemove);
        storeClient(builder.build());
    }

    @Override
    public OkHttpClient getClient() {
        // The first call builds the client; later calls return the stored one, including any
        // rebuilt by setEnabled.
        if (cachedClient == null) {
            synchronized (lock) {
                if (cachedClient == null) {
                    cachedClient = buildClient();
                }
            }
        }

        return cachedClient;
    }

    @Override
    public boolean setEnabled(boolean enabled) {
        var interceptor = overrideInterceptor;

        // Without an override interceptor nothing changes, not even the flag, and the current
        // isEnabled result is returned.
        if (interceptor != null) {
            this.enabled = enabled;
            if (enabled) {
                rebuildWithInterceptor(interceptor);
                enabledAt = System.currentTimeMillis();
            } else {
                removeInterceptor(interceptor);
            }
        }

        return isEnabled();
    }


    @Override
    public boolean isEnabled() {
        if (this.enabled) {
            long currentTimeMillis = System.currentTimeMillis();
            // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. If enabled at time T, the flag reads true
            // until T + 604,799,999. From T + 604,800,000 on it is cleared and reads false.
            long sevenDays = 7 * 24 * 60L * 60 * 1000;
            if (currentTimeMillis - enabledAt < sevenDays) {
                return this.enabled;
            }
            this.enabled = false;
        }
        return this.enabled;
    }


    @Override
    public ResponseCache getResponseCache() {
        return this.responseCache;
    }

    protected OkHttpClient.Builder createClientBuilder() {
        // Each timeout is one minute. Cookies come from the ResponseCache's CookieJar, and
        // connections may use modern TLS or plain text.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .readTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(1, TimeUnit.MINUTES)
                .connectTimeout(1, TimeUnit.MINUTES)
                .cookieJar(responseCache.getCacheControl())
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT));
        // Without cacheConfig, no Cache is created.
        if (cacheConfig != null) {
            Cache cacheFile = new Cache(cacheConfig.getCacheDir(), cacheConfig.getCacheSize());
            builder = builder.cache(cacheFile);
        }
        return builder;
    }

    public CachedHttpClient setOverrideInterceptor(Interceptor interceptor) {
        overrideInterceptor = interceptor;
        return this;
    }
}
