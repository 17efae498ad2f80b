package com.gallavio.profile.model

import fj.c_2

import java.io.Serializable

data class UserRole(
	@field:c_2("name")
	val name: String
) : Serializable {
	/**
	 * Exact, case-sensitive match, so a name like "NoQuota" gives false.
	 */
	val isNoQuota: Boolean
		get() = "noquota" == name
}
