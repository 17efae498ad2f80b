/*
 * Describes one tag by name and external id, serialized under key external_id.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PictureTagInfo(
    @SerializedName("name")
    val name: String,

    @SerializedName("external_id")
    val externalId: String

) : Serializable
