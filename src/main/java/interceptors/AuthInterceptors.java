package interceptors;

import auth.AuthManager;
import auth.Credentials;

import com.gallavio.sapi.network.interceptor.AbstractAuthenticatorInterceptor;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.gallavio.sapi.network.interceptor.OAuth2AuthenticatorInterceptor;

import okhttp3.Interceptor;
import okhttp3.Request;

/**
 * The authenticator interceptors of the two sign-in kinds: user name and password sent as Basic
 * authorization, or the OAuth2 tokens.
 */
public final class AuthInterceptors {

    private AuthInterceptors() {
    }

    public static Interceptor basic(AuthManager authManager, AuthenticatorInterceptorInterfaces config) {
        return new AbstractAuthenticatorInterceptor(authManager, config) {
            /**
             * An existing Authorization header is kept; the stored credentials hold the user name
             * as their token and the password as their user.
             */
            @Override
            protected Request buildAuthorizedRequest(Request requestSnapshot) {
                Credentials credentials = authManager.getCredentials();
                if (credentials == null || hasHeader(requestSnapshot, "Authorization")) {
                    return requestSnapshot;
                }
                return requestSnapshot.newBuilder()
                        .header("Authorization", okhttp3.Credentials.basic(credentials.getToken(), credentials.getUser()))
                        .build();
            }

            @Override
            protected Request removeAuthorizationHeader(Request requestSnapshot) {
                return requestSnapshot.newBuilder().removeHeader("Authorization").build();
            }
        };
    }

    public static Interceptor oauth(AuthManager authManager, AuthenticatorInterceptorInterfaces config) {
        return new OAuth2AuthenticatorInterceptor(authManager, config);
    }
}
