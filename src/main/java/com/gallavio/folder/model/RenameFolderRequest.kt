package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Saves an existing folder under a new name.
 */
data class RenameFolderRequest(
    @SerializedName("id")
    val id: Long,
    @SerializedName("name")
    val name: String
) : Serializable
