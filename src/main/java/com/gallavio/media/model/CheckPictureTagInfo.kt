package com.gallavio.media.model

import fj.c_2

/**
 * One entry per picture in a check tags response, keyed by id.
 */
data class CheckPictureTagInfo(

	@c_2("id")
	val id: Long,

	@c_2("isTagged")
	val isTagged: Boolean
)
