package com.gallavio.client.controller;

import app.dialog.DialogHelper;
import app.dialog.FeatureFlags;
import app.display.LoginScreenContract;
import app.localization.MessageResolver;
import com.gallavio.util.Logger;

public class LoginScreenController extends AccountScreenController {


    public LoginScreenController( Controller controller, LoginScreenContract screen, FeatureFlags featureFlags, final DialogHelper dialogHelper ) {
        super(controller, screen, featureFlags, dialogHelper, controller.getStorage());
    }

    /**
     * Only delegates; kept as an override point.
     */
    @Override
    public void fillFields() {
        super.fillFields();
    }

    /**
     * Clears the forced-logout flag before navigating. The previous screen is navigated to only when the
     * id is defined. Any exception is logged and reported as false.
     */
    public boolean showPreviousScreen() {
        configuration.setForcedLogoutPending(false);
        Controller.ScreenID id = getScreenId();
        try {
            handler.showScreen(getScreen());
            if ( id != Controller.ScreenID.UNDEFINED_SCREEN_ID ) {
                handler.goToScreen(id);
            }
            return true;
        } catch (Exception e) {
            Logger.errorWith("LoginScreenController", "Cannot show previous screen: " + id);
            return false;
        }
    }

    /**
     * Logs the user out through the controller's logout handler, which then shows the login screen.
     */
    public void logout() {
        controller.getPlaybackListener().logout();
    }

    /**
     * Logged in means the account's credentials have been checked (no check is pending).
     */
    protected boolean isLoggedIn() {
        return configuration.isAccountCreated();
    }

    protected MessageResolver getResources() {
        return getSettings();
    }

    /**
     * The cast holds because the constructor only accepts a LoginScreenContract.
     */
    public LoginScreenContract getScreen() {
        return (LoginScreenContract) screen;
    }
}
