/*
 * Holds a timeline query that Gson serializes to JSON under the annotated keys; all three
 * properties are non-null.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class TimelineRequest(
        @SerializedName("granularity")
        var granularity: String,
        @SerializedName("source")
        var source: String,
        @SerializedName("types")
        var types: List<String>) : Serializable
