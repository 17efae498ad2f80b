/*
 * Gson request body carrying the ids of the media links to delete.
 */
package com.gallavio.dorlevan.sapi

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class DeleteMediaLinksRequest(
    @SerializedName("ids") val linkIds: List<Long>
) : Serializable
