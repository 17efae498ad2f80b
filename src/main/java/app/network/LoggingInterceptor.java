/*
 * Logs each call passing through an OkHttp chain and returns the response unchanged. Before
 * proceeding it traces the URL reduced by keepOnlyAction, the connection, and the headers with
 * authorization masked. After the response it logs status, method and URL at info level, and
 * response headers at trace level.
 */
package app.network;

import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

import java.util.Optional;

/*
 * Logs the url, headers and response status.
 * Each is logged under tag NetworkInterceptor.
 * All the log records from the same request can be grouped together using
 * the x-request-id header value shown in square brackets.
 */
public class LoggingInterceptor implements Interceptor {

    private static final String LOG_TAG = "NetworkInterceptor";

    @Override
    @NotNull
    public Response intercept(Chain chain) throws IOException {
        Response response;
        Request request = chain.request();

        String callId = Optional.ofNullable(request.header("x-request-id")).orElse("no-request-id");

        String logId = String.format("[%s] Request", callId);
        // The messages are built inside suppliers, so formatting happens only when the logger
        // calls them.
        Logger.traceWith(LOG_TAG, () -> urlLogMessage(logId, request));
        Logger.traceWith(LOG_TAG, () -> connectionLogMessage(logId, chain));
        Logger.traceWith(LOG_TAG, () -> headersLogMessage(logId, request));

        // An IOException from proceed propagates unchanged, so a failed call logs only the request
        // lines.
        response = chain.proceed(request);
        // Built eagerly from the response's own request: it is reduced by keepOnlyAction, then
        // passed through maskUrlSecrets before reaching the info log.
        String url = StringUtil.maskUrlSecrets(RequestSanitizerKt.keepOnlyAction(response.request().url()).toString());
        Logger.info(LOG_TAG, () -> responseLogMessage(callId, response, url));
        Logger.traceWith(LOG_TAG, () -> responseHeadersLogMessage(callId, response));
        return response;
    }

    private static String urlLogMessage(String logId, Request request) {
        return String.format("%s url: %s", logId, RequestSanitizerKt.keepOnlyAction(request.url()));
    }

    private static String connectionLogMessage(String logId, Chain chain) {
        // When the chain has no connection, String.format prints "null" here.
        return String.format("%s connection: %s", logId, chain.connection());
    }

    private static String headersLogMessage(String logId, Request request) {
        return String.format("%s headers: %n%s", logId, RequestSanitizerKt.maskAuthorization(request).headers());
    }

    private static String responseLogMessage(
            String callId,
            Response response,
            String url
    ) {
        return String.format(
                "[%s] received %s on %s %s",
                callId,
                response.code(),
                response.request().method(),
                url
        );
    }

    private static String responseHeadersLogMessage(
            String callId,
            Response response
    ) {
        return String.format(
                "[%s] Response headers: %n%s",
                callId,
                response.headers()
        );
    }
}
