/*
 * Groups a list of Long ids under one period string for JSON mapping.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Period(
    @SerializedName("period")
    val period: String,

    @SerializedName("ids")
    val ids: List<Long>
) : Serializable
