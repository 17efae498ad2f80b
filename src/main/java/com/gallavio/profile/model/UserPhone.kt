package com.gallavio.profile.model

import fj.c_2

import java.io.Serializable

/**
 * Serializable, so every property must be serializable too; all here are primitives or strings.
 */
data class UserPhone(
	@field:c_2("active")
	val active: Boolean,
	@field:c_2("carrierid")
	val carrierid: Int,
	@field:c_2("converttmz")
	val converttmz: Int,
	@field:c_2("countrya2")
	val countrya2: String,
	@field:c_2("deviceid")
	val deviceid: Int,
	@field:c_2("modelid")
	val modelid: Int,
	@field:c_2("phonenumber")
	val phonenumber: String
) : Serializable
