/*
 * Calls the folder API through Retrofit, over an OkHttp client that carries
 * OAuth2AuthenticatorInterceptor, against the local ProductServer. One test logs in with basic
 * credentials, stores the returned validation key as the token, creates a folder under root and
 * expects it listed with the same id. The other starts with an unknown key. It expects the call to
 * fail with NotAuthorizedCallException as cause and exactly one InvalidCredentials logout to be
 * reported.
 */
package com.gallavio.sapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import auth.AuthManager;
import auth.Credentials;
import auth.Token;

import com.gallavio.folder.model.CreateFolderRequest;
import com.gallavio.folder.model.Folder;
import com.gallavio.folder.sapi.FolderSapi;
import com.gallavio.sapi.exceptions.NotAuthorizedCallException;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces.LogoutHandler;
import com.gallavio.sapi.network.interceptor.OAuth2AuthenticatorInterceptor;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import server.DataEndpoints;
import server.ProductServer;

import org.junit.Test;

/** The folder SAPI through the app's authenticating interceptor, against the server stand-in. */
public class SapiFolderTest {

    /**
     * Collects each logout cause passed to the handler, in order, for the second test to compare.
     */
    private final List<LogoutHandler.Cause> logouts = new ArrayList<>();
    /**
     * Read and replaced through the TokenStore given to the interceptor; each test sets it before
     * its first call.
     */
    private String token;

    private FolderSapi folderSapi(String url) {
        // The URL supplier, logout collector and token store tie the interceptor to this test's
        // fields; the logger and the error callback do nothing.
        AuthenticatorInterceptorInterfaces config = new AuthenticatorInterceptorInterfaces(() -> url,
                logouts::add,
                new AuthenticatorInterceptorInterfaces.TokenStore() {
                    public String getToken() { return token; }
                    public void setToken(String value) { token = value; }
                },
                new AuthenticatorInterceptorInterfaces.Logger() {
                    public void info(String tag, String msg) { }
                    public void error(String tag, String msg, Throwable t) { }
                    public void warn(String tag, String msg) { }
                    public void debug(String tag, String msg) { }
                }, error -> { });
        // Added with addInterceptor, so it runs as an application interceptor around each call
        // Retrofit makes.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new OAuth2AuthenticatorInterceptor(new BasicAuth(), config)).build();
        return new Retrofit.Builder().baseUrl(url).client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build().create(FolderSapi.class);
    }

    private static String login(String url, String user, String password) throws Exception {
        // Login posts an empty body to the login action with basic credentials; the response's
        // data.validationkey becomes the token.
        Request request = new Request.Builder().url(url + "/sapi/login?action=login")
                .header("Authorization", okhttp3.Credentials.basic(user, password))
                .post(RequestBody.create(null, new byte[0])).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject()
                    .getAsJsonObject("data").get("validationkey").getAsString();
        }
    }

    private static String serverUrl() throws Exception {
        ProductServer.start();
        // The port comes from a system property when set, else from ProductServer.DEFAULT_PORT.
        return "http://localhost:" + Integer.getInteger("androidsync.server.port", ProductServer.DEFAULT_PORT);
    }

    @Test
    public void createdFolderIsListedUnderRoot() throws Exception {
        String url = serverUrl();
        ProductServer.start().addAccount("folders-user", "secret");
        token = login(url, "folders-user", "secret");
        FolderSapi sapi = folderSapi(url);

        // The created folder's id is kept so the listing can be matched by id as well as by name.
        long id = sapi.createFolder(new BaseApiWrapper<>(new CreateFolderRequest("Trips", DataEndpoints.ROOT_ID), null))
                .blockingGet().getId();
        List<Folder> folders = sapi.listFolder(DataEndpoints.ROOT_ID).blockingGet().getData().getFolders();

        assertEquals(1, folders.size());
        assertEquals("Trips", folders.get(0).getName());
        assertEquals(id, folders.get(0).getId());
    }

    @Test
    public void rejectedReloginLogsOutAndFailsTheCall() throws Exception {
        token = "stale-key";
        try {
            folderSapi(serverUrl()).listFolder(DataEndpoints.ROOT_ID).blockingGet();
            fail("a stale key must not list folders");
        } catch (RuntimeException e) {
            // The failure arrives wrapped, with NotAuthorizedCallException as its cause.
            assertTrue(e.getCause() instanceof NotAuthorizedCallException);
        }
        assertEquals(List.of(LogoutHandler.Cause.InvalidCredentials), logouts);
    }

    /** A basic-auth session: no OAuth2 token to send, the validation key does the work. */
    private static class BasicAuth extends AuthManager {
        public Token getToken() { return null; }
        public void setToken(Token token) { }
        public void updateToken(Token token, Boolean clear, String json) { }
        public Credentials getCredentials() { return null; }
        public void setCredentials(Credentials credentials) { }
        public void logout() { }
        /**
         * Only the auth type carries information; the token and credential members return null or
         * do nothing.
         */
        public int getAuthType() { return BASIC_AUTH_TYPE; }
    }
}
