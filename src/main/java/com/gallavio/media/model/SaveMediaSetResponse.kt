/*
 * Reads the saved set's JSON id into setId, alongside its url string.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SaveMediaSetResponse(
    @SerializedName("id")
    val setId: Long,

    @SerializedName("url")
    val url: String

) : Serializable
