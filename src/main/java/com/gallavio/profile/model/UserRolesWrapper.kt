/*
 * Wraps a list of UserRole objects under the JSON key roles.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class UserRolesWrapper(
	@field:SerializedName("roles")
	val roles: List<UserRole>
) : Serializable
