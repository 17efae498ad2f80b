/*
 * Holds folder ids that Gson writes under the JSON key ids.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName as JsonKey
import java.io.Serializable

data class GetFoldersRequest(
    @field:JsonKey("ids") val ids: List<Long>
) : Serializable
