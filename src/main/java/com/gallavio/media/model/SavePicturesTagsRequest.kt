package com.gallavio.media.model

import fj.c_2
import java.io.Serializable

/**
 * Sends tags for many pictures at once, one PictureTagsWrapper per picture.
 */
data class SavePicturesTagsRequest(

    @c_2("pictures")
    val pictures: List<PictureTagsWrapper>

) : Serializable
