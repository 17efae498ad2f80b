/*
 * Maps configuration keys to notification trigger types and builds one DeferredAction per type.
 * fromKey turns a string key into a Type, and createTriggers fills a fresh map holding all nine
 * types, each built by createTrigger with the dependencies its action needs. Adding a type takes a
 * new enum constant, a case in createTrigger, a put in createTriggers and a key in fromKey.
 */
package com.gallavio.client.controller;

import app.feature.UserFeatureManager;
import com.gallavio.configuration.RemoteConfig;
import com.gallavio.dal.EditPictureFeatureStore;

import java.io.Serializable;
import java.util.HashMap;

public class NotificationTriggerFactory {
    public enum Type implements Serializable {
        EXPAND_PHONE,
        CLOUD_STATUS,
        MY_CONNECTION,
        FAMILY,
        ENABLE_FACE_CONSENT,
        TV_PANEL,
        CUSTOMER_EXTERNAL_SERVICE,
        MARKETING_FRAMES,
        CUSTOM
    }

    /**
     * Most actions take only the controller; FAMILY also takes the controller's configuration,
     * ENABLE_FACE_CONSENT the user feature manager and remote config, and MARKETING_FRAMES the
     * edit picture store.
     */
    private static DeferredAction createTrigger(Type type, Controller controller, UserFeatureManager userFeatureManager,
                                                EditPictureFeatureStore editPhotoFeatureStore, 
                                                RemoteConfig remoteConfig) {

        switch (type) {
            case CLOUD_STATUS:          return new UnprotectedItemsNotifier(controller);
            case MY_CONNECTION:			return new UnconnectedServiceNotifier(controller);
            case FAMILY:                return new ServiceAvailabilityController(controller, controller.getConfiguration());
            case EXPAND_PHONE:			return new AutoStartController(controller);
            case ENABLE_FACE_CONSENT:   return new FaceRecognitionController(controller, userFeatureManager, remoteConfig);
            case TV_PANEL:              return new MediaSyncAction(controller);
            case CUSTOMER_EXTERNAL_SERVICE:  return new WelcomeNotifier(controller);
            case MARKETING_FRAMES:      return new ResetDataController(controller, editPhotoFeatureStore);
            case CUSTOM:                return new DefaultEnabledController(controller);
        }

        // Every enum constant has a case above, so a non-null type never reaches this return; a
        // null type throws NullPointerException in the switch.
        return null;
    }

    /**
     * Each call builds new action instances and a new map, so separate calls share no trigger
     * objects.
     */
    public static HashMap<Type, DeferredAction> createTriggers(Controller controller,
                                                               UserFeatureManager userFeatureManager,
                                                               EditPictureFeatureStore featureStore,
                                                               RemoteConfig remoteConfig) {
        HashMap<Type, DeferredAction> triggers = new HashMap<>();
        triggers.put(Type.CLOUD_STATUS, createTrigger(Type.CLOUD_STATUS,  controller, userFeatureManager, featureStore, remoteConfig));
        triggers.put(Type.MY_CONNECTION, createTrigger(Type.MY_CONNECTION, controller, userFeatureManager, featureStore, remoteConfig));
        triggers.put(Type.FAMILY, createTrigger(Type.FAMILY,               controller, userFeatureManager, featureStore, remoteConfig));
        triggers.put(Type.EXPAND_PHONE, createTrigger(Type.EXPAND_PHONE,   controller, userFeatureManager, featureStore, remoteConfig));
        triggers.put(Type.ENABLE_FACE_CONSENT, createTrigger(Type.ENABLE_FACE_CONSENT, controller, userFeatureManager, featureStore, remoteConfig));
        triggers.put(Type.TV_PANEL, createTrigger(Type.TV_PANEL,           controller, userFeatureManager, featureStore, remoteConfig));
        triggers.put(Type.CUSTOMER_EXTERNAL_SERVICE, createTrigger(Type.CUSTOMER_EXTERNAL_SERVICE, controller, userFeatureManager, featureStore, remoteConfig));
        triggers.put(Type.MARKETING_FRAMES, createTrigger(Type.MARKETING_FRAMES, controller, userFeatureManager, featureStore, remoteConfig));
        triggers.put(Type.CUSTOM, createTrigger(Type.CUSTOM, controller, userFeatureManager, featureStore, remoteConfig));
        return triggers;
    }

    /**
     * Keys match exactly and are case-sensitive: "tv" gives TV_PANEL, while "TV" or any unknown
     * key gives null, and a null key throws NullPointerException in the string switch.
     */
    public static Type fromKey(String key) {
        switch (key) {
            case "cloudStatus":
                return Type.CLOUD_STATUS;
            case "xcloud":
                return Type.MY_CONNECTION;
            case "family":
                return Type.FAMILY;
            case "welleZa":
                return Type.EXPAND_PHONE;
            case "faceRecognition":
                return Type.ENABLE_FACE_CONSENT;
            case "tv":
                return Type.TV_PANEL;
            case "CustomerExternalService":
                return Type.CUSTOMER_EXTERNAL_SERVICE;
            case "marketingFrames":
                return Type.MARKETING_FRAMES;
            case "custom":
                return Type.CUSTOM;
        }

        return null;
    }
}
