package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Wraps the information returned by a check tag request
 *
 */
data class CheckPicturesTagsResponse(
	/**
	 * The info for each picture
	 */
	@SerializedName("pictures")
	val pictures: List<CheckPictureTagInfo>
) : Serializable
