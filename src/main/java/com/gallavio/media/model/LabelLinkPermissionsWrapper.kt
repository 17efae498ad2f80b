package com.gallavio.media.model

import fj.c_2
import java.io.Serializable

/**
 * Wraps the permissions to be set to a label sharing link
 *
 */
data class LabelLinkPermissionsWrapper(
	/**
	 * The label id
	 */
	@c_2("labelid")
	val labelId: Long,

	@c_2("password")
	val password: String? = null,

	@c_2("expires")
	val expires: Long? = null,

	@c_2("expiration_date")
	val expirationDate: Long? = null
) : Serializable
