/*
 * Gson request body listing the item ids to share, serialized as "fdoids".
 */
package com.gallavio.family.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class PostToFamilyRequest(
        @SerializedName("fdoids")
        val itemIds: List<Long>
) : Serializable
