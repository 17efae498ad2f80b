/*
 * Holds folder ids, a limit and a cursor for Gson, which leaves out a null cursor unless it is set
 * to write nulls.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName as JsonKey
import java.io.Serializable

data class FolderGetLinksRequest(
    @field:JsonKey("folderids") val folderids: List<Long>,
    @field:JsonKey("limit") val limit: Int,
    @field:JsonKey("cursor") val cursor: String?
) : Serializable
