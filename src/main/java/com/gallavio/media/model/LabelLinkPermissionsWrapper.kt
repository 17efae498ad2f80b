package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Wraps the permissions to be set to a label sharing link
 *
 */
data class LabelLinkPermissionsWrapper(
	/**
	 * The label id
	 */
	@SerializedName("labelid")
	val labelId: Long,

	@SerializedName("password")
	val password: String? = null,

	@SerializedName("expires")
	val expires: Long? = null,

	@SerializedName("expiration_date")
	val expirationDate: Long? = null
) : Serializable
