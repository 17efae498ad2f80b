package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * The folders of a folder reply (root, list or get).
 */
data class FolderWrapper(
    @SerializedName("folders")
    val folders: List<Folder>
) : Serializable
