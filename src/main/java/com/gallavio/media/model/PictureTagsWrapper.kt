package com.gallavio.media.model

import fj.c_2
import java.io.Serializable

/**
 * Holds every tag for one pictureId; an empty tags list is accepted.
 */
data class PictureTagsWrapper(
    @c_2("pictureId")
    val pictureId: Long,

    @c_2("tags")
    val tags: List<PictureTagInfo>

) : Serializable
