/*
 * Wraps a single Profile under the JSON key "profile" for Gson.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ProfileFieldsWrapper(
    @SerializedName("profile")
    val profile: Profile
) : Serializable
