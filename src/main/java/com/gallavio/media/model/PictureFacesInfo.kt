package com.gallavio.media.model

import fj.c_2
import java.io.Serializable

/**
 * Pairs a picture id with its faces count; the count is not range-checked.
 */
data class PictureFacesInfo(

    @c_2("id")
    val id: Long,

    @c_2("faces")
    val faces: Int

) : Serializable
