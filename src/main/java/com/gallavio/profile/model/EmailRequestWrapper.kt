/*
 * Nests an EmailRequest under the JSON key "email" for Gson.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class EmailRequestWrapper(
    @SerializedName("email")
    val email: EmailRequest
) : Serializable
