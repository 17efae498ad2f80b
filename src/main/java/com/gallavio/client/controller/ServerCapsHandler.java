/*
 * Refreshes server-dependent state in one pass. Cached and fresh system information are compared
 * to find features that became supported, and those are handed to a feature store, with a flag set
 * on the plugin. The subscriptions flag in configuration follows whether the server offers any
 * plans, after which subscription state and profile fields are refreshed. startCheck runs that
 * pass either on the calling thread or on a new thread, and when checkCredentials is set with a
 * credential check pending, the plan check is skipped.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.dal.profile.ProfileFieldsProvider;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.subscription.model.Plan;
import com.gallavio.systeminformation.model.SystemInformation;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;

import app.account.SubscriptionHandler;
import app.features.FeatureListener;
import app.features.NewFeaturesHandler;
import app.sysinfo2.SystemInformationRepository;

import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.List;

public class ServerCapsHandler {
    private static final String TAG_LOG = "ServerCapsHandler";

    private final Configuration configuration;
    private final SubscriptionHandler subscriptionApi;
    private final SystemInformationRepository capsProvider;
    private final ProfileFieldsProvider profileStore;

    /**
     * Takes the system-information repository and the profile provider from the controller.
     */
    public ServerCapsHandler(Controller coreController,
            SubscriptionHandler api) {
        this(coreController, api, coreController.getAccountInfo(), coreController.getProfileInfo());

    }

    /**
     * Checks server subscriptions support and whether subscriptions are available
     */
    private void checkAvailableSubscriptions() {
        Logger.traceWith(TAG_LOG, () -> checkSubscriptionsMessage());

        // A non-empty plan list enables subscriptions, while null or empty disables them, and so
        // does NotSupportedCallException. Any other exception is only logged and leaves the
        // configuration unchanged.
        try {
            List<Plan> plans = subscriptionApi.getAvailablePlans(false);
            applySubscriptionState(plans != null && !plans.isEmpty());
        } catch (NotSupportedCallException e) {
            Logger.debugWith(TAG_LOG, () -> subscriptionsUnsupportedMessage());
            applySubscriptionState(false);
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, () -> checkSubscriptionsErrorMessage(), e);
        }
    }

    private static String checkSubscriptionsErrorMessage() {
        return "Cannot check subscriptions";
    }

    private static String subscriptionsUnsupportedMessage() {
        return "Subscriptions are not supported by the server";
    }

    private static String checkSubscriptionsMessage() {
        return "checkAvailableSubscriptions";
    }

    private void applySubscriptionState(boolean subscriptionsEnabled) {
        // The value is set before notifyChanged so listeners read the new state.
        configuration.setSubscriptionsEnabled(subscriptionsEnabled);
        configuration.notifyChanged();
    }

    /**
     * Returns a fresh handler on each call; protected so it can be replaced.
     */
    protected FeatureListener getServerCapsStore() {
        return NewFeaturesHandler.create();
    }

    /**
     * Starts the check for server capabilities.
     */
    protected void startServerCapsCheck(boolean checkCredentials) {
        // diffFeatures runs once both the cached and the forced fresh Single emit; the result is
        // stored, errors are logged, and the subscription is not kept.
        Single.zip(
                        capsProvider.getFromCache(),
                        capsProvider.get(true, null),
                        this::diffFeatures)
                .subscribe(this::storeServerCaps,
                        RxUtils.logError);


        checkServerCapsOrRetry(checkCredentials);

        try {
            // A failure here is logged and does not stop the profile refresh below.
            subscriptionApi.refreshSubscriptionState();
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, () -> premiumSubscriptionErrorMessage(), e);
        }

        profileStore.refresh3();
    }

    public void startCheck(boolean checkCredentials, boolean runOnThread) {
        Logger.traceWith(TAG_LOG, () -> startCheckMessage());
        if (runOnThread) {
            // The background path starts a plain new Thread for each call.
            new Thread(() -> startCheckInBackground(checkCredentials)).start();
        } else {
            startServerCapsCheck(checkCredentials);
        }
    }

    private static String startCheckMessage() {
        return "startServerCapsCheck";
    }

    private void startCheckInBackground(boolean checkCredentials) {
        startServerCapsCheck(checkCredentials);
    }

    private static String premiumSubscriptionErrorMessage() {
        return "Cannot get the Premium Subscription";
    }

    /**
     * Any exception from the feature store is swallowed, so the plugin flag is set only after
     * handleFeatures succeeds.
     */
    private void storeServerCaps(List features) throws Throwable {
        try {
            getServerCapsStore().handleFeatures(features);
            Controller.getInstance()
                    .getPlugin()
                    .put("STORE_KEY_SERVER_CAPS_UPDATED", Boolean.TRUE);
        } catch (Exception e) {
            // ignore
        }
    }

    private void checkServerCapsOrRetry(boolean checkCredentials) {
        if (checkCredentials && configuration.isCredCheckPending()) {
            Logger.debugWith(TAG_LOG, () -> credentialsNotReadyMessage());
        } else {
            checkAvailableSubscriptions();
        }
    }

    /**
     * A feature counts only when the old caps lack it and the new ones support it, e.g.
     * unsupported to supported is added, while supported in both or dropped is not. A feature
     * whose check throws is skipped.
     */
    private List<ServerCaps.Feature> diffFeatures(SystemInformation sysInfoOld,
                                                  SystemInformation sysInfoNew) {
        List<ServerCaps.Feature> featuresAdded = new ArrayList<>();
        ServerCaps oldCaps = ServerCaps.fromSystemInfo(sysInfoOld);
        ServerCaps newCaps = ServerCaps.fromSystemInfo(sysInfoNew);
        for (ServerCaps.Feature feature : ServerCaps.Feature.values()) {
            try {
                if (!oldCaps.isSupported(feature)
                        && newCaps.isSupported(feature)) {
                    featuresAdded.add(feature);
                }
            } catch (Exception ignored) {
            }
        }
        return featuresAdded;
    }

    private static String credentialsNotReadyMessage() {
        return "Credentials are not ready to check server caps";
    }

    public ServerCapsHandler(Controller coreController, SubscriptionHandler api,
            SystemInformationRepository capsProvider, ProfileFieldsProvider profileStore) {
        this.configuration = coreController.getConfiguration();
        this.subscriptionApi = api;
        this.capsProvider = capsProvider;
        this.profileStore = profileStore;
    }

}
