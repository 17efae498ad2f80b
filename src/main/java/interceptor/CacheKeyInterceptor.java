package interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Tags each request with the key of the client that sends it, so that its calls can be told
 * apart from other clients' ones.
 */
public class CacheKeyInterceptor implements Interceptor {

    private final String cacheKey;

    public CacheKeyInterceptor(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().tag(String.class, cacheKey).build());
    }
}
