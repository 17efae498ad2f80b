/*
 * Gson request body naming the item ids to add and the target folder.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class AddToFolderRequest(

    @SerializedName("items")
    val itemIds: List<Long>,
    @SerializedName("folderid")
    val folderId: Long

) : Serializable
