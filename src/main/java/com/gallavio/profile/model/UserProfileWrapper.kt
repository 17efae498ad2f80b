package com.gallavio.profile.model

import fj.c_2

import java.io.Serializable

/**
 * Serializing this also serializes UserProfile and everything it holds.
 */
data class UserProfileWrapper(
	@field:c_2("user")
	val user: UserProfile
) : Serializable
