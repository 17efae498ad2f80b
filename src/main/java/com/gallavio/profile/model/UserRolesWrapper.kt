package com.gallavio.profile.model

import fj.c_2

import java.io.Serializable

/**
 * Carries roles alone, without the rest of UserProfile; the list is non-null.
 */
data class UserRolesWrapper(
	@field:c_2("roles")
	val roles: List<UserRole>
) : Serializable
