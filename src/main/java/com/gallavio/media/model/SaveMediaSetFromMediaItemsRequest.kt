/*
 * Request body nesting a MediaItemsLinkPermissionsWrapper under the single JSON key set.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SaveMediaSetFromMediaItemsRequest(
    @SerializedName("set")
    val set: MediaItemsLinkPermissionsWrapper
) : Serializable
