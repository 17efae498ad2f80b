package com.gallavio.sapi.network.interceptor;

import com.gallavio.sapi.exceptions.HttpErrorException;

/**
 * This class is meant to deal with some of the extrinsic variabilities of the AuthenticatorInterceptor.
 * There are a few callbacks which all need a concrete implementation, for that reason we define a
 * mechanism to supply those implementations.
 */
public class AuthenticatorInterceptorInterfaces {

    private final UrlProvider urlProvider;
    private final LogoutHandler logoutHandler;
    private final TokenStore tokenStore;
    private final AuthenticatorInterceptorInterfaces.Logger logger;
    private final HttpErrorListener errorListener;

    /**
     * No argument is checked for null. The interceptor dereferences each one when its event
     * happens; for example, the error listener on every generic HTTP error.
     */
    public AuthenticatorInterceptorInterfaces(UrlProvider urlProvider, LogoutHandler logoutHandler, TokenStore tokenStore, AuthenticatorInterceptorInterfaces.Logger logger, HttpErrorListener errorListener) {
        this.urlProvider = urlProvider;
        this.logoutHandler = logoutHandler;
        this.tokenStore = tokenStore;
        this.logger = logger;
        this.errorListener = errorListener;
    }

    /**
     * The getters are package-private, so only classes in this package can read the callbacks.
     */
    HttpErrorListener getErrorListener() {
        return this.errorListener;
    }

    Logger getLogger() {
        return this.logger;
    }

    LogoutHandler getLogoutHandler() {
        return this.logoutHandler;
    }

    UrlProvider getUrlProvider() {
        return this.urlProvider;
    }

    TokenStore getTokenStore() {
        return this.tokenStore;
    }

    public interface UrlProvider {
        String getUrl();
    }

    public interface LogoutHandler {
        void onLogout(Cause cause);

        /**
         * InvalidCredentials follows a 401 on the login call and UserDisabled a 403 on the login
         * call. UserDeleted follows a successful reply that carries the deleted-user error pair.
         */
        enum Cause {
            InvalidCredentials,
            UserDisabled,
            UserDeleted
        }
    }

    public interface Logger {
        void info(String tag, String msg);
        void error(String tag, String msg, Throwable t);
        void warn(String tag, String msg);
        void debug(String tag, String msg);
    }

    public interface HttpErrorListener {
        void onHttpError(HttpErrorException httpError);
    }

    /**
     * The storing of the token is left to the application; the interceptors
     * read and write the token through this interface.
     */
    public interface TokenStore {
        /**
         * A null or blank token means no validation key is added. setToken receives the server
         * value as is, even when it is empty.
         */
        String getToken();
        void setToken(String token);
    }
}
