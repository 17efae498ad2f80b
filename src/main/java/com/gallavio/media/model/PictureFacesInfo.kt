/*
 * Pairs one picture id with its face count for JSON exchange.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PictureFacesInfo(

    @SerializedName("id")
    val id: Long,

    @SerializedName("faces")
    val faces: Int

) : Serializable
