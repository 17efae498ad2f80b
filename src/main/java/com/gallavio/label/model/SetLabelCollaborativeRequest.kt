/*
 * Request body pairing a label id with the collaborative flag value to set.
 */
package com.gallavio.label.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class SetLabelCollaborativeRequest(
    @SerializedName("labelid")
    var labelId: Long,
    @SerializedName("collaborative")
    var collaborative: Boolean
) : Serializable
