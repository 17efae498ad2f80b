/*
 * Holds folder ids for link deletion, written by Gson under the key folderids.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName as JsonKey
import java.io.Serializable

data class FolderDeleteLinksRequest(
    @field:JsonKey("folderids") val folderids: List<Long>
) : Serializable
