package com.gallavio.folder.model

import fj.c_2

import java.io.Serializable

/**
 * Several ids go in one request; an empty list is sent unchanged.
 */
data class DeleteFolderRequest(
    @c_2("ids")
    val ids: List<Long>
) : Serializable
