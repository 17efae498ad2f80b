/*
 * Describes a shared link's cover item: its id, its media type and a name that may be null, as
 * Gson maps them from JSON.
 */
package com.gallavio.dorlevan.model

import com.gallavio.media.model.Item
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MediaSharedLinkCover(
        @SerializedName("id")
        val itemId: Long,
        @SerializedName("name")
        val itemName: String?,
        @SerializedName("type")
        val itemMediaType: Item.MediaType
) : Serializable
