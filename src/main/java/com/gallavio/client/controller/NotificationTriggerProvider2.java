/*
 * Chooses the notification trigger type to offer, working off the calling thread. The configured
 * type is used when its trigger from NotificationTriggerFactory exists and reports ready;
 * otherwise the customization default is used. Either choice yields nothing when
 * DiscardedFeatureRepository marks it discarded, and the Maybe then completes empty.
 */
package com.gallavio.client.controller;

import androidx.annotation.NonNull;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.NotificationTriggerFactory.Type;
import com.gallavio.client.customization.Customization;
import com.gallavio.configuration.RemoteConfig;
import com.gallavio.dal.DiscardedFeatureRepository;
import com.gallavio.dal.EditPictureFeatureStore;

import app.feature.UserFeatureManager;

public class NotificationTriggerProvider2 implements NotificationTriggerProvider {

    private final RemoteConfig configurationStore;

    private final UserFeatureManager configurationProvider;

    private final EditPictureFeatureStore dataStore;

    private final Customization customization;

    public NotificationTriggerProvider2(@NonNull Customization customization, @NonNull UserFeatureManager configurationProvider, @NonNull EditPictureFeatureStore dataStore, @NonNull RemoteConfig configurationStore) {
        this.customization = customization;
        this.configurationProvider = configurationProvider;
        this.dataStore = dataStore;
        this.configurationStore = configurationStore;
    }

    /**
     * The default is checked only for being discarded, not for readiness.
     */
    private Type selectDefaultTrigger() {
        Type defaultTrigger = customization.getDefaultJalriNix();
        if (isDiscarded(defaultTrigger)) {
            return null;
        }
        return defaultTrigger;
    }

    private Type getCurrentTrigger() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        NotificationTriggerFactory.Type trigger = configuration.getNotificationTriggerType();
        // An unavailable configured type falls back to the default, even when the default is not
        // ready either.
        if (!isTriggerAvailable(trigger)) {
            return selectDefaultTrigger();
        }
        // A configured type that is ready but discarded gives null, with no fallback to the
        // default.
        if (isDiscarded(trigger)) {
            return null;
        }
        return trigger;
    }

    private boolean isDiscarded(Type type) {
        return DiscardedFeatureRepository.getInstance().isDiscarded(type);
    }

    @Override
    public io.reactivex.rxjava3.core.Maybe<Type> observeTriggerTypes() {
        // A null from getCurrentTrigger makes the Maybe complete with no value; the lookup runs on
        // the io scheduler.
        return io.reactivex.rxjava3.core.Maybe.fromCallable(this::getCurrentTrigger)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io());
    }


    protected boolean isTriggerAvailable(NotificationTriggerFactory.Type type) {
        if (type == null) {
            return false;
        }

        // Builds the whole trigger map again on each call and casts this type's entry to
        // DeferredAction; a missing entry counts as unavailable.
        DeferredAction trigger = (DeferredAction) NotificationTriggerFactory
                .createTriggers(
                        Controller.getInstance(),
                        configurationProvider,
                        dataStore,
                        configurationStore)
                .get(type);

        return trigger != null && trigger.isReady();
    }
}
