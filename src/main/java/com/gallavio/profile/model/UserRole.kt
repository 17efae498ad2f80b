/*
 * Holds one role, identified only by its name string.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class UserRole(
	@field:SerializedName("name")
	val name: String
) : Serializable {
	/**
	 * True only when name exactly equals noquota; the comparison is case-sensitive.
	 */
	val isNoQuota: Boolean
		get() = "noquota" == name
}
