/*
 * Routes each incoming Firebase message down one of three paths, stopping at the first that
 * applies: Swrve's push handler when a Swrve app id is set and it accepts the message, a local
 * notification when the message carries a notification body, and otherwise
 * GcmController.handlePush for data messages that name a type. showNotification builds a
 * notification that opens AndroidMainScreen with the message data as extras. New tokens are handed
 * to Swrve after the base class handles them, when Swrve is configured.
 */
package com.gallavio.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.client.controller.GcmController;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.util.Logger;
import com.gallavio.util.SecureRandomUtils;
import com.gallavio.util.StringUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.swrve.sdk.SwrvePushServiceDefault;
import com.swrve.sdk.SwrveSDK;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This service handles push notification event by GCM
 * and Swrve engine.
 * All our data push is called from GcmController.handlePush.
 *
 */
public class GCMMessageListenerService extends FirebaseMessagingService {

    private static String receivedMessage() {
        return "FCM Push notification received";
    }

    private static String swrveHandledMessage() {
        return "Received remote notification. Handling it as swrve.";
    }

    private static String nativeNotificationMessage() {
        return "Received remote notification with body: showing it as native notification";
    }

    /**
     * Called when message is received.
     *
     * @param message Object representing the message received from firebase cloud messaging.
     */
    @Override
    public void onMessageReceived(@NotNull RemoteMessage message) {

        AppInitializer.getInstance();
        Logger.debugWith(GCMMessageListenerService.class.getSimpleName(),
                GCMMessageListenerService::receivedMessage);

        // Swrve is asked first; if it declines, the message falls through to the checks below.
        if (isSwrveEnabled() && SwrvePushServiceDefault.handle(this, message.getData())) {
            Logger.info(GCMMessageListenerService.class.getSimpleName(),
                    GCMMessageListenerService::swrveHandledMessage);
            return;
        }

        // A notification payload without a body is not shown and is treated as a data message
        // instead.
        if (message.getNotification() != null && message.getNotification().getBody() != null) {
            Logger.info(GCMMessageListenerService.class.getSimpleName(),
                    GCMMessageListenerService::nativeNotificationMessage);
            showNotification(message);
            return;
        }

        Bundle b = new Bundle();
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            b.putString(entry.getKey(), entry.getValue());
        }

        handleDataMessage(message.getData());
    }

    private void handleDataMessage(@NotNull Map<String, String> data) {

        String pushMessage = data.get("type");
        // Messages whose type is blank are dropped without any log.
        if (StringUtil.isBlank(pushMessage)) {
            return;
        }

        GcmController.handlePush(data);
    }

    private boolean isSwrveEnabled() {
        // A new AndroidCustomization is built on every check, and enabled means only that the
        // Swrve app id is set.
        AndroidCustomization customization = new AndroidCustomization(getApplicationContext());
        return customization.isSwrveAppIdSet();
    }

    @Override
    public void onNewToken(@NonNull String token) {

        super.onNewToken(token);

        if (isSwrveEnabled()) {
            SwrveSDK.setRegistrationId(token);
        }
    }

    private void showNotification(RemoteMessage message) {
        RemoteMessage.Notification notification = message.getNotification();
        Bundle b = new Bundle();

        // Every data pair becomes a string extra, so the opened screen gets the same keys a data
        // message carries.
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            b.putString(entry.getKey(), entry.getValue());
        }

        Intent intent = new Intent(this, AndroidMainScreen.class);
        // CLEAR_TOP closes activities above an existing AndroidMainScreen in the task rather than
        // stacking another on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.replaceExtras(b);

        PendingIntent pendingIntent;
        // From Build.VERSION_CODES.S on, a PendingIntent must state its mutability, so
        // FLAG_MUTABLE is added there, and ONE_SHOT lets it fire once. A random request code keeps
        // each notification's PendingIntent distinct, since extras alone do not, so one message's
        // extras do not replace another's.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this,
                    SecureRandomUtils.nextRandomInt(), intent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_ONE_SHOT);
        } else {
            pendingIntent = PendingIntent.getActivity(this,
                    SecureRandomUtils.nextRandomInt(), intent, PendingIntent.FLAG_ONE_SHOT);
        }

        ChannelIdProvider channelIdProvider = ChannelIdProvider
                .create(this, new AndroidLocalization(this));
        String channelId = channelIdProvider
                .findChannelId(ChannelIdProvider.Channel.FIREBASE_NOTIFICATION_CHANNEL);

        // The title may be null when the payload has none; only the body was checked before this
        // point.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setSmallIcon(2131231539)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification uses id 0, so a new one replaces the one currently shown.
        int id = 0;
        notificationManager.notify(id, notificationBuilder.build());
    }
}
