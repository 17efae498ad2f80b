/*
 * Declares a contract for scheduling a notification after a delay given in milliseconds.
 */
package com.gallavio.collage

interface CollageNotificationDelayer {
    fun scheduleNotification(delayMillis: Long)
}
