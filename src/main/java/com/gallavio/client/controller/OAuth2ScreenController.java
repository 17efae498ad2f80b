/*
 * Drives an OAuth2 authorization-code login in a web view, plus the matching logout.
 * startWebAuthentication opens a URL carrying a random state, and a nonce when enabled.
 * handleRedirectUrl and handleRedirectQuery check that state against the static value, then pass
 * an error to handleAuthError or a code to exchangeCodeInBackground. On its own thread,
 * fetchTokenResponse posts the code through writeTokenRequest, checkAuthError vets the JSON,
 * saveTokens stores the tokens, and the subclass-supplied authentication task starts login.
 * requestPending blocks further redirects meanwhile. Logout clears the stored token and restarts
 * web authentication.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import org.json.JSONException;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import app.codec.Base642;
import app.display.DialogScreen;
import app.display.ScreenNavigator;
import app.localization.MessageResolver;
import app.network.SapiKeyStore;
import app.dialog.PlatformLocator;
import app.transfer3.Transfer2;
import app.transfer3.TransferFactory;

import auth.Token;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import json.JsonObject;

import oauth.AuthorizationUrlProvider;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * Implements AuthorizationUrlProvider itself, so the URL opened by startWebAuthentication comes
 * from this instance's buildAuthorizationUrl. A successful exchange also needs createAuthTask to
 * be overridden.
 */
public class OAuth2ScreenController implements AuthorizationUrlProvider {

    private static final String TAG_LOG = "OAuth2ScreenController";

    /**
     * Static, so every instance shares the latest value. Each buildAuthorizationUrl call replaces
     * it, and handleRedirectQuery accepts only a redirect whose state equals the most recent one.
     */
    private static String state;
    protected TransferFactory connectionFactory;
    protected AuthenticationController authTask;
    private OAuth2LogoutTask logoutTask;
    /**
     * Set to true when a code exchange starts. It is reset by startWebAuthentication or by a
     * successful exchange, and while it is true handleRedirectQuery refuses every redirect, so a
     * repeated callback cannot start a second exchange.
     */
    private boolean requestPending = false;
    protected DialogScreen view;
    protected Controller controller;
    protected Configuration configuration;
    protected Customization customization;
    protected ScreenNavigator statusDisplay;
    protected MessageResolver strings;
    protected SkipWelcomeScreenCustomization skipWelcomeCustomization;
    private OAuth2NonceValidator nonceValidator;
    private AuthorizationUrlProvider authorizationUrlProvider;

    public OAuth2ScreenController(DialogScreen view, Controller controller) {
        this.view = view;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        this.statusDisplay = controller.getConnectionProvider();
        this.strings = controller.getStorage();
        this.skipWelcomeCustomization = controller.getSkipWelcomeScreenCustomization();

        this.nonceValidator = new OAuth2NonceValidator(customization);
        // Pointing at this instance means startWebAuthentication asks this class for the
        // authorization URL.
        this.authorizationUrlProvider = this;

        // Both are assigned through the public setters, which can also replace them after
        // construction.
        setConnectionFactory(TransferFactory.getInstance());
        setLogoutTask(new OAuth2LogoutTask(Controller.getInstance().getConfiguration()));
    }

    /**
     * Revoke access and refresh tokens from sapi.
     */
    private void revokeTokens() {
        Logger.debugWith(TAG_LOG, OAuth2ScreenController::revokingTokenMessage);
        String token = configuration.buildSyncConfig().getToken().getAccessToken();
        // The access token travels as a query parameter on the revoke URL, e.g. the configured
        // revoke endpoint followed by ?access_token=abc.
        String revokeUrl = customization.getOAuth2RevokeTokenUrl() + "?access_token=" + token;

        try {
            // The request body is that same URL string, sent as UTF-8 bytes, with its exact byte
            // length in Content-Length.
            byte[] data = revokeUrl.getBytes(StandardCharsets.UTF_8);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            Transfer2 transfer = connectionFactory.createUpload(revokeUrl);

            // This call always sends the client credentials in a Basic header, regardless of the
            // body-or-header choice made in writeTokenRequest.
            String authString = buildBasicAuthHeader();

            transfer.setMethod("POST");
            transfer.setHeader("Content-Length", String.valueOf(data.length));
            transfer.setHeader("Authorization", authString);

            transfer.uploadStream(inputStream, data.length);
            int responseCode = transfer.getStatusCode();

            Logger.debugWith(TAG_LOG, () -> revokeResponseCodeLog(responseCode));

            // Only 200 counts as revoked. 404 and 501 are logged as bad responses and any other
            // code as unknown, and none of these cases retries or tells the user.
            if (responseCode == 200) {
                Logger.traceWith(TAG_LOG, OAuth2ScreenController::tokensRevokedMessage);
            } else if (responseCode == 404
                    || responseCode == 501) {
                Logger.traceWith(TAG_LOG, OAuth2ScreenController::tokensNotRevokedBadResponseMessage);
            } else {
                Logger.traceWith(TAG_LOG, OAuth2ScreenController::tokensNotRevokedUnknownMessage);
            }
        } catch (IOException e) {
            // The revoke runs on its own thread started by handleLogoutUrl, so a network failure
            // here is only logged and does not change the logout flow.
            Logger.errorWithCause(TAG_LOG, OAuth2ScreenController::revokeFailedMessage, e);
        }
    }

    /**
     * Builds the HTTP Basic Authorization header from the client credentials.
     */
    private String buildBasicAuthHeader() {
        // The credentials are joined as id:secret and Base64-encoded. For example, id app and
        // secret s give Basic followed by the encoding of app:s.
        String clientCreds = customization.getOAuth2ClientId() + ":" + customization.getOAuth2ClientSecret();
        return "Basic " + new String(Base642.encode(clientCreds.getBytes()));
    }

    private static String loggedOutMessage() {
        return "Logged Out";
    }

    private static String stateEmptyMessage() {
        return "State param is empty and didn't match, exit from authentication";
    }

    private static String stateMismatchMessage() {
        return "State param didn't match, exit from authentication";
    }

    private static String stateMatchMessage() {
        return "State param match, go on with authentication";
    }

    private static String stateInvalidMessage() {
        return "State param is not valid, exit from authentication";
    }

    private static String errorCallbackMessage(String err) {
        return "error onOAuthCallback: " + err;
    }

    private static String authCallbackMessage() {
        return "auth onOAuthCallback";
    }

    private static String emptyStringMessage() {
        return "Empty string";
    }

    private static String requestAccessTokenMessage() {
        return "requestAccessToken";
    }

    private static String responseCodeLog(int code) {
        return "Response code is: " + code;
    }

    private static String contentLengthMismatchMessage() {
        return "Content length mismatch";
    }

    private static String unknownLengthMessage() {
        return "response length is unknown (probably chunked encoding)";
    }

    private static String streamEndErrorMessage() {
        return "The end of the stream was reached with an exception ";
    }

    private static String utf8ErrorMessage() {
        return "Cannot convert SAPI response into UTF-8 encoding";
    }

    private static String tokenReadErrorMessage() {
        return "Cannot read access token from response";
    }

    private static String tokenRequestFailedMessage() {
        return "Failed to request access token";
    }

    private static String invalidNonceMessage() {
        return "OAuth2 token request failed due to invalid nonce";
    }

    private static String invalidSignatureMessage() {
        return "OAuth2 token request failed due to invalid signature";
    }

    private static String errorMessage(String error) {
        return "Error is: " + error;
    }

    private static String revokingTokenMessage() {
        return "Revoking access token";
    }

    private static String revokeResponseCodeLog(int code) {
        return "Response code is: " + code;
    }

    private static String tokensRevokedMessage() {
        return "Tokens revoked successfully.";
    }

    private static String tokensNotRevokedBadResponseMessage() {
        return "Tokens not revoked because HTTP bad response.";
    }

    private static String tokensNotRevokedUnknownMessage() {
        return "Tokens not revoked unknown error.";
    }

    private static String revokeFailedMessage() {
        return "Failed to revoke tokens";
    }

    private static String userAuthenticatedMessage() {
        return "userAuthenticated";
    }

    private static String termsDeclinedMessage() {
        return "User deny the terms and conditions agreement";
    }

    private static String userRefusedMessage() {
        return "userRefused";
    }

    /**
     * Validates a token response and optionally checks the nonce (OIDC).
     * @param tokenResponse The JSON response from SAPI
     * @return true if the response has an error or fails validation
     */
    protected boolean checkAuthError(JsonObject tokenResponse) {
        String error = tokenResponse.optString("error");

        // A blank error value means the server reported no error, so the response goes on to the
        // optional nonce check.
        if (StringUtil.isBlank(error)) {
            // Nonce validation runs only when a validator exists and the customization enables it.
            // Either exception from validate makes the response count as failed.
            if (nonceValidator != null && customization.isOAuth2NonceValidationEnabled()) {
                String idToken = tokenResponse.optString("id_token");
                try {
                    nonceValidator.validate(idToken);
                    return false; // Nonce validated successfully
                } catch (OAuth2NonceValidator.InvalidNonceException e) {
                    Logger.errorWithCause(TAG_LOG, OAuth2ScreenController::invalidNonceMessage, e);
                    return true;
                } catch (OAuth2NonceValidator.InvalidSignatureException e) {
                    Logger.errorWithCause(TAG_LOG, OAuth2ScreenController::invalidSignatureMessage, e);
                    return true;
                }
            }
            return false; // No error, nonce check skipped or disabled
        } else {
            Logger.traceWith(TAG_LOG, () -> errorMessage(error));
            return true;
        }
    }

    /**
     * Exchange the received code for access and refresh tokens.
     * Stores the tokens and starts authentication if no error.
     * @param code the authorization code received from the server
     */
    protected void exchangeCodeForTokens(String code) {
        // This runs on the thread started by exchangeCodeInBackground, so the blocking network
        // call never holds up the caller of that method.
        JsonObject tokenData = fetchTokenResponse(code);

        // A null result from a network or read failure and a response flagged by checkAuthError
        // take the same path. Both show the network error and restart web authentication, which
        // also clears requestPending.
        if (tokenData == null) {
            statusDisplay.showError(view, strings.getString("status_network_error"));
            startWebAuthentication();
        } else if (checkAuthError(tokenData)) {
            statusDisplay.showError(view, strings.getString("status_network_error"));
            startWebAuthentication();
        } else {
            // The tokens are saved before the authentication task is created, so they are already
            // in the configuration when startLogin runs. requestPending is cleared only after
            // startLogin returns.
            configuration.setServerNotified(false);
            saveTokens(tokenData);
            authTask = createAuthTask();
            authTask.startLogin();
            requestPending = false;
        }
    }

    /**
     * Parses tokens from a JSON response and stores them in configuration.
     */
    public void saveTokens(JsonObject tokenResponse) {
        String accessToken = tokenResponse.optString("access_token");
        String refreshToken = tokenResponse.optString("refresh_token");
        // The expiry is kept as the string from the response. The two numeric Token fields are
        // zero, as they also are in clearTokens.
        String expiresIn = tokenResponse.optString("expires_in");

        Token updatedToken = new Token(
                accessToken,
                refreshToken,
                configuration.getStore().getPlatform(),
                0L,
                expiresIn,
                0L
        );

        configuration.buildSyncConfig().updateToken(updatedToken, Boolean.TRUE, TAG_LOG);
    }

    /**
     * Factory method to create an authentication task.
     * Must be overridden by child classes; the base class throws.
     * @return AuthenticationController instance
     */
    protected AuthenticationController createAuthTask() {
        throw new NullPointerException();
    }

    public void setConnectionFactory(TransferFactory factory) {
        connectionFactory = factory;
    }

    public void onScreenShown() {
        // Each screen lifecycle hook hands the controller and view to AutologoutWarningDisplayer,
        // which picks the warning or dialog for that stage.
        AutologoutWarningDisplayer.showInvalidCredentialsWarning(controller, view);
        controller.getConnectionProvider().cancelAllNotifications();
    }

    public void setLogoutTask(OAuth2LogoutTask task) {
        logoutTask = task;
    }

    /**
     * Handles the logout URL. Revokes the tokens on the server if a revoke URL is
     * configured and returns to the onboarding screen.
     * @param url The URL to handle.
     */
    public void handleLogoutUrl(String url) {
        // Only an exact match with the configured logged-out URL does anything; every other URL is
        // ignored.
        if (url.equals(customization.getOAuth2LoggedOutUrl())) {
            Logger.traceWith(TAG_LOG, OAuth2ScreenController::loggedOutMessage);

            // The revoke runs only when a revoke URL is configured. It starts on a new thread and
            // is not awaited, so returnToOnboarding runs straight away.
            if (StringUtil.isNotBlank(customization.getOAuth2RevokeTokenUrl())) {
                new Thread() {
                    @Override
                    public void run() {
                        revokeTokens();
                    }
                }.start();
            }

            returnToOnboarding();
        }
    }

    /**
     * Starts web authentication by opening the console authorization URL in the WebView.
     * If no authorization URL is built, returns the user to the Onboarding screen.
     */
    public void startWebAuthentication() {
        // Clearing requestPending here lets the next redirect be processed after a failed exchange
        // or a logout.
        requestPending = false;
        configuration.setAuthenticated(false);

        String authUrl = authorizationUrlProvider.buildAuthorizationUrl();

        // A blank URL sends the user back to onboarding instead of opening the web view.
        if (StringUtil.isNotBlank(authUrl)) {
            view.startOAuth2WebView(authUrl);
        } else {
            returnToOnboarding();
        }
    }

    public void onScreenPaused() {
        AutologoutWarningDisplayer.showUserDeletedDialog(controller, view);
    }

    public void exchangeCodeInBackground(String code) {
        // Set before the thread starts, so any redirect arriving while the exchange runs is
        // already rejected by handleRedirectQuery.
        requestPending = true;
        Logger.traceWith(TAG_LOG, OAuth2ScreenController::userAuthenticatedMessage);

        new Thread() {
            @Override
            public void run() {
                exchangeCodeForTokens(code);
            }
        }.start();
    }

    public void onScreenStopped() {
        AutologoutWarningDisplayer.showUserDisabledDialog(controller, view);
    }

    public boolean isTermsUrl(String url) {
        // String.matches needs the whole URL to match, so the URL must end exactly with
        // oauth2/OAuth/TermsAndConditions; a trailing query string makes the result false.
        return url.matches(".*?oauth2/OAuth/TermsAndConditions");
    }

    public void handleAuthError(String error) {
        Logger.traceWith(TAG_LOG, OAuth2ScreenController::userRefusedMessage);

        // The ts_cs_disagreed error means the terms were declined and goes straight to onboarding.
        // Any other error offers a retry dialog.
        if (error.equals("ts_cs_disagreed")) {
            Logger.debugWith(TAG_LOG, OAuth2ScreenController::termsDeclinedMessage);
            returnToOnboarding();
        } else {
            view.tryAgainDialog(error);
        }
    }

    /**
     * Builds the POST body for an authorization token request.
     * Optionally includes client_id and client_secret if required by the provider.
     * @param authCode       The authorization code (from web view redirect).
     * @param includeClientSecret Whether to include client_id & client_secret in body.
     * @return The formatted body string.
     */
    protected String buildTokenRequestBody(String authCode, boolean includeClientSecret) {
        StringBuilder b = new StringBuilder();
        b.append("grant_type=authorization_code");
        b.append("&code=");
        // The code passes through extractCode but is not URL-encoded, while the redirect URI and,
        // when included, the credentials are.
        b.append(extractCode(authCode));
        b.append("&redirect_uri=");
        b.append(StringUtil.urlEncode(customization.getOAuth2RedirectUri()));

        // With includeClientSecret true the body reads
        // grant_type=authorization_code&code=xyz&redirect_uri=...&client_id=...&client_secret=...;
        // with it false the last two pairs are left out.
        if (includeClientSecret) {
            b.append("&client_id=");
            b.append(StringUtil.urlEncode(customization.getOAuth2ClientId()));
            b.append("&client_secret=");
            b.append(StringUtil.urlEncode(customization.getOAuth2ClientSecret()));
        }

        return b.toString();
    }

    public void returnToOnboarding() {
        // With no view nothing happens. Otherwise the account is reset, and navigation to
        // onboarding is skipped when the skip-welcome customization is on.
        if (view != null) {
            statusDisplay.showScreen(view);
            configuration.resetAccount();
            if (!skipWelcomeCustomization.isSkipWelcomeScreenEnabled()) {
                statusDisplay.goToScreen(Controller.ScreenID.ONBOARDING_SCREEN_ID);
            }
        }
    }

    public void onLogout(boolean revokeOnServer) {
        // When revokeOnServer is false the call does nothing.
        if (revokeOnServer) {
            if (hasStoredTokens()) {
                // The logout task runs on the IO scheduler and its result arrives on the Android
                // main thread. Success and error both end in performLogout.
                logoutTask.logout()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::performLogout, this::logoutOnError);
            } else {
                startWebAuthentication();
            }
        }
    }

    public void performLogout() {
        // The bus reset and validation-key clearing run on a separate thread, alongside the token
        // clearing and restart below, so no order between the two groups is guaranteed.
        new Thread() {
            @Override
            public void run() {
                controller.getEventBus().reset();
                SapiKeyStore.getInstance().clearValidationKey();
            }
        }.start();
        clearTokens();
        configuration.setAuthenticated(false);
        startWebAuthentication();
    }

    private void logoutOnError(Throwable throwable) throws Throwable {
        // The throwable is ignored, so a failed server logout still clears local state and
        // restarts authentication.
        performLogout();
    }

    public void clearTokens() {
        // Empty access and refresh tokens make hasStoredTokens return false from then on.
        Token emptyToken = new Token("", "", configuration.getStore().getPlatform(), 0L, "0", 0L);
        configuration.buildSyncConfig().setToken(emptyToken);
    }

    public boolean hasStoredTokens() {
        Token storedToken = configuration.buildSyncConfig().getToken();
        // Both tokens must be non-null and non-empty; a stored access token alone counts as no
        // tokens.
        return storedToken.getAccessToken() != null
                && !storedToken.getAccessToken().isEmpty()
                && storedToken.getRefreshToken() != null
                && !storedToken.getRefreshToken().isEmpty();
    }

    public boolean isConnectionAvailable() {
        // Returns the customization's OAuth2-authentication-in-body flag, which writeTokenRequest
        // uses to choose between credentials in the body and a Basic header.
        return Controller.getInstance().getCustomization().isOAuth2AuthenticationInBody();
    }

    @Override
    public String buildAuthorizationUrl() {
        // A non-negative decimal string with no leading zeros, e.g. "4217". It is stored
        // statically for the redirect check.
        state = String.valueOf(new SecureRandom().nextLong() & Long.MAX_VALUE);
        // The client id, redirect URI and scope are appended as configured, without URL encoding,
        // ahead of the state.
        StringBuilder webAuthUrl = new StringBuilder();
        webAuthUrl.append(customization.getOAuth2AuthTokenUri());
        webAuthUrl.append("?response_type=code");
        webAuthUrl.append("&client_id=");
        webAuthUrl.append(customization.getOAuth2ClientId());
        webAuthUrl.append("&redirect_uri=");
        webAuthUrl.append(customization.getOAuth2RedirectUri());
        webAuthUrl.append("&access_type=offline");
        webAuthUrl.append("&scope=");
        webAuthUrl.append(customization.getOAuth2Scope());
        webAuthUrl.append("&state=");
        webAuthUrl.append(state);

        // The nonce comes from the same validator that checkAuthError later applies to the
        // id_token.
        if (nonceValidator != null && customization.isOAuth2NonceValidationEnabled()) {
            String nonce = nonceValidator.generateNonce();
            webAuthUrl.append("&nonce=");
            webAuthUrl.append(nonce);
        }

        if (configuration.getStore().isReducedUi()) {
            webAuthUrl.append("&ui=reduced");
        }

        String extra = customization.getOAuth2ExtraParameters();
        // Extra parameters get a leading ampersand when they lack one, e.g. prompt=login becomes
        // &prompt=login; a null value adds nothing.
        if (extra != null) {
            if (!extra.startsWith("&")) {
                webAuthUrl.append('&');
            }
            webAuthUrl.append(customization.getOAuth2ExtraParameters());
        }

        return webAuthUrl.toString();
    }

    /**
     * Extracts the authorization code from a URL or query fragment.
     * Handles both cases:
     *  1. The full URL (e.g. http://example.com/callback?code=xyz)
     *  2. Just the query fragment with the code (i.e. code=xyz)
     * @param s The input string
     * @return The extracted code
     */
    public String extractCode(String s) {
        // Everything after the first code= is kept, so code=xyz&state=1 yields xyz&state=1. A
        // string without code= is returned unchanged.
        if (s.contains("code=")) {
            s = s.substring(s.indexOf("code=") + 5);
        }
        return s;
    }

    /**
     * Handles a redirect after web authentication.
     * Extracts the authorization code or error from the query string.
     * @param query The query string returned by the callback.
     * @return true if the URL returned an error or code, false otherwise.
     */
    public boolean handleRedirectQuery(String query) {
        // While an exchange is pending, every redirect is refused.
        if (requestPending) {
            return false;
        }

        if (query != null) {
            boolean foundState = false;

            // Validate 'state' param first
            String[] params = query.split("&");
            // Every parameter containing state= is checked. Its value is everything after the last
            // state=, e.g. state=4217 gives 4217, starting at index 6.
            for (String param : params) {
                if (param.contains("state=")) {
                    int index = param.lastIndexOf("state=") + 6;
                    int length = param.length() - index;

                    // An empty state value ends the whole handling at once.
                    if (length == 0) {
                        Logger.debugWith(TAG_LOG, OAuth2ScreenController::stateEmptyMessage);
                        return false;
                    }

                    String value = param.substring(index, param.length());
                    // A mismatch breaks out of the loop, so foundState stays true only if an
                    // earlier state parameter already matched.
                    if (!value.equals(state)) {
                        Logger.debugWith(TAG_LOG, OAuth2ScreenController::stateMismatchMessage);
                        break;
                    }

                    Logger.debugWith(TAG_LOG, OAuth2ScreenController::stateMatchMessage);
                    foundState = true;
                }
            }

            // Without a matching state neither an error nor a code is processed, so a redirect
            // carrying an older or unknown state is dropped.
            if (!foundState) {
                Logger.debugWith(TAG_LOG, OAuth2ScreenController::stateInvalidMessage);
                return false;
            }

            // Process authorization code or error
            for (String param : params) {
                // Parameters are scanned in query order, and the first one containing error= or
                // code= decides the result. Within each parameter, error is checked before code.
                if (param.contains("error=")) {
                    // The error value is everything after the first six characters, e.g.
                    // error=access_denied gives access_denied.
                    String err = param.substring(6);
                    Logger.debugWith(TAG_LOG, () -> errorCallbackMessage(err));
                    handleAuthError(err);
                    return true;
                }

                if (param.contains("code=")) {
                    // The code is everything after the last code= in that parameter, e.g. code=xyz
                    // gives xyz.
                    String code = param.substring(param.lastIndexOf("code=") + 5);
                    Logger.debugWith(TAG_LOG, OAuth2ScreenController::authCallbackMessage);
                    exchangeCodeInBackground(code);
                    return true;
                }
            }

            // A valid state with neither an error nor a code returns false.
            return false;

        } else {
            Logger.debugWith(TAG_LOG, OAuth2ScreenController::emptyStringMessage);
            return false;
        }
    }

    /**
     * Handles a redirect after web authentication.
     * Checks the URL against the redirect URI and handles its query string.
     * @param url The URL returned by the callback.
     * @return true if an error or a code was received, false otherwise.
     */
    public boolean handleRedirectUrl(String url) {
        if (StringUtil.isBlank(url)) {
            return false;
        }

        String redirectUri = customization.getOAuth2RedirectUri();
        // The prefix check applies only when a redirect URI is configured; without one, any URL
        // goes on to be parsed.
        if (StringUtil.isNotBlank(redirectUri)) {
            if (!url.startsWith(redirectUri)) {
                return false;
            }
        }

        try {
            // java.net.URL throws MalformedURLException for a scheme with no registered handler,
            // and that returns false. A URL without a query yields null, which handleRedirectQuery
            // also rejects.
            URL authUrl = new URL(url);
            String query = authUrl.getQuery();
            return handleRedirectQuery(query);

        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Writes the token request body to the connection.
     * Sends the client credentials in the body when configured, otherwise in a
     * Basic Authorization header.
     * @param authCode The authorization code.
     * @param upload   The transfer connection object.
     * @throws IOException If writing fails.
     */
    protected final void writeTokenRequest(String authCode, Transfer2 upload) throws IOException {
        // When the flag is true, the credentials go into the body and no Authorization header is
        // sent. When it is false, the body has no credentials and the Basic header carries them.
        final boolean useBasicAuth = isConnectionAvailable();
        byte[] body = buildTokenRequestBody(authCode, useBasicAuth).getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream bais = new ByteArrayInputStream(body);

        StringBuilder auth = new StringBuilder();
        String clientCreds = customization.getOAuth2ClientId() + ":" + customization.getOAuth2ClientSecret();
        String encodedCreds = new String(Base642.encode(clientCreds.getBytes()));
        auth.append("Basic ").append(encodedCreds);

        upload.setMethod("POST");
        upload.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        // Content-Length is the UTF-8 byte count of the body, which can exceed its character
        // count.
        upload.setHeader("Content-Length", String.valueOf(body.length));
        if (!useBasicAuth) {
            upload.setHeader("Authorization", auth.toString());
        }
        upload.uploadStream(bais, body.length);
    }

    /**
     * Sends a token request and returns the parsed JSON response.
     * @param authCode The authorization code.
     * @return The response as JsonObject, or null if an error occurred.
     */
    protected JsonObject fetchTokenResponse(String authCode) {
        Logger.traceWith(TAG_LOG, OAuth2ScreenController::requestAccessTokenMessage);
        // The dialog is hidden after reading or in the IOException handler. A JSON parse failure
        // reaches the final return after the dialog is already hidden.
        this.view.showProgressDialog();

        byte[] httpResult;
        InputStream is;
        Transfer2 upload = null;

        try {
            String tokenUrl = customization.getOAuth2AccessTokenUri();
            upload = connectionFactory.createUpload(tokenUrl);

            writeTokenRequest(authCode, upload);
            ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);

            int responseCode = upload.getStatusCode();
            Logger.debugWith(TAG_LOG, () -> responseCodeLog(responseCode));
            is = upload.getInputStream();

            long contentLength = upload.getLength();

            // With a known length, reading stops at end of stream or once that many bytes have
            // arrived, e.g. 2500 bytes come as 1024, 1024 and 452. A positive remainder means the
            // stream ended early and is logged.
            if (contentLength > 0) {
                Logger.trace(TAG_LOG, "response length is known " + contentLength);

                byte[] buffer = new byte[1024];
                int bytesRead;

                do {
                    bytesRead = is.read(buffer);
                    contentLength -= bytesRead;

                    if (bytesRead != -1) {
                        baos.write(buffer, 0, bytesRead);
                    }
                } while (bytesRead != -1 && contentLength > 0);

                if (contentLength > 0) {
                    Logger.errorWith(TAG_LOG, OAuth2ScreenController::contentLengthMismatchMessage);
                }
            } else if (contentLength < 0) {
                // A negative length is read until end of stream. An IOException there is logged,
                // and the bytes read so far are still parsed.
                Logger.traceWith(TAG_LOG, OAuth2ScreenController::unknownLengthMessage);
                try {
                    byte[] buffer = new byte[1024];
                    int bytesRead;

                    do {
                        bytesRead = is.read(buffer);

                        if (bytesRead != -1) {
                            baos.write(buffer, 0, bytesRead);
                        }
                    } while (bytesRead != -1);
                } catch (IOException e) {
                    Logger.errorWithCause(TAG_LOG, OAuth2ScreenController::streamEndErrorMessage, e);
                }
            }

            // A length of zero skips both branches, so the buffer stays empty when it is parsed.
            this.view.hideProgressDialog();
            httpResult = baos.toByteArray();

            String jSONObjStr = "";
            try {
                jSONObjStr = new String(httpResult, StandardCharsets.UTF_8);
            } catch (Exception e) {
                Logger.errorWith(TAG_LOG, OAuth2ScreenController::utf8ErrorMessage);
                jSONObjStr = new String(httpResult);
            }

            // A body that is not valid JSON is logged and falls through to the final null return.
            try {
                return new JsonObject(jSONObjStr);
            } catch (JSONException e) {
                Logger.errorWith(TAG_LOG, OAuth2ScreenController::tokenReadErrorMessage);
            }

        } catch (IOException e) {
            Logger.errorWithCause(TAG_LOG, OAuth2ScreenController::tokenRequestFailedMessage, e);
            this.view.hideProgressDialog();
            return null;
        } finally {
            // Closing the upload also closes its response stream.
            if (upload != null) {
                try {
                    upload.close();
                } catch (IOException e) {
                    Logger.errorWithCause(TAG_LOG, OAuth2ScreenController::tokenRequestFailedMessage, e);
                }
            }
        }

        return null;
    }

}
