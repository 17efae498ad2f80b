package com.gallavio.folder.model

import fj.c_2

import java.io.Serializable

/**
 * All itemIds go to the single folderId in one request.
 */
data class AddToFolderRequest(

    @c_2("items")
    val itemIds: List<Long>,
    @c_2("folderid")
    val folderId: Long

) : Serializable
