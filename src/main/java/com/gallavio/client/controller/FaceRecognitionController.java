/*
 * Defers showing the face consent notification until isReady reports true. The base DeferredAction
 * receives a runnable that calls the notification controller. This subclass only supplies the
 * readiness test, which reads the stored feature immediately and then the remote flag.
 */
package com.gallavio.client.controller;

import com.gallavio.configuration.RemoteConfig;
import com.gallavio.configuration.RemoteConfigKey;
import com.gallavio.features.model.Feature;

import app.feature.UserFeatureManager;

import java.util.Optional;

/**
 * Deferred action whose work shows the face consent notification. It is ready only when
 * the feature is present and ACTIVATABLE and the remote flag is on.
 */
public class FaceRecognitionController extends DeferredAction {
    final private RemoteConfig remoteConfig;
    final private UserFeatureManager featureStore;

    public FaceRecognitionController(Controller controller, UserFeatureManager featureStore,
            RemoteConfig remoteConfig) {
        // The lambda uses the constructor's controller argument rather than a field, since fields
        // are not yet assigned when super runs; the helper only shows the face consent
        // notification.
        super(controller, new DeferredAction.RunnableAction(() -> FaceRecognitionController.requestFeatureRefresh(controller)));
        this.featureStore = featureStore;
        this.remoteConfig = remoteConfig;
    }

    private static void requestFeatureRefresh(Controller controller) {
        controller.getNotificationController().showFaceConsentNotification();
    }

    private boolean isFaceRecognitionEnabled() {
        return remoteConfig.getBoolean(RemoteConfigKey.FaceRecognitionEnabled.getKey());
    }

    private boolean isActivatable(Feature face) {
        return face.getStatus() == Feature.Status.ACTIVATABLE;
    }

    @Override
    public boolean isReady() {
        Optional<com.gallavio.features.model.Feature> fr =
                featureStore.getFeatureImmediate();
        // The short-circuit order matters: get() is called only after isPresent(), and the remote
        // flag is read only for an activatable feature.
        return fr.isPresent() && isActivatable(fr.get()) && isFaceRecognitionEnabled();
    }
}
