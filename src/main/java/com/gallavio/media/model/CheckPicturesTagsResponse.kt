package com.gallavio.media.model

import fj.c_2
import java.io.Serializable

/**
 * Wraps the information returned by a check tag request
 *
 */
data class CheckPicturesTagsResponse(
	/**
	 * The info for each picture
	 */
	@c_2("pictures")
	val pictures: List<CheckPictureTagInfo>
) : Serializable
