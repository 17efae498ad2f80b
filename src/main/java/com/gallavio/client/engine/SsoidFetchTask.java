/*
 * Makes one synchronous GET to profile/ssoid through SapiHandler and reports the outcome to a
 * SettingsListener. The expected shape is data.sso with ssoid and expirationtime. On success the
 * listener gets onCountChanged(0), then the expiration time, then the ssoid. Every failure path
 * goes through notifyFailure instead, including a null response, an error object, a missing data,
 * sso or ssoid key, and any thrown exception.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.SettingsListener;
import org.json.JSONException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.AppLogger;

import json.JsonObject;

/**
 * Fetches the SSOID from the server and reports the result to the listener.
 */
public class SsoidFetchTask {

    private SapiHandler sapiHandler;

    /**
     * Receives status 0 for success and 1 for failure through onCountChanged.
     */
    private final SettingsListener loginScreen;

    public SsoidFetchTask(SettingsListener loginScreen, Configuration configuration) {
        this.loginScreen = loginScreen;

        this.setSapiHandler(new SapiHandler(configuration, configuration.buildSyncConfig()));
    }

    /**
     * A failure sends status 1 and a null text, but no timestamp.
     */
    private void notifyFailure() {
        loginScreen.onCountChanged(1);
        loginScreen.onTextChanged(null);
    }

    private static String nullResponseMessage() {
        return "Failed to get SSOID: null response";
    }

    private static String responseMessage(JsonObject response) {
        return "SSOID response: " + response;
    }

    private static String failureMessage(String ssoCode, String msg) {
        return "Failed to get SSOID " + ssoCode + ":" + msg;
    }

    private static String unformattedResponseMessage() {
        return "Failed to get SSOID: response not formatted according rules";
    }

    private static String unformattedResponse2Message() {
        return "Failed to get SSOID: response not formatted according rules";
    }

    private static String unhandledResponseMessage() {
        return "Failed to get SSOID: response not handled";
    }

    private static String parseErrorMessage() {
        return "Failed to parsing JSON while getting SSOID";
    }

    private static String genericErrorMessage() {
        return "Failed to get SSOID";
    }

    /**
     * Requests the SSOID and passes the status, the expiration time and the SSOID
     * to the listener. In case of errors, the listener gets a failure status.
     */
    public void fetchSsoid() {
        try {
            // No query parameters, no extra argument and no body are passed for this GET.
            JsonObject response = sapiHandler.query("profile/ssoid", "get", null, null, null, "GET");
            if (response == null) {
                AppLogger.errorWith("GetSSOIDTask", () -> nullResponseMessage());
                notifyFailure();
                return;
            }
            AppLogger.traceWith("GetSSOIDTask", () -> responseMessage(response));
            // The error object is checked first, so a response carrying both error and data counts
            // as a failure.
            if (response.has("error")) {
                String ssoCode = response.getJsonObject("error").getString("code");
                String message = response.getJsonObject("error").getString("message");
                AppLogger.errorWith("GetSSOIDTask", () -> failureMessage(ssoCode, message));
                notifyFailure();
            } else {
                if (response.has("data")) {
                    // Each missing level of data.sso.ssoid is a separate failure, and each is
                    // logged before returning.
                    if (!response.getJsonObject("data").has("sso")) {
                        AppLogger.errorWith("GetSSOIDTask", () -> unformattedResponseMessage());
                        notifyFailure();
                        return;
                    }
                    JsonObject data = response.getJsonObject("data").getJsonObject("sso");
                    if (!data.has("ssoid")) {
                        AppLogger.errorWith("GetSSOIDTask", () -> unformattedResponse2Message());
                        notifyFailure();
                        return;
                    }

                    // Status goes out first, then the expiration time, then the ssoid, so
                    // listeners see the count change before the values.
                    this.loginScreen.onCountChanged(0);
                    this.loginScreen.onTimestampChanged(data.getLong("expirationtime"));
                    this.loginScreen.onTextChanged(data.getString("ssoid"));
                } else {
                    // A response with neither error nor data is a failure.
                    AppLogger.errorWith("GetSSOIDTask", () -> unhandledResponseMessage());
                    notifyFailure();
                }
            }
        } catch (JSONException e) {
            AppLogger.errorWithCause("GetSSOIDTask", () -> parseErrorMessage(), e);
            notifyFailure();
        } catch (Exception e) {
            AppLogger.errorWithCause("GetSSOIDTask", () -> genericErrorMessage(), e);
            notifyFailure();
        }
    }

    /**
     * Replaces the handler built in the constructor; it takes effect only for calls to fetchSsoid
     * made after it.
     */
    public void setSapiHandler(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }

}
