/*
 * Holds one shared media link as Gson reads it from JSON, each property mapped to a lowercase JSON
 * key by SerializedName.
 */
package com.gallavio.dorlevan.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The shared link screen reads only linkId and url from this class, when it builds its Intent.
 */
data class MediaSharedLink(
        @SerializedName("id")
        val linkId: Long,
        @SerializedName("creationdate")
        val creationDate: Long,
        @SerializedName("from")
        val itemsDateFrom: Long,
        @SerializedName("to")
        val itemsDateTo: Long,
        @SerializedName("numberofmedia")
        val itemsCount: Int,
        @SerializedName("cover")
        val cover: MediaSharedLinkCover,
        @SerializedName("url")
        val url: String
) : Serializable
