package com.gallavio.profile.model

import fj.c_2

import java.io.Serializable

/**
 * phones is nullable, unlike emails and roles, so callers must null-check it.
 */
data class UserProfile(
	@field:c_2("emails")
	val emails: List<Any>,
	@field:c_2("generic")
	val generic: GenericProfileInfo,
	@field:c_2("phones")
	val phones: List<UserPhone>?,
	@field:c_2("roles")
	val roles: List<UserRole>
) : Serializable
