/*
 * Hosts the screen that asks the user for an email address and hands its logic to an
 * EmailRequestScreenController, which reads and writes the field through getEmail and setEmail.
 * onCreate builds the view, wires the continue button to the presenter, builds the presenter from
 * the app-wide Controller plus a remote sync manager and profile helper, and then asks it for a
 * default address. goToNextScreen gets the next intent from the startup flow for this screen's ID,
 * starts it through the activity tracker and closes this screen.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.EmailRequestScreenController;

import app.display.EmailScreen;
import app.factory.ServiceProvider;
import app.ui.font.FontUtils;

public class AndroidEmailRequestScreen extends ScreenBasicFragmentActivity implements
        EmailScreen {

    /**
     * Assigned in onCreate; every method that uses it assumes onCreate has already run.
     */
    private EmailRequestScreenController presenter;
    private EditText emailField;

    private void onContinueClicked(View v) {
        presenter.onContinue();
    }

    @Override
    public String getEmail() {
        // Returns the raw field text, neither trimmed nor checked here; it is an empty string if
        // nothing was typed.
        return emailField.getText().toString();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.EMAIL_REQUEST_SCREEN_ID;
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }

    @Override
    public void goToNextScreen() {
        // The startup flow is asked for the intent that follows this screen, chosen by the screen
        // ID returned from getScreenId.
        Intent downloadIntent = ServiceProvider.createStartupFlow(
                true,
                getApplicationContext())
                .createScreenIntent(getScreenId(), this);
        ServiceProvider.createActivityTracker().start(this, downloadIntent);
        // Finishing removes this screen from the back stack, so Back on the next screen does not
        // return here.
        finish();
    }

    @Override
    public void onBackPressed() {
        // While the presenter reports isAvailable as true, Back is swallowed; otherwise the
        // default handling closes the screen.
        if (presenter.isAvailable()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Controller c = AppInitializer.fromContext(this).getController();

        // The layout must be set before the findViewById calls below, or they find nothing.
        setContentView(R.layout.actemailrequest);

        emailField = (EditText) findViewById(R.id.emailrequestscreen_lblemail);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        Button continueButton = (Button) findViewById(R.id.emailrequestscreen_btncontinue);
        continueButton.setOnClickListener(v -> onContinueClicked(v));
        presenter = new EmailRequestScreenController(
                this,
                c.getConfiguration(),
                c.getStorage(),
                c.getConnectionProvider(),
                ServiceProvider.createRemoteSyncManager(getApplicationContext()),
                ServiceProvider.createProfileHelper(getApplicationContext()));
        // Runs last, so that emailField and presenter are both set if the presenter writes a value
        // back through setEmail.
        presenter.loadDefaultEmail();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs in onPostCreate, after onCreate has set the content view, so the toolbar can be
        // found.
        FontUtils.applyToToolbar((Toolbar) findViewById(R.id.toolbar), this);
    }

    @Override
    public void setEmail(String email) {
        emailField.setText(email);
    }
}
