/*
 * Request body that sends one token string under the JSON key "token".
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UpdateTokenRequestWrapper(
    @SerializedName("token")
    val token: String
) : Serializable
