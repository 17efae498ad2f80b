/*
 * Time-bounded feature definition from the server, with an optional card and notification.
 */
package com.gallavio.jalrinix.model

import com.gallavio.client.controller.NotificationTriggerFactory

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date

import org.joda.time.DateTime

data class JalriNix(
        @SerializedName("startDate")
        val startDate: Date,
        @SerializedName("endDate")
        val endDate: Date,
        @SerializedName("name")
        val name: String,
        @SerializedName("card")
        val card: CustomCard?,
        @SerializedName("notification")
        val notification: CustomNotification?
) : Serializable {
    /**
     * Recomputed from name on every access; an unrecognized name yields null.
     */
    val featureType: NotificationTriggerFactory.Type?
        get() = NotificationTriggerFactory.fromKey(name)

    fun isActive(): Boolean {
        val currentDate = DateTime.now().toDate()
        // Inclusive at both ends, so the current time counts as active when it equals either
        // startDate or endDate.
        return currentDate >= startDate && currentDate <= endDate
    }

    /**
     * Only the CUSTOM type needs checking: it requires both card and notification to be non-null
     * and localized for lang. Every other type, including a null featureType, is valid.
     */
    fun isValid(lang: String): Boolean {
        if (featureType == NotificationTriggerFactory.Type.CUSTOM) {
            return card?.isLocalizedFor(lang) == true &&
                    notification?.isLocalizedFor(lang) == true
        }
        return true
    }
}
