/*
 * Lists of Long ids, where JSON keys N, U and D become new, updated and deleted; a missing key
 * stays null.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SourceTypeChanges(
    @SerializedName("N")
    val new: List<Long>? = null,
    @SerializedName("U")
    val updated: List<Long>? = null,
    @SerializedName("D")
    val deleted: List<Long>? = null
) : Serializable
