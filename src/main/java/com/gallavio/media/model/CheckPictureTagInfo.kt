/*
 * One entry of CheckPicturesTagsResponse.pictures: a picture id and its tagged flag, mapped by
 * Gson.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName

data class CheckPictureTagInfo(

	@SerializedName("id")
	val id: Long,

	@SerializedName("isTagged")
	val isTagged: Boolean
)
