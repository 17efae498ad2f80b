/*
 * Carries a username and activation code, written by Gson under the keys "username" and
 * "activationcode".
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ActivateUser(
    @SerializedName("username")
    val username: String,
    @SerializedName("activationcode")
    val activationCode: String
) : Serializable
