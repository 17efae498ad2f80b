package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.configuration.RemoteConfig;
import com.gallavio.dal.DiscardedFeatureRepository;
import com.gallavio.dal.EditPictureFeatureStore;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;

import app.bus.MessageBus;
import app.feature.UserFeatureManager;

import io.reactivex.rxjava3.core.Observable;

import java.util.HashMap;

/**
 * Notification handling constitutes of
 * <ul>
 *     <li>determining the type of notification that will be next dispatched to the user, each notification category is presented
 *     in round robin fashion instead of using a priority scheme</li>
 *     <li>trigger the notification that was chosen.</li>
 * </ul>
 */
public class RoundRobinNotificationHandler {

    /**
     * A type with no entry here is never enabled and must never be triggered.
     */
    private final HashMap<NotificationTriggerFactory.Type, DeferredAction> triggersByType;

    public RoundRobinNotificationHandler(Controller controller, UserFeatureManager featureManager, EditPictureFeatureStore dailyEditFeatureStore, RemoteConfig remoteFeatureToggler) {
        triggersByType = NotificationTriggerFactory.createTriggers(controller, featureManager, dailyEditFeatureStore, remoteFeatureToggler);
    }

    /**
     * Use the next (ring) enum type in the enum chain, skipping CUSTOM
     */
    private NotificationTriggerFactory.Type nextType(NotificationTriggerFactory.Type type) {
        // The modulo wraps the last constant back to the first. The recursion skips CUSTOM: if
        // CUSTOM comes right after X, nextType(X) returns the constant after CUSTOM.
        NotificationTriggerFactory.Type next = NotificationTriggerFactory.Type.values()[(type.ordinal() + 1) % NotificationTriggerFactory.Type.values().length];
        return (next == NotificationTriggerFactory.Type.CUSTOM) ? nextType(next) : next;
    }

    /**
     * Trigger the notification of the given type
     */
    private void triggerNotification(NotificationTriggerFactory.Type type) {
        // Expects a registered trigger; types coming from start() have already passed
        // isTypeEnabled.
        triggerFor(type).execute();
    }

    private void saveType(NotificationTriggerFactory.Type type) {
        configuration().setNotificationTriggerType(type);
    }

    private Configuration configuration() {
        return Controller.getInstance().getConfiguration();
    }

    /**
     * Walks the types in round robin order, starting after the last triggered one, and returns the
     * first enabled type after marking it discarded. The last triggered type is only used when no
     * other type is enabled.
     */
    protected io.reactivex.rxjava3.core.Maybe<NotificationTriggerFactory.Type> nextNotificationType() {
        Configuration configuration = configuration();

        final NotificationTriggerFactory.Type lastTriggered = configuration.getNotificationTriggerType();
        Logger.debugWith("RoundRobinNativeNotificationHandler", () -> lastTypeLogMessage(lastTriggered));

        // Visits every other type once, starting after the last triggered one, and stops on
        // returning to it.
        for (NotificationTriggerFactory.Type next = nextType(lastTriggered); next != lastTriggered; next = nextType(next)) {
            if (isTypeEnabled(next)) {
                final NotificationTriggerFactory.Type inputKey = next;

                Logger.debug("RoundRobinNativeNotificationHandler", inputKey + " is enabled, returning it");

                // Marking happens when this method is called, before anyone subscribes to the
                // result.
                markDiscarded(inputKey);
                return io.reactivex.rxjava3.core.Maybe.just(inputKey);
            }
        }

        // if no other promo was enabled, queue again the last to give it a try
        if (isTypeEnabled(lastTriggered)) {
            Logger.debugWith("RoundRobinNativeNotificationHandler", () -> enabledLogMessage(lastTriggered));

            markDiscarded(lastTriggered);
            return io.reactivex.rxjava3.core.Maybe.just(lastTriggered);
        }

        Logger.debugWith("RoundRobinNativeNotificationHandler", () -> noneEnabledLogMessage());

        // Empty when nothing is enabled, so start() dispatches nothing and the saved type stays
        // unchanged.
        return io.reactivex.rxjava3.core.Maybe.empty();
    }

    private static String lastTypeLogMessage(NotificationTriggerFactory.Type lastTriggered) {
        return "last notification type was " + lastTriggered;
    }

    /**
     * Whether a trigger exists for the given type and is ready
     */
    public boolean isTypeEnabled(NotificationTriggerFactory.Type type) {
        // Guard needed because get() returns null for a type without a trigger.
        if (triggersByType.containsKey(type)) {
           return triggerFor(type).isReady();
        }
        return false;
    }

    private DeferredAction triggerFor(NotificationTriggerFactory.Type type) {
        return triggersByType.get(type);
    }

    private void markDiscarded(NotificationTriggerFactory.Type type) {
        DiscardedFeatureRepository.getInstance().markDiscarded(type);
    }

    private static String enabledLogMessage(NotificationTriggerFactory.Type lastTriggered) {
        return lastTriggered + " is enabled, returning it";
    }

    private static String noneEnabledLogMessage() {

        return "No notification enabled, returning empty";
    }

    /**
     * @param type type of notification dispatched to the user
     */
    public void dispatchType(NotificationTriggerFactory.Type type) {
        // just(type) emits type itself, so next always equals type and the saved type is the one
        // triggered.
        Observable.just(type).subscribe(next -> {
            switchType(type, next);
        }, RxUtils.logError);
    }

    private void switchType(NotificationTriggerFactory.Type type, NotificationTriggerFactory.Type next) throws Throwable {
        // Saved before triggering, so the next round starts after this type even if the trigger
        // throws; that error goes to RxUtils.logError.
        saveType(next);

        MessageBus.getInstance().post(new NewTodayFeatureMessage());

        triggerNotification(type);
    }

    public void start() {
        // Chooses the next enabled type and dispatches it; errors are only logged.
        nextNotificationType().subscribe(this::dispatchType, RxUtils.logError);
    }
}
