/*
 * Request body carrying a single label id under the labelid key.
 */
package com.gallavio.label.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class RemoveLabelShareRequest(
    @SerializedName("labelid")
    var labelId: Long
) : Serializable
