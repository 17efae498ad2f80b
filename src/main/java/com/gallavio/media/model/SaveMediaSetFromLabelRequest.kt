/*
 * Request body nesting a LabelLinkPermissionsWrapper under the single JSON key set.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SaveMediaSetFromLabelRequest(
    @SerializedName("set")
    val set: LabelLinkPermissionsWrapper
) : Serializable
