/*
 * Links one picture id to its tags; its JSON key is camelCase pictureId.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PictureTagsWrapper(
    @SerializedName("pictureId")
    val pictureId: Long,

    @SerializedName("tags")
    val tags: List<PictureTagInfo>

) : Serializable
