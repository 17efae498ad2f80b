package com.gallavio.android.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServiceAuthController;

import app.display.AuthResultScreen;
import app.dropped.ExternalService;

/**
 * Lets the user authorize the external service named by SERVICE_NAME_PARAM on the service's own
 * web page. Leaving the page syncs the services again and closes the screen with RESULT_OK when the
 * service is now authorized.
 */
public class AndroidServiceAuthenticatorScreen extends BasicCloudActivity implements AuthResultScreen {

    private ServiceAuthController authController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Controller controller = Controller.getInstance();
        ExternalService service = controller.getMediaController().findService(serviceName);
        authController = new ServiceAuthController(this, service, controller.getMediaController(),
                controller.getConnectionProvider(), controller.getStorage());

        setTitle(service.getDisplayName());
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(service.getAuthUrl());
    }

    @Override
    public void onBackPressed() {
        // The screen closes through setAuthResultAndClose once the services are synced.
        authController.onCancel();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SERVICE_AUTHENTICATOR_SCREEN_ID;
    }

    @Override
    public void setAuthResultAndClose(boolean authResult) {
        runOnUiThread(() -> {
            setResult(authResult ? RESULT_OK : RESULT_CANCELED);
            finish();
        });
    }
}
