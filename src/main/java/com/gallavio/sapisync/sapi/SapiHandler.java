/*
 * Builds each SAPI request from the configured sync URL, the resource, the action and the encoded
 * parameters, sends it through the authorized OkHttp client and reads the reply. query and
 * uploadFile prepare a JSON or multipart body and share execute, which adds headers, reports
 * progress and parses the reply text as JSON. requestBytes skips headers and progress and returns
 * the raw body instead. The progress listener is shared state: once set, it is told about every
 * later execute call.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.configuration.Configuration;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.network.AuthorizedHttpClients;
import auth.AuthManager;
import json.JsonObject;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Makes one SAPI call: {@code <server>/sapi/<resource>?action=<action>&<params>} with an optional
 * JSON body, through the account's authorized HTTP client (which signs the call in and turns the
 * server's 402/404/501/503 answers into their exceptions). The answer is the reply's JSON.
 */
public class SapiHandler {

    /** Told about the request body as it is sent. */
    public interface ProgressListener {
        void onStart();

        /**
         * Gets the body's content length, which is 0 when there is no body.
         */
        void onTotalSize(long size);

        /**
         * Called once, after the reply arrives, with the full size rather than during the upload.
         */
        void onProgress(long sent);
    }

    /**
     * Content type of every JSON body and empty body sent here.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final Configuration configuration;
    private final AuthManager authManager;
    private ProgressListener progressListener;

    public SapiHandler(Configuration configuration, AuthManager authManager) {
        this.configuration = configuration;
        this.authManager = authManager;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * params: "name=value" pairs added to the query (the value is encoded here); headers: extra request headers; data: the
     * JSON body, or null for none.
     */
    public JsonObject query(String resource, String action, Vector<String> params, Hashtable headers,
                            JsonObject data, String httpMethod) throws JSONException, IOException {
        // OkHttp needs a body for POST and similar methods but refuses one for GET, so a non-GET
        // call without data gets an empty JSON body and a GET gets none.
        RequestBody body = null;
        if (data != null) {
            byte[] bytes = data.toString().getBytes("UTF-8");
            body = RequestBody.create(bytes, JSON);
        } else if (!"GET".equals(httpMethod)) {
            body = RequestBody.create(new byte[0], JSON);
        }
        return execute(resource, action, params, headers, body, httpMethod);
    }

    /** Sends the file as the multipart field fieldName. */
    public JsonObject uploadFile(String resource, String action, File file, String fieldName,
                                 String mimeType, String httpMethod) throws JSONException, IOException {
        // The file goes as one form part named fieldName, with the file's own name as the file
        // name; no query parameters or headers are sent.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(fieldName, file.getName(), RequestBody.create(file, MediaType.parse(mimeType)))
                .build();
        return execute(resource, action, null, null, body, httpMethod);
    }

    /**
     * The reply's body as it came, for calls whose answer is checked as bytes (an error body or
     * nothing).
     */
    public byte[] requestBytes(String resource, String action, Vector<String> params,
                               String httpMethod) throws JSONException, IOException {
        // Same body rule as query, except that no data is ever sent.
        RequestBody body = "GET".equals(httpMethod) ? null : RequestBody.create(new byte[0], JSON);
        Request request = new Request.Builder()
                .url(buildUrl(resource, action, params))
                .method(httpMethod, body)
                .build();
        try (Response response = AuthorizedHttpClients
                .getClient(authManager, configuration, configuration.getContext())
                .getClient()
                .newCall(request)
                .execute()) {
            ResponseBody responseBody = response.body();
            // A reply without a body gives an empty array, not null; the status is not checked
            // here.
            return responseBody == null ? new byte[0] : responseBody.bytes();
        }
    }

    private JsonObject execute(String resource, String action, Vector<String> params, Hashtable headers,
                               RequestBody body, String httpMethod) throws JSONException, IOException {
        Request.Builder request = new Request.Builder()
                .url(buildUrl(resource, action, params))
                .method(httpMethod, body);
        if (headers != null) {
            // Keys and values of any type are sent as their string form.
            Enumeration keys = headers.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                request.header(key.toString(), String.valueOf(headers.get(key)));
            }
        }
        // Read once into a local so that a listener swapped during the call does not get only part
        // of the events.
        ProgressListener listener = progressListener;
        // contentLength can be -1 for a body whose size is not known ahead, and that value is
        // passed on as it is.
        long size = body == null ? 0 : body.contentLength();
        if (listener != null) {
            listener.onStart();
            listener.onTotalSize(size);
        }
        try (Response response = AuthorizedHttpClients
                .getClient(authManager, configuration, configuration.getContext())
                .getClient()
                .newCall(request.build())
                .execute()) {
            if (listener != null) {
                listener.onProgress(size);
            }
            ResponseBody responseBody = response.body();
            // The response is closed by try-with-resources after the body is read; an empty body
            // gives null rather than an empty object.
            String text = responseBody == null ? "" : responseBody.string();
            return text.isEmpty() ? null : new JsonObject(text);
        }
    }

    private String buildUrl(String resource, String action, Vector<String> params) throws IOException {
        // getEncodedSyncUrl is used as it is; only the action and the parameter values are encoded
        // here.
        StringBuilder url = new StringBuilder(configuration.getEncodedSyncUrl())
                .append("/sapi/").append(resource)
                .append("?action=").append(URLEncoder.encode(action, "UTF-8"));
        if (params != null) {
            for (String param : params) {
                // Splits at the first '=', so "name=a b" becomes "name=a+b" and "k=x=y" becomes
                // "k=x%3Dy"; a parameter with no '=' is appended unencoded.
                int eq = param.indexOf('=');
                url.append('&').append(eq < 0 ? param
                        : param.substring(0, eq + 1) + URLEncoder.encode(param.substring(eq + 1), "UTF-8"));
            }
        }
        return url.toString();
    }
}
