/*
 * Adapts OkHttp to a stateful, one-request-at-a-time transfer API: callers set the URL, method and
 * headers, then call execute, uploadStream or uploadFile, and afterwards read the status, message,
 * headers, length and body stream kept from the last response. All three sending methods build a
 * Request and funnel it through performRequest, which applies the stored headers, runs the call
 * through the Firebase Performance wrapper and records the response. pause cancels the running
 * call from another thread through a volatile flag, and close releases the body and forgets the
 * headers, so they must be set again for the next request.
 */
package app.net;

import android.content.Context;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.sapi.exceptions.HttpErrorException;
import com.gallavio.util.AppLogger;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import app.http.ClientSession;
import app.io.IoUtils;
import app.network.AuthorizedHttpClients;
import app.network.PlainHttpClients;
import app.transfer3.Transfer2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.jetbrains.annotations.NotNull;

/**
 * OkHttp3 implementation of Transfer2 interface
 */
public class OkHttpConnection implements Transfer2 {

    /**
     * Request headers set through setHeader; null until the first one is set and again after
     * close.
     */
    private Map<String, String> headers;
    private Call call;
    /**
     * Headers of the last response; nulled at the start of each request, so getHeader never
     * returns values left over from before a failure.
     */
    private Headers response;
    private String url;
    private String method = "GET";
    /**
     * Kept from the last response that had a body; -1 means no such response yet or a length the
     * server did not report.
     */
    private long contentLength = -1;

    private ResponseBody responseBody;
    private int responseCode;
    private String responseMessage;
    private InputStream inputStream;

    private final ClientSession httpClient;
    /**
     * Volatile so a pause from another thread is seen by the thread running performRequest.
     */
    private volatile boolean cancelled = false;

    private OkHttpConnection(ClientSession httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Wraps a caller's stream as a request body of the given media type, which OkHttp then copies
     * into the request when it writes the body.
     */
    private static RequestBody createStreamBody(
            MediaType mediaType,
            InputStream byteStream,
            long contentLength
    ) {
        return new RequestBody() {
            private int readCount = 0;

            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                // A non-negative caller size wins; otherwise available() is used, which is only
                // the count readable without blocking, and -1 on failure tells OkHttp the length
                // is unknown.
                if (contentLength >= 0) return contentLength;

                int streamSize;
                try {
                    streamSize = byteStream.available();
                } catch (IOException e) {
                    return -1;
                }

                return streamSize;
            }

            @Override
            public void writeTo(@NotNull BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    // OkHttp can write a body more than once, for example on a retry; from the
                    // second write on, a log entry is made and a stream supporting mark is rewound
                    // to its mark before copying again.
                    if (++readCount > 1) {
                        AppLogger.infoWith("OkHttp3ConnectionAdapter", () -> readMessage());
                    }
                    if (readCount > 1 && byteStream.markSupported()) {
                        byteStream.reset();
                    }
                    source = Okio
                            .source(byteStream);
                    sink.writeAll(source);
                } finally {
                    // Closing the Okio source also closes the wrapped input stream.
                    IoUtils.closeQuietly(source);
                }
            }

            private String readMessage() {
                return "SAPI STREAM IS GOING TO BE READ MORE TIMES: " + readCount;
            }
        };
    }

    /**
     * Builds a connection on the plain client for the configuration.
     */
    public static Transfer2 fromConfiguration(Configuration configuration) {
        ClientSession httpClient = PlainHttpClients.getClient(configuration);
        return new OkHttpConnection(httpClient);
    }

    /**
     * Uses the authorized client built from the configuration's sync settings and the context.
     */
    public static Transfer2 fromContextAndConfiguration(
            Context context,
            Configuration configuration
    ) {
        ClientSession httpClient = AuthorizedHttpClients.getClient(
                configuration.buildSyncConfig(),
                configuration,
                context
        );
        return new OkHttpConnection(httpClient);
    }

    /**
     * Same plain client lookup as fromConfiguration.
     */
    public static Transfer2 fromConfigurationOnly(Configuration configuration) {
        ClientSession httpClient = PlainHttpClients.getClient(configuration);
        return new OkHttpConnection(httpClient);
    }

    private static String interruptedMessage(InterruptedIOException e) {
        return "Request interrupted due to InterruptedIOException: " + e.getMessage();
    }

    private static String ioExceptionMessage() {
        return "IO Exception while executing request, propagating it";
    }

    private static String wrapExceptionMessage() {
        return "Exception while executing request, wrapping it into IO exception";
    }

    private void performRequest(Request.Builder requestBuilder) throws IOException {
        // A pause before the request starts fails it here, before the try, so the flag is not
        // reset and later requests fail the same way until close() clears it.
        if (cancelled) {
            throw new SocketException("Download cancelled by outside");
        }
        response = null;
        // Add headers to request
        if (headers != null) {
            // Each stored header is added once, since the map keeps one value per name; OkHttp
            // sets Content-Length itself from the request body, and the skip check is
            // case-sensitive, so a key spelled in other letter case is still copied.
            for (String headerKey : headers.keySet()) {
                String value = headers.get(headerKey);
                // Content-Length is not copied
                if (!"Content-Length".equals(headerKey)) {
                    requestBuilder.addHeader(headerKey, value);
                }
            }
        }

        try {
            // The call is stored before executing so that pause can cancel it while execute
            // blocks.
            call = httpClient.getClient().newCall(requestBuilder.build());
            Response response = FirebasePerfOkHttpClient.execute(call);

            if (response != null) {
                this.response = response.headers();
                this.responseCode = response.code();
                this.responseMessage = response.message();
                responseBody = response.body();
                // The body stream stays open for the caller through getInputStream until close().
                if (responseBody != null) {
                    this.inputStream = responseBody.byteStream();
                    this.contentLength = responseBody.contentLength();
                }
            }
        } catch (InterruptedIOException e) {
            AppLogger
                    .debugWith("OkHttp3ConnectionAdapter", () -> interruptedMessage(e));
            throw e;
        } catch (IOException e) {
            // Every other I/O failure is logged at info level with its cause, except an
            // HttpErrorException carrying code 308, which is rethrown without logging.
            if (!(e instanceof HttpErrorException)
                    || ((HttpErrorException) e).getCode() != 308) {
                AppLogger
                        .infoWithCause(
                                "OkHttp3ConnectionAdapter",
                                OkHttpConnection::ioExceptionMessage,
                                e
                        );
            }
            throw e;
        } catch (Exception e) {
            AppLogger
                    .errorWithCause(
                            "OkHttp3ConnectionAdapter",
                            OkHttpConnection::wrapExceptionMessage,
                            e
                    );

            // Any other exception becomes an IOException that carries only the original's toString
            // text.
            throw new IOException(e.toString());
        } finally {
            // Resets the flag after each attempt, so a pause affects only the request in progress.
            cancelled = false;
        }
    }

    @Override
    public long getLength() {
        return this.contentLength;
    }

    @Override
    public String getHeader(String name) {
        // Null before any response, during a request and after a failed one.
        return response != null ? response.get(name) : null;
    }

    @Override
    public void setDestination(String url) {
        this.url = url;
    }

    @Override
    public void close() throws IOException {
        if (headers != null) {
            headers.clear();
            headers = null;
        }
        cancelled = false;
        call = null;
        // The stream is closed before its body, and both are nulled so a second close does
        // nothing.
        if (this.inputStream != null) {
            this.inputStream.close();
            this.inputStream = null;
        }
        if (this.responseBody != null) {
            this.responseBody.close();
            this.responseBody = null;
        }
    }

    @Override
    public void uploadFile(File file, long size, String fileKey, String mimeType) throws IOException {
        // A null file sends nothing and leaves the previous response in place.
        if (file != null) {
            // With fileKey "photo" and a file named a.jpg this yields: form-data; name="photo";
            // filename="a.jpg".
            Headers multipartFileHeader = Headers
                    .of(
                            "Content-Disposition",
                            "form-data; name=\"" + fileKey + "\"; filename=\"" + file.getName() + "\""
                    );
            RequestBody multipartBody = RequestBody.create(file, MediaType.parse(mimeType));
            MultipartBody multipartRequest = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addPart(multipartFileHeader, multipartBody)
                    .build();

            // Always sends POST regardless of setMethod; the part's media type comes from
            // mimeType.
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .post(multipartRequest);

            performRequest(requestBuilder);
        }
    }

    @Override
    public void setHeader(String name, String value) {
        if (headers == null) {
            this.headers = new HashMap<>();
        }
        // A later value for the same name replaces the earlier one.
        this.headers.put(name, value);
    }

    @Override
    public void execute() throws IOException {
        // Sends without a body. GET and HEAD get none; any other method gets an empty body.
        uploadStream(null, 0);
    }

    @Override
    public void uploadStream(InputStream stream, long size) throws IOException {
        // The Content-Type header is used only for the body of a stream sent with a method other
        // than GET or HEAD, and falls back to binary/octet-stream.
        String contentType = headers != null ? headers.get("Content-Type") : null;
        if (contentType == null) {
            contentType = "binary/octet-stream";
        }
        Request.Builder requestBuilder;
        // The method is sent as set; GET and HEAD carry no body.
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            if (stream != null) {
                // A negative size makes the body fall back to the stream's available() count.
                RequestBody streamBody = createStreamBody(MediaType.parse(contentType), stream, size);
                requestBuilder = new Request.Builder()
                        .url(url)
                        .method(method, streamBody);
            } else {
                // OkHttp rejects a POST or PUT without a body, so an empty one is sent instead.
                RequestBody streamBody = RequestBody.create(new byte[0], null);
                requestBuilder = new Request.Builder()
                        .url(url)
                        .method(method, streamBody);
            }
        } else {
            requestBuilder = new Request.Builder()
                    .url(url)
                    .method(method, null);
        }
        performRequest(requestBuilder);
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public InputStream getInputStream() {
        return this.inputStream;
    }

    @Override
    public void pause() {
        // Repeated calls do nothing while a cancel is pending.
        if (cancelled) {
            return;
        }

        cancelled = true;
        // Reads the field once, so a concurrent close() nulling it between the check and cancel()
        // cannot cause a NullPointerException.
        Call tmpCall = call;
        if (tmpCall != null) {
            tmpCall.cancel();
        }
    }

    @Override
    public void clear() {
        this.httpClient.getResponseCache().clear();
    }

    /**
     * Obtain the status code for a request response.
     *
     * @return code the status code
     */
    @Override
    public int getStatusCode() {
        // 0 until a response has been received.
        return responseCode;
    }

    /**
     * Obtain the response message to a request.
     *
     * @return message the response message
     */
    @Override
    public String getResponse() {
        return responseMessage;
    }

    /**
     * Both retry methods delegate to the session's enabled flag.
     */
    public boolean canRetry() {
        return this.httpClient.isEnabled();
    }

    public boolean setRetryOnFailure(boolean enabled) {
        return this.httpClient.setEnabled(enabled);
    }
}
