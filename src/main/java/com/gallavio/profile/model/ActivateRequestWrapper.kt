/*
 * Wraps an ActivateUser under the JSON key "user" for Gson serialization.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ActivateRequestWrapper(
    @SerializedName("user")
    val user: ActivateUser
): Serializable
