package com.gallavio.profile.model

import fj.c_2

import java.io.Serializable

/**
 * Serializing this also serializes User, so User must be serializable.
 */
data class ValidateRequestWrapper(
	@field:c_2("user")
	val user: User
) : Serializable
