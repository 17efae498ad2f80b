/*
 * Looks up Android notification channels for a fixed set of Channel constants and creates each
 * channel with the system the first time it is requested. Below Android O both public methods
 * return null, because channels do not exist there. The channel text comes from the
 * MessageResolver under a key suffixed with the channel id. Instances hold only the application
 * context, obtained in create.
 */
package com.gallavio.domain.service.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import app.localization.MessageResolver;

import static android.app.NotificationManager.IMPORTANCE_DEFAULT;
import static android.app.NotificationManager.IMPORTANCE_LOW;
import static android.content.Context.NOTIFICATION_SERVICE;

public class ChannelIdProvider {

    private final Context context;
    private final MessageResolver stringProvider;


    private ChannelIdProvider(Context context, MessageResolver stringProvider) {
        this.context = context;
        this.stringProvider = stringProvider;
    }

    public static ChannelIdProvider create(Context context, MessageResolver stringProvider) {
        // The application context is stored so this object never keeps an activity alive.
        return new ChannelIdProvider(context.getApplicationContext(), stringProvider);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    }


    /**
     * Returns the registered channel, creating it with its enum importance when the system has
     * none with that id.
     */
    public NotificationChannel getOrCreateChannel(Channel channel) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        NotificationManager notificationManager = getNotificationManager();
        // An existing channel is left as it is, so this code never changes the text or importance
        // of a channel that was already created.
        if (notificationManager.getNotificationChannel(Channel.getChannelId(channel)) == null) {
            // The resolved text is passed as the channel's name, which the NotificationChannel
            // constructor takes as its second argument.
            String description = stringProvider.getStringWithSuffix("notification_channel_description", Channel.getChannelId(channel));
            notificationManager.createNotificationChannel(new NotificationChannel(
                    Channel.getChannelId(channel),
                    description,
                    Channel.getImportance(channel)));
        }

        // Reads the channel back from the manager, so the caller gets the system's registered
        // instance.
        return notificationManager.getNotificationChannel(Channel.getChannelId(channel));
    }

    /**
     * Returns the channel's id after making sure the channel exists, or null below Android O.
     */
    public String findChannelId(Channel channel) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        NotificationChannel notificationChannel = getOrCreateChannel(channel);

        return notificationChannel != null ? notificationChannel.getId() : null;
    }

    /**
     * Notification channels with their ids and importance. Assigned ID should not be duplicated with another one,
     * but IMPORTANCE could be duplicated.
     */
    public enum Channel {
        DEFAULT_NOTIFICATION_CHANNEL("defaultNotificationChannel", IMPORTANCE_DEFAULT),
        CONTACTS_SYNC_NOTIFICATION_CHANNEL("contacts_sync_notification", IMPORTANCE_LOW),
        MUSIC_PLAYER_NOTIFICATION_CHANNEL("music_player_notification", IMPORTANCE_LOW),
        UPLOAD_TRANSFER_NOTIFICATION_CHANNEL("upload_transfer_notification", IMPORTANCE_LOW),
        DOWNLOAD_TRANSFER_NOTIFICATION_CHANNEL("download_transfer_notification", IMPORTANCE_LOW),
        SYNC_IN_PROGRESS_CHANNEL("sync_in_progress", IMPORTANCE_LOW),
        FIREBASE_NOTIFICATION_CHANNEL("remote_notifications", IMPORTANCE_DEFAULT),
        AUTO_IMPORT_TROUBLE_NOTIFICATION_CHANNEL("auto_import_trouble_notification", IMPORTANCE_DEFAULT),
        ROAMING_SAVER_NOTIFICATION_CHANNEL("roaming_saver_notification", IMPORTANCE_DEFAULT),
        NEW_PIC_OF_THE_DAY_NOTIFICATION_CHANNEL("new_pic_of_the_day_notification", IMPORTANCE_DEFAULT),
        FEATURE_INVITATION_NOTIFICATION_CHANNEL("feature_invitation_notification", IMPORTANCE_DEFAULT),
        NEW_CONTENT_SHARED_NOTIFICATION_CHANNEL("new_content_shared_notification", IMPORTANCE_DEFAULT),
        STATUS_NOTIFICATIONS_NOTIFICATION_CHANNEL("status_notifications_notification", IMPORTANCE_DEFAULT),
        HIGHLIGHTS_NOTIFICATION_CHANNEL("highlights_notifications", IMPORTANCE_DEFAULT),
        PUZZLE_NOTIFICATION_CHANNEL("puzzle_notification", IMPORTANCE_DEFAULT),
        COLLAGE_NOTIFICATION_CHANNEL("collage_notification", IMPORTANCE_DEFAULT),
        BACKUP_MISSING_PERMISSION_NOTIFICATION_CHANNEL("backup_missing_permission_notification", IMPORTANCE_DEFAULT)
        ;

        /**
         * The id under which the system stores the channel. Changing it makes a new channel rather
         * than renaming the existing one.
         */
        private final String channelId;
        /**
         * Used only when the channel is first created; see getOrCreateChannel.
         */
        private final int importance;

        Channel(String id, int importance) {
            this.channelId = id;
            this.importance = importance;
        }

        /**
         * Package-private static accessors used by ChannelIdProvider.
         */
        static String getChannelId(Channel channel) {
            return channel.channelId;
        }

        static int getImportance(Channel channel) {
            return channel.importance;
        }
    }
}
