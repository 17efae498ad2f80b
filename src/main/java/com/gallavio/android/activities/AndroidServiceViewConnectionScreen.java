/*
 * Shows the account that one external service is connected with and lets the user disconnect it.
 * onCreate finds the service by serviceName through the media controller, builds a
 * ServiceViewConnectionScreenController around this screen, and fills the title and three text
 * views from it. The disconnect button hands over to the controller's confirmDisconnect. The
 * controller reports back through setAccountDisconnectionResult, which sets the activity result,
 * and onDestroy calls detachAccount on it.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServiceViewConnectionScreenController;

import app.display.AccountDisconnectionScreen;
import app.dropped.ExternalService;

/**
 * Shows the connected account of the external service named by SERVICE_NAME_PARAM and disconnects
 * it on request; the result carries RESULT_ACCOUNT_DISCONNECTED.
 */
public class AndroidServiceViewConnectionScreen extends BasicCloudActivity implements AccountDisconnectionScreen {

    private ServiceViewConnectionScreenController connectionController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actserviceviewconnection);

        Controller controller = Controller.getInstance();
        ExternalService service = controller.getMediaController().findService(serviceName);
        // This screen is passed in as the AccountDisconnectionScreen that the controller can call
        // back through setAccountDisconnectionResult.
        connectionController = new ServiceViewConnectionScreenController(this, service, controller, controller.getStorage());

        setTitle(connectionController.getTitle());
        ((TextView) findViewById(R.id.serviceviewconnection_intro)).setText(connectionController.getIntroText());
        ((TextView) findViewById(R.id.serviceviewconnection_account)).setText(connectionController.getServiceName());
        ((TextView) findViewById(R.id.serviceviewconnection_description)).setText(connectionController.getDescription());
        findViewById(R.id.serviceviewconnection_disconnect_button)
                .setOnClickListener(v -> connectionController.confirmDisconnect());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        connectionController.detachAccount();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID;
    }

    @Override
    public void setAccountDisconnectionResult(boolean result) {
        Intent data = new Intent();
        data.putExtra("RESULT_ACCOUNT_DISCONNECTED", result);
        // The result code is RESULT_OK whether or not the account was disconnected, so callers
        // must read the outcome from the boolean extra.
        setResult(RESULT_OK, data);
    }
}
