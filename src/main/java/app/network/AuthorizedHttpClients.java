/*
 * Builds and caches one process-wide authenticated HTTP session. The client combines an auth
 * interceptor chosen by credential kind, a persisted encrypted cookie store, and the device policy
 * and disk cache from HttpClientSupport, plus roaming and logging interceptors. The auth
 * interceptor receives callbacks into this class: token reads and writes go to SapiKeyStore,
 * logouts post a LogoutTrigger on the bus, and HTTP errors go to the default HttpErrorNotifier.
 */
package app.network;

import android.content.Context;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.HttpErrorNotifier;
import com.gallavio.sapi.exceptions.HttpErrorException;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.gallavio.sync.LogoutTrigger;
import com.gallavio.util.Logger;

import auth.AuthManager;

import app.bus.Bus;
import app.http.AuthorizedClient;
import app.http.ClientSession;
import app.http.ResponseCache;

import interceptors.AuthInterceptors;

import okhttp3.CookieJar;
import okhttp3.Interceptor;

public class AuthorizedHttpClients extends HttpClientSupport {

    /**
     * Volatile so that the unsynchronized first check in getClient sees a fully built client
     * published by another thread.
     */
    private static volatile ClientSession cachedClient = null;

    private static ClientSession createClient(
            AuthManager credentialsProvider,
            Configuration configuration,
            Context context) {
        Interceptor authInterceptor = createAuthInterceptor(credentialsProvider, configuration);
        ResponseCache cookieStore = createCookieStore(context);
        return new AuthorizedClient(
                authInterceptor,
                configuration.getDeviceDescription(),
                cookieStore,
                createHttpPolicy(configuration),
                createDiskCache(configuration),
                new RoamingInterceptor(configuration)
        ).setOverrideInterceptor(new LoggingInterceptor());
    }


    /**
     * Basic is checked before OAuth2, so a provider reporting both gets the basic interceptor. A
     * provider reporting neither makes client creation throw IllegalArgumentException, which
     * leaves the cache empty for the next call.
     */
    private static Interceptor createAuthInterceptor(
            AuthManager credentialsProvider,
            Configuration configuration) {
        if (credentialsProvider.isBasic()) {
            return AuthInterceptors.basic(
                    credentialsProvider,
                    createAuthInterceptorInterfaces(configuration)
            );
        } else if (credentialsProvider.isOAuth2()) {
            return AuthInterceptors.oauth(
                    credentialsProvider,
                    createAuthInterceptorInterfaces(configuration)
            );
        }
        throw new IllegalArgumentException("Invalid CredentialsProvider");
    }

    private static AuthenticatorInterceptorInterfaces createAuthInterceptorInterfaces(
            Configuration configuration
    ) {
        // The sync URL is passed as a method reference, so the configuration is read on each call
        // rather than captured now.
        return new AuthenticatorInterceptorInterfaces(
                configuration::getEncodedSyncUrl,
                AuthorizedHttpClients::logout,
                new AuthenticatorInterceptorInterfaces.TokenStore() {
                    // Reads and writes go through the SapiKeyStore singleton on every call, so the
                    // stored key is shared with anything else using that store.
                    @Override
                    public String getToken() {
                        return SapiKeyStore.getInstance().getValidationKey();
                    }

                    @Override
                    public void setToken(String token) {
                        SapiKeyStore.getInstance().setValidationKey(token);
                    }
                },
                new AuthenticatorInterceptorInterfaces.Logger() {
                    // Levels are mapped onto the app logger: info and debug go to debug level,
                    // warn goes to info, and error keeps its throwable.
                    @Override
                    public void info(String tag, String messageText) {
                        Logger.debugWith(tag, () -> infoMessage(messageText));
                    }

                    private static String infoMessage(String m) {
                        return m;
                    }

                    @Override
                    public void error(String tag, String messageText, Throwable throwable) {
                        Logger.errorWithCause(tag, () -> errorMessage(messageText), throwable);
                    }

                    private static String errorMessage(String m) {
                        return m;
                    }

                    @Override
                    public void warn(String tag, String messageText) {
                        Logger.info(tag, () -> warnMessage(messageText));
                    }

                    private static String warnMessage(String m) {
                        return m;
                    }

                    @Override
                    public void debug(String tag, String messageText) {
                        Logger.debugWith(tag, () -> debugMessage(messageText));
                    }

                    private static String debugMessage(String m) {
                        return m;
                    }
                },
                AuthorizedHttpClients::reportHttpError
        );
    }

    private static ResponseCache createCookieStore(Context context) {
        CookieJar cookieJar = createCookieJar(context);
        return CookieJars.wrap(cookieJar);
    }

    /**
     * SetCookieCache holds cookies in memory, while EncryptedCookiePersistor stores them for the
     * given context.
     */
    private static CookieJar createCookieJar(Context context) {
        return new PersistentCookieJar(
                new SetCookieCache(),
                new EncryptedCookiePersistor(context)
        );
    }

    /**
     * Uses double-checked locking on AuthorizedClient.class, the same monitor PlainHttpClients
     * uses. Only the first successful call's arguments matter; later calls get the cached session
     * whatever credentials, configuration or context they pass.
     */
    public static ClientSession getClient(
            AuthManager credentialsProvider,
            Configuration configuration,
            Context context) {
        if (cachedClient == null) {
            synchronized (AuthorizedClient.class) {
                if (cachedClient == null) {
                    cachedClient = createClient(credentialsProvider, configuration, context);
                }
            }
        }
        return cachedClient;
    }

    /**
     * Only posts a LogoutTrigger carrying the cause; the logout itself is left to bus subscribers.
     */
    private static void logout(AuthenticatorInterceptorInterfaces.LogoutHandler.Cause cause) {
        Bus.post(new LogoutTrigger(cause));
    }

    private static void reportHttpError(HttpErrorException exception) {
        HttpErrorNotifier.Companion.getDefault().emitError(exception);
    }
}
