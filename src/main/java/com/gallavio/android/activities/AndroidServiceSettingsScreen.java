package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServiceSettingsController;

import app.display.ImportActivationScreen;
import app.dropped.ExternalService;

/**
 * Import activation screen of the external service named by SERVICE_NAME_PARAM. It shows the texts
 * of ServiceSettingsController and activates the import; the result tells the caller whether the
 * import is now active (RESULT_IMPORT_ACTIVATED, RESULT_IMPORT_SERVICE).
 */
public class AndroidServiceSettingsScreen extends BasicCloudActivity implements ImportActivationScreen {

    /**
     * Request code with which ServiceConnectController opens the authenticator screen.
     */
    private static final int AUTHENTICATOR_REQUEST_CODE = 1234;

    private ServiceSettingsController settingsController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actservicesettings);

        Controller controller = Controller.getInstance();
        ExternalService service = controller.getMediaController().findService(serviceName);
        settingsController = new ServiceSettingsController(this, service, controller, controller.getStorage());

        setTitle(settingsController.getTitle());
        ((TextView) findViewById(R.id.servicesettings_description_line1)).setText(settingsController.getDescriptionLine1());
        ((TextView) findViewById(R.id.servicesettings_description_line2)).setText(settingsController.getDescriptionLine2());
        Button activateButton = findViewById(R.id.servicesettings_activate_button);
        activateButton.setText(settingsController.getActivateButtonText());
        activateButton.setEnabled(settingsController.canActivate());
        activateButton.setOnClickListener(v -> settingsController.checkConnectionAndActivate());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The authenticator answers RESULT_OK once the service is authorized.
        if (requestCode == AUTHENTICATOR_REQUEST_CODE) {
            settingsController.onConfirm(resultCode == RESULT_OK);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        settingsController.detach();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SERVICE_SETTINGS_SCREEN_ID;
    }

    @Override
    public void invalidateMenu() {
        invalidateOptionsMenu();
    }

    @Override
    public void setImportActivatedResult(boolean isActivated) {
        Intent result = new Intent();
        result.putExtra("RESULT_IMPORT_ACTIVATED", isActivated);
        result.putExtra("RESULT_IMPORT_SERVICE", serviceName);
        setResult(RESULT_OK, result);
    }
}
