/*
 * Gson-mapped reply to a folder link request: link id, success as a string, and url.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class CreateLinkToFolderResponse(
    @SerializedName("id")
    val id: Int,
    @SerializedName("success")
    val success: String,
    @SerializedName("url")
    val url: String
) : Serializable
