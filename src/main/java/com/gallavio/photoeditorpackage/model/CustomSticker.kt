package com.gallavio.photoeditorpackage.model

import java.io.Serializable
import qg.c_2

/**
 * Nested assets are Serializable too, so a sticker serializes whole.
 */
class CustomSticker(
    @field:c_2("id") val id: String,
    @field:c_2("coverURL") val cover: String,
    @field:c_2("assets") val assets: List<Asset>
) : Serializable {

    class Asset(@field:c_2("url") val url: String) : Serializable
}
