/*
 * Request body carrying face counts for many pictures under JSON key pictures.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SavePicturesFacesCountRequest(

    @SerializedName("pictures")
    val pictures: List<PictureFacesInfo>

) : Serializable
