package com.gallavio.media.model

import fj.c_2
import java.io.Serializable

/**
 * Contains the quota information of an account
 *
 */
data class AccountQuota(
	/**
	 * The quota of the account
	 */
	@c_2("quota")
	val quota: Long?,

	/**
	 * The used quota in the account
	 */
	@c_2("used")
	val used: Long,

	/**
	 * The size of the soft deleted items in the account
	 */
	@c_2("softdeleted")
	val softdeleted: Long,

	/**
	 * Tells if an account quota is unlimited
	 */
	@c_2("nolimit")
	val isUnlimited: Boolean
) : Serializable
