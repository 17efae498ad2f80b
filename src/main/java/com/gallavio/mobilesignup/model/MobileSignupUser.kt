/*
 * Holds a mobile signup account's fields; Gson writes each under its lowercase annotated key, such
 * as phoneNumber as "phonenumber". Only countryA2 may be null; every other field must be given at
 * construction.
 */
package com.gallavio.mobilesignup.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class MobileSignupUser(
    @SerializedName("userid")
    val userId: String,
    @SerializedName("phonenumber")
    val phoneNumber: String,
    @SerializedName("password")
    val password: String,
    @SerializedName("platform")
    val platform: String,
    @SerializedName("countrya2")
    val countryA2: String?,
    @SerializedName("timezone")
    val timezone: String,
    @SerializedName("l10n")
    val l10n: String,
    @SerializedName("manufacturer")
    val manufacturer: String,
    @SerializedName("model")
    val model: String,
    @SerializedName("sendactivationcode")
    val sendActivationCode: Boolean
) : Serializable
