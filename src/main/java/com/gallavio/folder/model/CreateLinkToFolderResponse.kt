package com.gallavio.folder.model

import fj.c_2

import java.io.Serializable

/**
 * success is typed as String, not Boolean.
 */
data class CreateLinkToFolderResponse(
    @c_2("id")
    val id: Int,
    @c_2("success")
    val success: String,
    @c_2("url")
    val url: String
) : Serializable
