package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Wraps the picture ids for which the check tags operation is requested
 *
 */
data class CheckPicturesTagsRequest(
	/**
	 * The id of the pictures
	 */
	@SerializedName("ids")
	val ids: List<Long>
) : Serializable
