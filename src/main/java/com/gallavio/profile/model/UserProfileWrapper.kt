/*
 * Wraps a UserProfile under the JSON key user, one level deep.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class UserProfileWrapper(
	@field:SerializedName("user")
	val user: UserProfile
) : Serializable
