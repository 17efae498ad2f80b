/*
 * One change entry that carries only its type string from JSON "type".
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SingleTypeChanges(
    @SerializedName("type")
    val type: String
) : Serializable
