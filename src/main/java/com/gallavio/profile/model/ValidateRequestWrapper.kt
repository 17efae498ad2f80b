/*
 * Nests a User object under the JSON key user for serialization.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ValidateRequestWrapper(
	@field:SerializedName("user")
	val user: User
) : Serializable
