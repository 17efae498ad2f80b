/*
 * Wraps the server's externalservice calls: listing services, fetching one by name, revoking an
 * authorization, saving an OAuth2 token response and activating an import. Every request goes
 * through executeCall, which builds a new SapiHandler from the shared Configuration for each call.
 * The three write operations turn an error reply into a SapiException and map
 * NotSupportedCallException, PaymentRequiredException, IOException and JSONException to
 * SapiException subclasses. The two read operations log any failure and rethrow it as an
 * IOException. activateImport relies on getService to tell whether a rejected activation only
 * means an import is already running.
 */
package com.gallavio.client.services;

import app.dropped.ExternalService;
import app.dropped.ExternalServiceMapper;
import app.sapi.SapiError;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import org.json.JSONException;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapi.exceptions.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import json.JsonArray;
import json.JsonObject;

public class ExternalServiceHandler {
    private final Configuration configuration;

    /**
     * Only the configuration is kept from the controller; it later supplies the store's desktop
     * flag and the settings for every SapiHandler.
     */
    public ExternalServiceHandler(Controller controller) {
        configuration = controller.getConfiguration();
    }

    private static String paymentRequiredImportMessage(ExternalService service) {
        return "Failed to activate import for service " + service.getServiceName();
    }

    private static String noConnectionImportMessage(ExternalService service) {
        return "Failed to activate import for service " + service.getServiceName();
    }

    private static String unknownImportMessage(ExternalService service) {
        return "Failed to activate import for service " + service.getServiceName();
    }

    private static String alreadyImportingMessage() {
        return "Server response says it is already importing. Do not propagate the exception";
    }

    private static String retrieveServicesFailedMessage(String message) {
        return message;
    }

    private static String retrieveServiceFailedMessage(String message) {
        return message;
    }

    private static String retrieveServiceErrorMessage(String message) {
        return message;
    }

    private static String revokePaymentMessage() {
        return "Failed to revoke service authorization";
    }

    private static String revokeConnectionMessage() {
        return "Failed to revoke service authorization";
    }

    private static String revokeUnknownMessage() {
        return "Failed to revoke service authorization";
    }

    private static String revokingMessage() {
        return "Revoking service authorization";
    }

    private static String revokeNotSupportedMessage() {
        return "Server doesn't support the SAPI call";
    }

    private static String updatingTokenMessage() {
        return "Updating service token";
    }

    private static String updateRequestMessage(JsonObject data) {
        return "Update request: " + data;
    }

    private static String saveNotSupportedMessage() {
        return "Server doesn't support the SAPI call";
    }

    private static String itemNameUpdateFailedMessage() {
        return "Failed update item name";
    }

    private static String itemNameUpdateUnknownMessage() {
        return "Failed update item name";
    }

    private static String activatingImportMessage(ExternalService service) {
        return "Activating import for service " + service.getServiceName();
    }

    private static String importNotSupportedMessage() {
        return "Server doesn't support the SAPI call";
    }


    /**
     * Revoke the user authorization for a given external service.
     */
    public void revokeService(ExternalService externalService) throws SapiException {
        AppLogger.info("ExternalServiceHandler", ExternalServiceHandler::revokingMessage);
        try {
            // The service name goes into the resource path, e.g. a service named photos gives
            // externalservice/photos with the action revoke.
            String sapiPath = "externalservice/" + externalService.getServiceName();
            JsonObject revokeResponse = executeCall(sapiPath, "revoke", null, null, null, "POST");
            // A reply can arrive without any exception and still describe an error. That case
            // becomes a SapiException carrying the reply's code, message and cause. This method
            // has no SapiException catch, so the exception reaches the caller unchanged.
            if (SapiError.isErrorResponse(revokeResponse)) {
                SapiError error = SapiError.fromResponse(revokeResponse);
                throw new SapiException(error.getCode(), error.getMessage(), error.getCause());
            }
        } catch (NotSupportedCallException notSupported) {
            AppLogger.errorWithCause("ExternalServiceHandler", ExternalServiceHandler::revokeNotSupportedMessage, notSupported);
            throw new SapiException.CallNotSupported();
        } catch (PaymentRequiredException paymentRequired) {
            AppLogger.errorWithCause("ExternalServiceHandler", ExternalServiceHandler::revokePaymentMessage, paymentRequired);
            throw new SapiException.PaymentRequired();
        } catch (IOException ioe) {
            AppLogger.errorWithCause("ExternalServiceHandler", ExternalServiceHandler::revokeConnectionMessage, ioe);
            throw new SapiException.NoConnection();
        } catch (JSONException je) {
            AppLogger.errorWithCause("ExternalServiceHandler", ExternalServiceHandler::revokeUnknownMessage, je);
            throw new SapiException.Unknown();
        }
    }

    /**
     * Saves the user authorization for an external service.
     */
    public void updateToken(JsonObject oAuth2Response) throws SapiException {
        AppLogger.info("ExternalServiceHandler", ExternalServiceHandler::updatingTokenMessage);
        try {
            // The OAuth2 reply is nested under a data key in the request body rather than sent as
            // it is.
            JsonObject data = new JsonObject();
            data.put("data", oAuth2Response);
            AppLogger.traceWith("ExternalServiceHandler", () -> updateRequestMessage(data));
            String sapiPath = "externalservice/authorization";
            JsonObject saveResponse = executeCall(sapiPath, "save", null, null, data, "POST");
            if (SapiError.isErrorResponse(saveResponse)) {
                SapiError error = SapiError.fromResponse(saveResponse);
                throw new SapiException(error.getCode(), error.getMessage(), error.getCause());
            }
        } catch (NotSupportedCallException notSupported) {
            AppLogger.errorWithCause("ExternalServiceHandler", ExternalServiceHandler::saveNotSupportedMessage, notSupported);
            throw new SapiException.CallNotSupported();
        } catch (PaymentRequiredException paymentRequired) {
            throw new SapiException.PaymentRequired();
        } catch (IOException ioe) {
            AppLogger.errorWithCause("ExternalServiceHandler", ExternalServiceHandler::itemNameUpdateFailedMessage, ioe);
            throw new SapiException.NoConnection();
        } catch (JSONException je) {
            AppLogger.errorWithCause("ExternalServiceHandler", ExternalServiceHandler::itemNameUpdateUnknownMessage, je);
            throw new SapiException.Unknown();
        }
    }

    /**
     * Sends an activate import request for the external service.
     */
    public void activateImport(ExternalService externalService) throws SapiException, IOException {
        AppLogger.info("ExternalServiceHandler", () -> activatingImportMessage(externalService));
        try {
            String sapiPath = "externalservice/" + externalService.getServiceName() + "/import";
            JsonObject importResponse = executeCall(sapiPath, "activate", null, null, null, "POST");
            if (SapiError.isErrorResponse(importResponse)) {
                SapiError error = SapiError.fromResponse(importResponse);
                // This SapiException is thrown inside the try, so it also reaches the
                // SapiException catch below.
                throw new SapiException(error.getCode(), error.getMessage(), error.getCause());
            }
        } catch (NotSupportedCallException notSupported) {
            AppLogger.errorWithCause("ExternalServiceHandler", ExternalServiceHandler::importNotSupportedMessage, notSupported);
            throw new SapiException.CallNotSupported();
        } catch (PaymentRequiredException paymentRequired) {
            AppLogger.errorWithCause("ExternalServiceHandler", () -> paymentRequiredImportMessage(externalService), paymentRequired);
            throw new SapiException.PaymentRequired();
        } catch (IOException ioe) {
            AppLogger.errorWithCause("ExternalServiceHandler", () -> noConnectionImportMessage(externalService), ioe);
            throw new SapiException.NoConnection();
        } catch (JSONException je) {
            AppLogger.errorWithCause("ExternalServiceHandler", () -> unknownImportMessage(externalService), je);
            throw new SapiException.Unknown();
        } catch (SapiException se) {
            String errorCode = "EXT-SRV-1015";

            boolean alreadyImporting = se.getCode().equals(errorCode) && (getService(externalService.getServiceName())
                    .getImportStatus().equals("importing"));
            if (alreadyImporting) {
                AppLogger.errorWithCause("ExternalServiceHandler", ExternalServiceHandler::alreadyImportingMessage, se);
            } else {
               throw se;
            }
        }
    }

    /**
     * Protected so a subclass can supply another handler. executeCall calls it once per request,
     * so no handler is shared between calls.
     */
    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration, configuration.buildSyncConfig());
    }

    public Vector<ExternalService> getServices() throws IOException {
        Vector<ExternalService> services = new Vector<>();
        try {
            Vector<String> params = new Vector<>();
            // The device type depends on the store, e.g. devicetype=mobile when the store is not a
            // desktop one.
            params.addElement("devicetype=" + (configuration.getStore().isDesktop()?"desktop" : "mobile"));
            JsonObject data = executeCall("externalservice", "get", params, null, null, "GET").getJsonObject("data");
            // A reply without a data object yields an empty vector rather than an error.
            if (data != null) {
                JsonArray jsonArray = data.getJsonArray("services");
                for(int i = 0; i < jsonArray.length(); i++) {
                    // Each entry of the services array is parsed on its own, in array order.
                    services.add(ExternalServiceMapper.parseService(jsonArray.getJsonObject(i)));
                }
            }
        } catch (Throwable e) {
            // Any Throwable, including runtime errors from parsing an entry, is logged and
            // replaced by a plain IOException. The partly filled vector is discarded, and the
            // cause is not attached to the new exception.
            AppLogger.errorWithCause(
                    "ExternalServiceHandler",
                    () -> retrieveServicesFailedMessage("Failed to retrieve services"),
                    e);
            throw new IOException("Failed to retrieve services");
        }
        return services;
    }

    public ExternalService getService(String serviceName) throws IOException {
        // The blank check sits outside the try, so an IllegalArgumentException reaches the caller
        // instead of being wrapped in an IOException.
        if (StringUtil.isBlank(serviceName)) {
            throw new IllegalArgumentException("Service name mus tno be null nor empty");
        }
        try {
            Vector<String> params = new Vector<>();
            String deviceType = configuration.getStore().isDesktop() ? "desktop" : "mobile";
            // Both filters go in as query parameters, e.g. servicename=photos and
            // devicetype=desktop.
            params.addElement("servicename=" + serviceName);
            params.addElement("devicetype=" + deviceType);
            JsonObject data = executeCall("externalservice", "get", params, null, null, "GET").getJsonObject("data");
            // The IOException thrown here is itself caught by the Throwable catch below. This case
            // is therefore logged twice and rethrown as a new IOException with the same text.
            if (data == null) {
                String errorMessage = "Failed to retrieve service";
                AppLogger.errorWith("ExternalServiceHandler", () -> retrieveServiceFailedMessage(errorMessage));
                throw new IOException(errorMessage);
            }

            // parseService reads the data object directly here, while getServices parses each
            // entry of its services array.
            return ExternalServiceMapper.parseService(data);
        } catch (Throwable e) {
            AppLogger.errorWithCause("ExternalServiceHandler", () -> retrieveServiceErrorMessage("Failed to retrieve service"), e);
            throw new IOException("Failed to retrieve service");
        }
    }

    /**
     * Helper method to execute SAPI calls through {@link SapiHandler#query}.
     */
    protected JsonObject executeCall(String resource, String action, Vector<String> params,
                                            Hashtable headers, JsonObject data, String httpMethod)
                                            throws JSONException, IOException {
        // query receives all six arguments as given, so null params, headers or data pass straight
        // through, as in the revoke and activate calls.
        return createSapiHandler().query(resource, action, params, headers, data, httpMethod);
    }

    /**
     * Bus message notifying a label change.
     */
    public static class LabelChangeMessage extends BusMessage {
        /**
         * Set once in the constructor; the flag is the message's only content.
         */
        private final boolean enabled;

        public LabelChangeMessage(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return this.enabled;
        }
    }
}
