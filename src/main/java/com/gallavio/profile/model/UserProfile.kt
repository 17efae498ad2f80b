/*
 * Holds a user's emails, generic info, phones and roles from JSON; only phones may be null.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class UserProfile(
	@field:SerializedName("emails")
	val emails: List<Any>,
	@field:SerializedName("generic")
	val generic: GenericProfileInfo,
	@field:SerializedName("phones")
	val phones: List<UserPhone>?,
	@field:SerializedName("roles")
	val roles: List<UserRole>
) : Serializable
