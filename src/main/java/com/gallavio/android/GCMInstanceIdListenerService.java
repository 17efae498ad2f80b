/*
 * Reacts to a new Firebase messaging token by first setting up AppInitializer from the application
 * context, then registering through GcmController and, when the Facebook SDK is initialized,
 * passing the token on to Facebook app events.
 */
package com.gallavio.android;

import androidx.annotation.NonNull;

import com.facebook.appevents.AppEventsLogger;
import com.gallavio.client.controller.GcmController;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import com.facebook.FacebookSdk;

/**
 * A service for managing Firebase registration tokens.
 */
public class GCMInstanceIdListenerService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {

        AppInitializer.fromContext(getApplicationContext());
        GcmController.register();

        if (FacebookSdk.isInitialized()) {
            trackTokenRegistration();
        }
    }

    private void trackTokenRegistration() {
        // The token is fetched again asynchronously rather than taken from the onNewToken
        // argument, and Facebook receives it only if that fetch succeeds.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(AppEventsLogger::setPushNotificationsRegistrationId);
    }
}
