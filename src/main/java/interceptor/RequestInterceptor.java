package interceptor;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Gives each request its own x-request-id, which the logging interceptor reports, unless the
 * request already has one.
 */
public class RequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (request.header("x-request-id") == null) {
            request = request.newBuilder().header("x-request-id", UUID.randomUUID().toString()).build();
        }
        return chain.proceed(request);
    }
}
