package app.contacts.sync;

import android.app.Notification;
import android.content.Context;

/**
 * Creates notifications for a given context.
 */
public interface NotificationFactory {

    /**
     * Creates a notification based on the provided context.
     *
     * @param context The Android {@link Context}.
     * @return A {@link Notification} instance.
     */
    Notification createNotification(Context context);
}
