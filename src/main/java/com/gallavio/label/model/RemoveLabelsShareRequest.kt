/*
 * Request body carrying several label ids under the labelids key.
 */
package com.gallavio.label.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class RemoveLabelsShareRequest(
    @SerializedName("labelids")
    var labelsIds: List<Long>
) : Serializable
