/*
 * Builds the OAuth2 screen controller's authentication task for Android: createAuthTask casts the
 * held view to DialogScreen and hands it, the parent controller, the Context given at construction
 * and the platform dialogs to an AndroidAuthenticationController.
 */
package com.gallavio.android.controller;

import android.content.Context;

import app.display.DialogScreen;
import app.dialog.PlatformLocator;

import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OAuth2ScreenController;

public class AndroidJoinerFactoryController extends OAuth2ScreenController {
    private Context context;
    public AndroidJoinerFactoryController(DialogScreen view, Controller controller, Context context) {
        super(view, controller);
        this.context = context;
    }

    @Override
    protected AuthenticationController createAuthTask() {
        DialogScreen view = (DialogScreen) this.view;
        return new AndroidAuthenticationController(view, controller, view, context, PlatformLocator.getDialogs());
    }
}
