/*
 * Routes the user to a subscription or account screen when lifecycle callbacks fire. onStart takes
 * the first route planChecker allows: the choose-subscription screen, then an external upgrade,
 * else the account settings storage tab. The external upgrade either shows the subscription URL as
 * a toast or starts the SSO launcher, depending on customization. onStop goes to the promoted plan
 * screen when a default plan is allowed, and otherwise repeats onStart's routing. create wires all
 * four dependencies from the Controller singleton.
 */
package com.gallavio.client.controller;

import android.os.Bundle;

import com.gallavio.client.customization.Customization;
import com.gallavio.util.Logger;

import app.display.BaseScreen;
import app.display.ScreenNavigator;

import java.util.Optional;

public class SubscriptionNavigationHelper implements LifecycleListener {

    private final String tag = "SubscriptionNavigationHelper";

    protected Customization customization;
    protected ScreenNavigator navigator;
    protected SubscriptionFeatures planChecker;
    protected SsoStarter subscriptionLauncher;

    public SubscriptionNavigationHelper(Customization customization, ScreenNavigator navigator, SubscriptionFeatures planChecker, SsoStarter subscriptionLauncher) {
        this.customization = customization;
        this.navigator = navigator;
        this.planChecker = planChecker;
        this.subscriptionLauncher = subscriptionLauncher;
    }

    /**
     * metadataSearchScreen must be present, because Optional.get() throws NoSuchElementException
     * when it is empty. The navigator here is the controller's connection provider.
     */
    public static SubscriptionNavigationHelper create(Optional<BaseScreen> metadataSearchScreen) {
        return new SubscriptionNavigationHelper(Controller.getInstance().getCustomization(), Controller.getInstance().getConnectionProvider(), PlanUpgradePolicy.create(), new SsoUpgradeController(Controller.getInstance(), Optional.of(metadataSearchScreen.get().getUiScreen())));
    }


    @Override
    public void onStart() {
        // The order decides the route: plan selection wins over upgrade even when both are
        // enabled.
        if (planChecker.isPlanSelectionEnabled()) {
            openChooseSubscription();
        } else if (planChecker.isUpgradeEnabled()) {
            openExternalLink();
        } else {
            openAccountSettings();
        }
    }

    @Override
    public void onStop() {
        if (planChecker.isDefaultPlanAllowed()) {
            this.navigator.goToScreen(Controller.ScreenID.PROMOTED_PLAN_SCREEN_ID);
        } else {
            onStart();
        }
    }

    private void openAccountSettings() {
        Logger.debugWith(tag, SubscriptionNavigationHelper::accountSettingsLogMessage);
        Bundle b = new Bundle();
        // storage tab
        int tabID = 1;
        b.putInt("TABID", tabID);
        navigator.openScreen(
                Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID,
                b);
    }

    private void openExternalLink() {
        Logger.debugWith(tag, SubscriptionNavigationHelper::externalLinkLogMessage);
        // Exceptions are logged and not rethrown, so the lifecycle callback returns normally.
        try {
            if (!customization.isExternalUpgradeWithSsoIntegration()) {
                // Without SSO integration, the subscription URL string is passed to the
                // navigator's showToast.
                navigator.showToast(customization.getSubscriptionUrl());
            } else {
                subscriptionLauncher.start();
            }
        } catch (Exception e) {
            Logger.errorWithCause(tag, SubscriptionNavigationHelper::chooseSubscriptionLinkErrorMessage, e);
        }
    }

    protected void openChooseSubscription() {
        Logger.debugWith(tag, SubscriptionNavigationHelper::subscriptionAppLogMessage);
        try {
            // The screen opens only when the navigator reports pending actions; otherwise nothing
            // happens beyond the debug line.
            if (navigator.hasPendingActions()) {
                navigator.openWithTags(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID, "updatePlan", null);
            }
        } catch (Exception e) {
            Logger.errorWithCause(tag, SubscriptionNavigationHelper::chooseSubscriptionErrorMessage, e);
        }
    }

    private static String chooseSubscriptionErrorMessage() {
        return "Cannot show choose subscription screen";
    }

    private static String chooseSubscriptionLinkErrorMessage() {
        return "Cannot show choose subscription screen (via link)";
    }

    private static String subscriptionAppLogMessage() {
        return "Opening subscription app screen";
    }

    private static String accountSettingsLogMessage() {
        return "Opening account screen on storage tab";
    }

    private static String externalLinkLogMessage() {
        return "Opening subscription external link";
    }
}
