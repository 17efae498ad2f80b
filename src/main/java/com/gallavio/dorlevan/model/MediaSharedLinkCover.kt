package com.gallavio.dorlevan.model

import com.gallavio.media.model.Item
import fj.c_2
import java.io.Serializable

/**
 * This is Serializable because MediaSharedLink holds it. itemName may be null.
 */
data class MediaSharedLinkCover(
        @c_2("id")
        val itemId: Long,
        @c_2("name")
        val itemName: String?,
        @c_2("type")
        val itemMediaType: Item.MediaType
) : Serializable
