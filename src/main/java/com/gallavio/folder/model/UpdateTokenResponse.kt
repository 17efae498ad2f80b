/*
 * Gson fills its one success field, kept as text, from JSON.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName as JsonKey
import java.io.Serializable

data class UpdateTokenResponse(
    @field:JsonKey("success") val success: String
) : Serializable
