/*
 * Request body naming label ids and origins, serialized under the keys labelids and origin.
 */
package com.gallavio.label.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class GetLabelRequest(
    @SerializedName("labelids")
    var labelids: List<Long>,
    @SerializedName("origin")
    val origins: List<String>
) : Serializable
