package com.gallavio.sapi.network.interceptor;

import com.gallavio.sapi.exceptions.HttpErrorException;
import com.gallavio.sapi.exceptions.NotAuthorizedCallException;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapi.exceptions.PaymentRequiredException;
import com.gallavio.sapi.exceptions.ServiceUnavailableException;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces.HttpErrorListener;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces.Logger;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces.LogoutHandler;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces.TokenStore;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces.UrlProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.folderutil.ReadersWriterGate;

import auth.AuthManager;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import okhttp3.internal.Util;

/**
 * Base class for the authenticating interceptors.
 * The token kept in the "TokenStore" is sent using the "validationkey" query parameter;
 * extending classes add their own authorization to the requests (e.g. the OAuth2
 * "Authorization" header).
 * When the server sends a "validationkey" it is saved through the "TokenStore" and later
 * injected into the outgoing calls. On an unauthorized call a new login is performed
 * and the call is retried.
 */
public abstract class AbstractAuthenticatorInterceptor implements Interceptor {

    /**
     * log tag
     */
    private static final String TAG = "AuthenticatorInterceptor";

    /**
     * Required to manage login and OAuth
     */
    protected final AuthManager oauthManager;

    final Logger logger;
    private final LogoutHandler logoutHandler;
    private final TokenStore tokenStore;
    private final UrlProvider urlProvider;
    private final HttpErrorListener errorListener;

    public AbstractAuthenticatorInterceptor(AuthManager oauthManager, AuthenticatorInterceptorInterfaces config) {
        logoutHandler = config.getLogoutHandler();
        tokenStore = config.getTokenStore();
        urlProvider = config.getUrlProvider();
        logger = config.getLogger();
        this.oauthManager = oauthManager;
        errorListener = config.getErrorListener();
    }

    /**
     * Static, so every interceptor instance shares the same gate and login handling spans all of
     * them.
     */
    public static ReadersWriterGate loginGuard = new ReadersWriterGate();

    /**
     * Every call must be matched by clearLoginInProgress with the same flag, or the gate stays
     * held.
     */
    private void setLoginInProgress(boolean isProgress) {
        if(isProgress){
            loginGuard.acquireWrite();
        } else {
            loginGuard.acquireRead();
        }
    }

    /**
     * prepareRequest calls this after buildAuthorizedRequest, so the key is added on top of any
     * authorization header.
     */
    private Request addValidationKey(Request request) {
        final Request ret;

        // Login, signup and thumbnail requests are sent without the validation key
        if (isLoginRequest(request) || isSignupRequest(request)) {
            return request;
        }

        if (isThumbnailRequest(request))
            return request;

        // A null or blank token leaves the request unchanged.
        final String token = tokenStore.getToken();
        if (InterceptorUtils.isNotBlank(token)) {
            final HttpUrl url = request.url().newBuilder()
                    .addEncodedQueryParameter("validationkey", InterceptorUtils.urlEncode(token))
                    .build();
            ret = request.newBuilder().url(url).build();
        } else {
            ret = request;
        }
        return ret;
    }

    /**
     * Reached only for successful replies. The code/data pair "PAPI-0001"/"CBK-0001" logs the user
     * out as deleted, yet the response is still returned to the caller.
     */
    private void handleErrorBody(JSONObject json) {
        if (!json.has("error")) {
            return;
        }
        JSONObject apiEx = json.optJSONObject("error");
        if (apiEx != null) {
            final String error = apiEx.optString("code");
            final String data = apiEx.optString("data");
            if ("PAPI-0001".equals(error) && "CBK-0001".equals(data)) {
                requestLogout(AuthenticatorInterceptorInterfaces.LogoutHandler.Cause.UserDeleted);
            }
        }
    }

    /**
     * Reads the HTTP response body as a byte array.
     *
     * <p>With a declared Content-Length the body is read up to that length, a shorter body
     * is only logged. With an unknown Content-Length the body is read until the end of the
     * stream.
     *
     * @param response the HTTP response to read from.
     * @return a byte array containing the response body, or null if the body is empty.
     * @throws IOException if an I/O error occurs during reading.
     */
    private byte[] readResponseBody(Response response) throws IOException {
        try (final ByteArrayOutputStream ms = new ByteArrayOutputStream(4096)) {
            final InputStream inputStream = response.body().byteStream();
            long contentLength = response.body().contentLength();

            // Reads at most 1024 bytes at a time and stops once the declared length is counted;
            // for example, 3000 bytes in full reads arrive as 1024, 1024 and 952. A length of 0
            // reads nothing and yields null.
            if (contentLength > 0) {
                byte[] buffer = new byte[1024];
                int r;
                do {
                    r = inputStream.read(buffer);
                    contentLength -= r;
                    if (r != -1) {
                        ms.write(buffer, 0, r);
                    }
                } while (r != -1 && contentLength > 0);
                if (contentLength > 0) {
                    logger.debug(TAG, "Content length mismatch");
                }
            } else if (contentLength < 0) {
                // A read failure here is logged and rethrown, so a partial body is never
                // returned.
                try {
                    byte[] buffer = new byte[1024];
                    int r;
                    do {
                        r = inputStream.read(buffer);
                        if (r != -1) {
                            ms.write(buffer, 0, r);
                        }
                    } while (r != -1);
                } catch (IOException e) {
                    logger.error(TAG, "The end of the stream was reached with an exception ", e);
                    throw e;
                }
            }
            final byte[] responseBody = ms.toByteArray();
            // An empty body is reported as null, which parseJson also turns into null, so
            // handleResponseBody ignores it.
            if (responseBody.length == 0) {
                return null;
            }
            return responseBody;
        }
    }

    /**
     * This method deals with OAuth2 and basic against the SAPI.
     * Login requests, and any request while the OAuth2 token is not valid, are executed
     * holding the write side of the login gate; the other requests hold the read side.
     */
    private Response proceedWithAuth(Interceptor.Chain chain, Request request) throws IOException {
        boolean lockWriteTaken = false;
        if (oauthManager != null && oauthManager.isOAuth2()) {
            // Wait for a login in progress to complete
            loginGuard.awaitNotWriting();

            // An invalid token makes this request take the write side instead of the read side.
            if (!oauthManager.getToken().isValid()) {
                logger.info(TAG, "OAuth not valid");
                lockWriteTaken = true;
            }
        }
        // Login requests always take the write side.
        if(isLoginRequest(request)){
            lockWriteTaken = true;
        }
        try {
            setLoginInProgress(lockWriteTaken);
            // Basic requests are prepared here and OAuth2 requests inside executeRequest. With no
            // manager, or neither mode, no authorization header and no validation key are added.
            if (oauthManager != null && oauthManager.isBasic()) {
                request = prepareRequest(request);
            }

            return executeRequest(chain, request, oauthManager);
        } finally {
            // Releases the same side that setLoginInProgress took, even when the call throws.
            clearLoginInProgress(lockWriteTaken);
        }
    }

    /**
     * The login call has an empty body. Its reply goes through the same handling, so a
     * validationkey or tokens in it are stored.
     */
    private Request buildLoginRequest() {
        final String finalUrl = this.urlProvider.getUrl() + "/sapi/login?action=" + InterceptorUtils.urlEncode("login");

        return new Request.Builder()
                .post(RequestBody.create(null, Util.EMPTY_BYTE_ARRAY))
                .url(finalUrl)
                .build();
    }

    private Response executeRequest(Interceptor.Chain chain, Request request, AuthManager oauthManager) throws IOException {
        Response response = null;
        try {
            if (oauthManager != null && oauthManager.isOAuth2()) {
                request = prepareRequest(request);
            }

            response = chain.proceed(request);
            // The body is read in full before the finally block closes the response.
            byte[] body = readResponseBody(response);

            // Runs for every status; the base class acts only on successful replies.
            handleResponseBody(body, response);

            // The returned response gets a new in-memory body built from bytes already read, so
            // closing the original below does not affect it. An absent body becomes zero bytes.
            if (response.isSuccessful()) {
                // Ensure that body is never null to prevent NPE
                byte[] safeBody = (body != null) ? body : new byte[0];

                // Build a new response with a non-null body
                return response.newBuilder()
                        .body(ResponseBody.create(response.body().contentType(), safeBody))
                        .build();
            }

            // throwForStatus always throws.
            throwForStatus(request, response, body);
        } finally {
            if(response != null){
                response.close();
            }
        }

        return null;
    }

    private boolean isSignupRequest(Request requestSnapshot){
        return  requestSnapshot.url().encodedPath().equals("/sapi/mobile") &&
                requestSnapshot.url().querySize() > 0 &&
                requestSnapshot.url().queryParameter("action").equals("signup");
    }

    private Request prepareRequest(Request request) {
        request = buildAuthorizedRequest(request);
        request = addValidationKey(request);
        return request;
    }

    private void clearLoginInProgress(boolean isProgress) {
        if(isProgress){
            loginGuard.releaseWrite();
        } else {
            loginGuard.releaseRead();
        }
    }

    /**
     * The retry must not keep the old header: OAuth2 buildAuthorizedRequest leaves requests that
     * already have one unchanged, so the token from the re-login would never be sent.
     */
    private Request rebuildRequestWithToken(Request request) {
        final HttpUrl url = request.url().newBuilder().removeAllQueryParameters("validationkey").build();
        request = request.newBuilder().url(url).build();
        return removeAuthorizationHeader(request);
    }

    /**
     * Logs the user out and notifies the LogoutHandler.
     */
    private void requestLogout(AuthenticatorInterceptorInterfaces.LogoutHandler.Cause logoutCause) {
        if (oauthManager != null) {
            oauthManager.logout();
        }
        logger.debug(TAG, "Going to request a logout for the user");
        logoutHandler.onLogout(logoutCause);
    }

    /**
     * Determines the appropriate response based on the HTTP status code of the server response.
     * <p>
     * This method is responsible for interpreting common status codes like 401 (Unauthorized),
     * 403 (Forbidden), 404 (Not Found), 503 (Service Unavailable), etc., and converting them
     * into specific exceptions or invoking related actions (e.g., logout).
     *
     * @param request  The original request associated with the response.
     * @param response The HTTP response received from the server.
     * @param body     The raw body of the response, containing error details (if present).
     * @throws NotSupportedCallException    If the status code indicates unsupported operation (404 or 501).
     * @throws PaymentRequiredException     If a payment is required to perform the operation.
     * @throws HttpErrorException           For generic HTTP errors not handled specifically.
     * @throws NotAuthorizedCallException   If the call is not authorized (401 or 403).
     * @throws ServiceUnavailableException  If the service is temporarily unavailable (503).
     */
    private void throwForStatus(Request request, Response response, byte[] body)
            throws NotSupportedCallException, PaymentRequiredException,
            HttpErrorException, NotAuthorizedCallException, ServiceUnavailableException {

        // On the login call a 401 means rejected credentials, so the user is logged out. On any
        // other call the exception lets intercept log in again and retry.
        if (response.code() == 401) {
            logger.debug(TAG, "SAPI unauthorized: " + request.url().encodedPath());
            if (isLoginRequest(request)) {
                requestLogout(AuthenticatorInterceptorInterfaces.LogoutHandler.Cause.InvalidCredentials);
            }
            throw new NotAuthorizedCallException(NotAuthorizedCallException.NotAuthorizedReason.UNKNOWN);
        }

        // A 403 is reported as a disabled user, which intercept rethrows without a re-login.
        if (response.code() == 403) {
            logger.debug(TAG, "User disabled: " + request.url().encodedPath());
            if (isLoginRequest(request)) {
                requestLogout(AuthenticatorInterceptorInterfaces.LogoutHandler.Cause.UserDisabled);
            }
            throw new NotAuthorizedCallException(NotAuthorizedCallException.NotAuthorizedReason.DISABLED_USER);
        }

        if (response.code() == 404) {
            logger.debug(TAG, "SAPI not found: " + request.url().encodedPath());
            throw new NotSupportedCallException(NotSupportedCallException.Cause.NotFound);
        }

        if (response.code() == 501) {
            logger.debug(TAG, "SAPI not implemented: " + request.url().encodedPath());
            throw new NotSupportedCallException(NotSupportedCallException.Cause.NotImplemented);
        }

        if (response.code() == 402) {
            logger.debug(TAG, "Payment required");
            throw new PaymentRequiredException();
        }

        if (response.code() == 503) {
            logger.debug(TAG, "Service unavailable");
            throw new ServiceUnavailableException();
        }

        // Only this generic path notifies the error listener; the specific exceptions above skip
        // it.
        HttpErrorException httpError = InterceptorUtils.buildHttpError(response, body);
        if (httpError == null) {
            logger.debug(TAG, "Throwing HttpErrorException with generic info");
            httpError = new HttpErrorException(response.code());
        }

        errorListener.onHttpError(httpError);
        throw httpError;
    }

    /**
     * Stores the "validationkey" sent by the server, if any.
     */
    private void storeValidationKey(JSONObject json) {
        // The key is stored only when data is an object holding "validationkey". An empty value is
        // stored too, and a blank one is later not sent.
        if (!json.has("data")) {
            return;
        }

        JSONObject data = json.optJSONObject("data");
        if (data != null && data.has("validationkey")) {
            final String validationKey = data.optString("validationkey");
            tokenStore.setToken(validationKey);
        }
    }

    /**
     * Only successful replies are parsed; a body that is not JSON is ignored.
     */
    protected void handleResponseBody(byte[] body, Response response) {
        if (response.isSuccessful()) {
            JSONObject json = InterceptorUtils.parseJson(body);
            if (json != null) {
                storeValidationKey(json);
                handleErrorBody(json);
            }
        }
    }

    /**
     * At most one re-login and one retry per call. A failing login throws its own exception, and a
     * second 401 on the retry reaches the caller.
     */
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        try {
            return proceedWithAuth(chain, request);
        } catch (NotAuthorizedCallException ex) {
            // Login and signup failures are passed on unchanged, so a rejected login never
            // triggers another login.
            if (isLoginRequest(request) || isSignupRequest(request)) {
                throw ex;
            }

            if (ex.getReason() == NotAuthorizedCallException.NotAuthorizedReason.DISABLED_USER) {
                throw ex;
            }

            logger.warn(TAG, "Going to re-login");
            Request loginRequest = buildLoginRequest();
            // The login response itself is discarded; only what its handling stored matters for
            // the retry.
            proceedWithAuth(chain, loginRequest);

            request = rebuildRequestWithToken(request);

            return proceedWithAuth(chain, request);
        }
    }

    protected boolean hasHeader(Request requestSnapshot, String name){
        return requestSnapshot.header(name) != null;
    }

    protected boolean isLoginRequest(Request requestSnapshot) {
        return requestSnapshot.url().encodedPath().equals("/sapi/login") &&
                requestSnapshot.url().querySize() > 0 &&
                requestSnapshot.url().queryParameter("action").equals("login");
    }

    protected boolean isThumbnailRequest(Request requestSnapshot){
        return requestSnapshot.url().encodedPath().equals("/sapi/download/thumbnail") &&
                requestSnapshot.url().querySize() > 0 &&
                requestSnapshot.url().queryParameter("action").equals("get");
    }

    /**
     * Called before addValidationKey on every prepared request.
     */
    protected abstract Request buildAuthorizedRequest(Request requestSnapshot);

    /**
     * Must undo buildAuthorizedRequest so that the retry after a re-login adds fresh credentials.
     */
    protected abstract Request removeAuthorizationHeader(Request requestSnapshot);
}
