/*
 * Makes the terms-of-use screen decisions. checkTermsAccepted blocks on the repository, then
 * either shows an error and logs out or moves the screen on. onTermsChecked shows a network error
 * when cloud is disabled, goes to signup after a fresh signup, or refreshes the terms. setScreen
 * must be called first, since both paths use termsScreen, and the listener lifecycle callbacks do
 * nothing.
 */
package com.gallavio.client.controller;

import app.display.ScreenNavigator;
import app.display.TermsOfUseScreen;
import app.display.BaseScreen;

import app.dialog.FeatureFlags;
import app.dialog.PlatformLocator;

import terms.TermsRepository;

/**
 * Controller layer responsible of handling logic for terms screen
 */
public class TermsScreenController implements ControllerListener {

    private TermsOfUseScreen termsScreen;

    private final FeatureFlags networkChecker;

    private final Controller controller;
    private final TermsRepository termsAcceptedSource;
    private final ScreenNavigator ui;

    public TermsScreenController(Controller controller, TermsRepository termsAccepted) {
        this.controller = controller;
        // The connection provider is used as the navigator that shows errors and switches screens.
        this.ui = controller.getConnectionProvider();
        this.networkChecker = PlatformLocator.getFeatures();
        this.termsAcceptedSource = termsAccepted;
    }

    public void exitApplication() {
        com.gallavio.util.Logger.traceWith("TermsScreenController", () -> exitingMessage());
        try {
            // Failures of logout are logged and not rethrown.
            controller.getPlaybackListener().logout();
        } catch (Exception e) {
            com.gallavio.util.Logger.errorWithCause("TermsScreenController", () -> nextScreenErrorMessage(), e);
        }
    }

    /**
     * The title argument is ignored; only the screen is kept.
     */
    public void setScreen(TermsOfUseScreen screen, String title) {
        this.termsScreen = screen;
    }

    public void checkTermsAccepted() {
        // blockingGet blocks the calling thread until the repository emits.
        if (!termsAcceptedSource.isAccepted().blockingGet()) {
            com.gallavio.util.Logger.debugWith("TermsScreenController", () -> termsNotAcceptedMessage());
            String errorMessage = controller.getStorage().getString("share_error_generic_error");
            ui.showError(termsScreen, errorMessage);
            exitApplication();
        } else {
            termsScreen.goToNextScreen();
        }
    }

    public void onTermsChecked(boolean hasJustSignedUp) {
        // A null feature checker is treated as cloud enabled.
        if (networkChecker != null && !networkChecker.isCloudEnabled()) {
            String errorMessage = controller.getStorage().getString("terms_and_conditions_network_error");
            ui.showError(termsScreen, errorMessage);
        } else if (hasJustSignedUp) {
            ui.goToScreen(Controller.ScreenID.SIGNUP_SCREEN_ID);
            // The terms screen is finished after the navigation to signup.
            termsScreen.finish();
        } else {
            termsScreen.updateTermsOfUse();
        }
    }

    private static String exitingMessage() {
        return "Exiting application";
    }

    private static String termsNotAcceptedMessage() {
        return "Terms not accepted";
    }

    private static String nextScreenErrorMessage() {
        return "Cannot instantiate next screen";
    }

    @Override
    public void onEvent(BaseScreen view) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
