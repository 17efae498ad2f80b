/*
 * Request body carrying tag lists for many pictures under JSON key pictures.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SavePicturesTagsRequest(

    @SerializedName("pictures")
    val pictures: List<PictureTagsWrapper>

) : Serializable
