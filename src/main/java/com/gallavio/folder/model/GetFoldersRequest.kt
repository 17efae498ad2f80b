package com.gallavio.folder.model

import json.JsonKey
import java.io.Serializable

/**
 * Java serialization of this request also needs the ids list to be serializable.
 */
data class GetFoldersRequest(
    @field:JsonKey("ids") val ids: List<Long>
) : Serializable
