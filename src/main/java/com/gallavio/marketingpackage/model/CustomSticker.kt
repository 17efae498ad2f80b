package com.gallavio.marketingpackage.model

import fj.c_2
import java.io.Serializable

/**
 * A sticker with a cover image and a list of asset URLs.
 */
class CustomSticker(
    @field:c_2("id") val id: String,
    @field:c_2("coverURL") val cover: String,
    @field:c_2("assets") val assets: List<Asset>,
) : Serializable {

    class Asset(
        @field:c_2("url") val url: String,
    ) : Serializable
}
