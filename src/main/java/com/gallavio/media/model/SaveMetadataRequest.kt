/*
 * Metadata update keyed by guid, sent as JSON id; name and favorite are nullable.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SaveMetadataRequest(
    @SerializedName("id")
    val guid: Long,

    @SerializedName("name")
    val name: String?,

    @SerializedName("favorite")
    val favorite: Boolean?
) : Serializable
