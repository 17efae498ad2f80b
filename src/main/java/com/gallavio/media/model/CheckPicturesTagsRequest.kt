package com.gallavio.media.model

import fj.c_2
import java.io.Serializable

/**
 * Wraps the picture ids for which the check tags operation is requested
 *
 */
data class CheckPicturesTagsRequest(
	/**
	 * The id of the pictures
	 */
	@c_2("ids")
	val ids: List<Long>
) : Serializable
