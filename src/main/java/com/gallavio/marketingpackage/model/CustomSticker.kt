/*
 * Gson model for a sticker set made of an id, a cover image URL and a list of asset image URLs.
 */
package com.gallavio.marketingpackage.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class CustomSticker(
    @field:SerializedName("id") val id: String,
    @field:SerializedName("coverURL") val cover: String,
    @field:SerializedName("assets") val assets: List<Asset>,
) : Serializable {

    class Asset(
        @field:SerializedName("url") val url: String,
    ) : Serializable
}
