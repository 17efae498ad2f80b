package com.gallavio.media.model

import fj.c_2
import java.io.Serializable

/**
 * Wraps the media set permissions returned by the server, for a list of sets
 *
 */
data class GetMediaSetPermissionsWrapper(
	/**
	 * The list of sets
	 */
	@c_2("sets")
	val sets: List<MediaSetPermissions>) : Serializable
