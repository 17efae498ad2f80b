/*
 * A sticker set read from JSON: an id, a cover image URL, and a list of assets that each carry a
 * single image URL.
 */
package com.gallavio.photoeditorpackage.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

class CustomSticker(
    @field:SerializedName("id") val id: String,
    @field:SerializedName("coverURL") val cover: String,
    @field:SerializedName("assets") val assets: List<Asset>
) : Serializable {

    class Asset(@field:SerializedName("url") val url: String) : Serializable
}
