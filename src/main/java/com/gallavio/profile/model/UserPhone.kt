/*
 * Holds one phone entry parsed by Gson from JSON, with each field bound to the key named in its
 * SerializedName annotation.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Implements java.io.Serializable, so an instance can be written out whole with Java
 * serialization.
 */
data class UserPhone(
	@field:SerializedName("active")
	val active: Boolean,
	@field:SerializedName("carrierid")
	val carrierid: Int,
	@field:SerializedName("converttmz")
	val converttmz: Int,
	@field:SerializedName("countrya2")
	val countrya2: String,
	@field:SerializedName("deviceid")
	val deviceid: Int,
	@field:SerializedName("modelid")
	val modelid: Int,
	@field:SerializedName("phonenumber")
	val phonenumber: String
) : Serializable
