/*
 * Gson model that holds the list of profile fields under the JSON key "fields".
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Profile(
    @SerializedName("fields")
    val fields: List<Field>

) : Serializable
