package com.gallavio.folder.model

import json.JsonKey
import java.io.Serializable

/**
 * success is a String here, as in FolderDeleteLinksResponse, not a Boolean.
 */
data class UpdateTokenResponse(
    @field:JsonKey("success") val success: String
) : Serializable
