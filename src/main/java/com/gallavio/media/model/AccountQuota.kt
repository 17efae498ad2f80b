package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Contains the quota information of an account
 *
 */
data class AccountQuota(
	/**
	 * The quota of the account
	 */
	@SerializedName("quota")
	val quota: Long?,

	/**
	 * The used quota in the account
	 */
	@SerializedName("used")
	val used: Long,

	/**
	 * The size of the soft deleted items in the account
	 */
	@SerializedName("softdeleted")
	val softdeleted: Long,

	/**
	 * Tells if an account quota is unlimited
	 */
	@SerializedName("nolimit")
	val isUnlimited: Boolean
) : Serializable
