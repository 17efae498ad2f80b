/*
 * Starts the service authenticator screen for a result. It passes the service name under
 * SERVICE_NAME_PARAM, along with the constant 1234 and the given screen as the receiver of the
 * result. Any exception is logged and swallowed.
 */
package com.gallavio.client.controller;

import app.display.BaseScreen;
import app.dropped.ExternalService;
import com.gallavio.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the authenticator screen for an external service.
 */
public class ServiceConnectController {

    private final Controller controller;
    private ExternalService serviceInfo;
    private BaseScreen callback;


    public ServiceConnectController(BaseScreen callback, ExternalService serviceInfo, Controller controller) {
        this.callback = callback;
        this.serviceInfo = serviceInfo;
        this.controller = controller;
    }

    public void showServiceAuthenticator() {
        try {
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("SERVICE_NAME_PARAM", serviceInfo.getServiceName());
            // Launch failures are only logged, so the caller receives neither a result nor an
            // error.
            controller.getConnectionProvider().startScreenWithResult(Controller.ScreenID.SERVICE_AUTHENTICATOR_SCREEN_ID, args,
                    1234, callback);
        } catch (Exception e) {
            Logger.error("ServiceConnectController", "Failed to show service authenticator screen", e );
        }
    }
}
