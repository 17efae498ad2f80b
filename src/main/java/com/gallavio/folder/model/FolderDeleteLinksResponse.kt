/*
 * Gson fills this from the JSON keys success, kept as text, and deletedcount, an integer.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName as JsonKey
import java.io.Serializable

data class FolderDeleteLinksResponse(
    @field:JsonKey("success") val success: String,
    @field:JsonKey("deletedcount") val deletedcount: Int
) : Serializable
