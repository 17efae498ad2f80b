/*
 * Adds OAuth2 to the base interceptor: each outgoing request gets an "Authorization: oauth <base64
 * of the token JSON>" header. After each response the base body handling runs first, and then any
 * replacement tokens in the response's Authorization header are decoded and handed back to the
 * AuthManager. Both steps do nothing unless the manager is present and in OAuth2 mode.
 */
package com.gallavio.sapi.network.interceptor;

import app.codec.Base642;

import auth.AuthManager;
import auth.Token;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;

public class OAuth2AuthenticatorInterceptor extends AbstractAuthenticatorInterceptor {

    public OAuth2AuthenticatorInterceptor(AuthManager oauthManager, AuthenticatorInterceptorInterfaces config) {
        super(oauthManager, config);
    }

    /**
     * Saves the new set of "access/refresh" tokens that the server sends,
     * base64-encoded, in the "Authorization" header.
     */
    private void refreshOAuthTokens(Response response) {
        if (oauthManager == null || !oauthManager.isOAuth2()) {
            return;
        }

        String authHeader = response.header("Authorization");
        if (authHeader == null) {
            return;
        }

        int idx = authHeader.indexOf("oauth ");
        if (idx < 0) {
            return;
        }

        // Moves past the marker: with "oauth abcd" at index 0, idx becomes 5 and substring(6)
        // yields "abcd"; any text before the marker is dropped.
        idx += 5;

        String serializedToken = authHeader.substring(idx + 1);
        try {
            String decodedToken = new String(Base642.decodeString(serializedToken));

            // The manager's token is updated in place from the decoded JSON and then passed back
            // through updateToken.
            Token token = oauthManager.getToken();
            token.updateFromJson(decodedToken);

            // Null or empty tokens are only logged; the update below still goes ahead.
            if (token.getAccessToken() == null) {
                logger.warn("OAuth2AuthenticatorInterceptor", "null access token");
            } else if (token.getAccessToken().isEmpty()) {
                logger.warn("OAuth2AuthenticatorInterceptor", "AccessToken was replaced by an empty string. This must be a mistake");
            }

            if (token.getRefreshToken() == null) {
                logger.warn("OAuth2AuthenticatorInterceptor", "null refresh token");
            } else if (token.getRefreshToken().isEmpty()) {
                logger.warn("OAuth2AuthenticatorInterceptor", "RefreshToken was replaced by an empty string. This must be a mistake");
            }

            oauthManager.updateToken(token, Boolean.TRUE, "OAuth2AuthenticatorInterceptor");
        } catch (Exception ex) {
            logger.error("OAuth2AuthenticatorInterceptor", "Failed to refresh oauth2 tokens", ex);
        }
    }

    @Override
    public Request buildAuthorizedRequest(Request requestSnapshot) {
        // An Authorization header already on the request is kept as is, which is why the retry
        // path removes it first.
        final boolean hasAuthHeader = hasHeader(requestSnapshot, "Authorization");
        Request ret;

        if (oauthManager != null &&
                oauthManager.isOAuth2() &&
                !hasAuthHeader) {
            try {
                String serializedToken = oauthManager.getToken().toJson();
                String authHdr = new String(Base642.encode(serializedToken.getBytes()));
                ret = requestSnapshot.newBuilder()
                        .header("Authorization", "oauth " + authHdr)
                        .build();
            } catch (JSONException ex) {
                // If the token cannot be serialized, the request proceeds without the header.
                logger.error("OAuth2AuthenticatorInterceptor", "Error reading the oAuth token from local storage", ex);
                ret = requestSnapshot;
            }
        } else {
            ret = requestSnapshot;
        }
        return ret;
    }

    @Override
    protected void handleResponseBody(byte[] body, Response response) {
        super.handleResponseBody(body, response);
        refreshOAuthTokens(response);
    }

    /**
     * Used by the base class before a retry after re-login, so that buildAuthorizedRequest adds a
     * header built from the current token.
     */
    @Override
    protected Request removeAuthorizationHeader(Request requestSnapshot) {
        return requestSnapshot.newBuilder()
                .removeHeader("Authorization")
                .build();
    }
}
