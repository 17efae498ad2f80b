package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Wraps the media ids for a sharing link; description, password and expiry default to null.
 */
data class MediaItemsLinkPermissionsWrapper(
	/**
	 * The list of media ids
	 */
	@SerializedName("items")
	val itemsIds: List<Long>,

	/**
	 * The potential description for the sharing link
	 */
	@SerializedName("description")
	val description: String? = null,

	@SerializedName("password")
	val password: String? = null,

	@SerializedName("expires")
	val expires: Long? = null,

	@SerializedName("expiration_date")
	val expirationDate: Long? = null
) : Serializable
