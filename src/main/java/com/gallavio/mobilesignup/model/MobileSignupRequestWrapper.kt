/*
 * Nests the signup user under a "user" key for Gson serialization.
 */
package com.gallavio.mobilesignup.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class MobileSignupRequestWrapper(
    @SerializedName("user")
    val user: MobileSignupUser
) : Serializable
