package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Wraps the media set permissions returned by the server, for a list of sets
 *
 */
data class GetMediaSetPermissionsWrapper(
	/**
	 * The list of sets
	 */
	@SerializedName("sets")
	val sets: List<MediaSetPermissions>) : Serializable
