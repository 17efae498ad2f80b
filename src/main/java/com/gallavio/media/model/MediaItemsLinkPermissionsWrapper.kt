package com.gallavio.media.model

import fj.c_2
import java.io.Serializable

/**
 * Wraps the media ids for a sharing link; description, password and expiry default to null.
 */
data class MediaItemsLinkPermissionsWrapper(
	/**
	 * The list of media ids
	 */
	@c_2("items")
	val itemsIds: List<Long>,

	/**
	 * The potential description for the sharing link
	 */
	@c_2("description")
	val description: String? = null,

	@c_2("password")
	val password: String? = null,

	@c_2("expires")
	val expires: Long? = null,

	@c_2("expiration_date")
	val expirationDate: Long? = null
) : Serializable
