/*
 * Wraps parsed timeline periods; periods is null when the JSON lacks that key.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class TimelineResponse(
        @SerializedName("periods")
        val periods: List<Period>? = null) : Serializable
