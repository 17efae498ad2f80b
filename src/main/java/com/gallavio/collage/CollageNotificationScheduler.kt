/*
 * Implements the notifier's trigger by forwarding the delay unchanged to the collage object
 * obtained from PlatformLocator.
 */
package com.gallavio.collage

import app.dialog.PlatformLocator

class CollageNotificationScheduler : CollageNotifier.NotificationTrigger {

    override fun scheduleNotification(delayMillis: Long) {
        PlatformLocator.getCollage().scheduleNotification(delayMillis)
    }
}
