/*
 * Pairs a field name with an editable flag, mapped to JSON by Gson.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Field(
    @SerializedName("name")
    val name: String,
    @SerializedName("editable")
    val editable: Boolean
): Serializable {
}
