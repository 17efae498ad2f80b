/*
 * Gson request body listing the item ids to unshare, also serialized as "fdoids".
 */
package com.gallavio.family.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class RemoveFromFamilyRequest(
        @SerializedName("fdoids")
        val itemIds: List<Long>
) : Serializable
