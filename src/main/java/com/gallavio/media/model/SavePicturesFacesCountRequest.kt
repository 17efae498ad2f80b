package com.gallavio.media.model

import fj.c_2
import java.io.Serializable

/**
 * Sends many PictureFacesInfo entries at once; an empty list is not rejected here.
 */
data class SavePicturesFacesCountRequest(

    @c_2("pictures")
    val pictures: List<PictureFacesInfo>

) : Serializable
