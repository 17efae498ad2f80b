package com.gallavio.upload.model

import fj.c_2

import java.io.Serializable

/**
 * Dates are passed as strings, not parsed here; guid is the only nullable field, so it may be
 * omitted.
 */
data class UploadSaveMetadataRequest(
    @c_2("name")
    val name: String,
    @c_2("creationdate")
    val creationDate: String,
    @c_2("modificationdate")
    val modificationDate: String,
    @c_2("contenttype")
    val contentType: String,
    @c_2("size")
    val size: Long,
    @c_2("clientproperties")
    val clientProperties: List<ClientProperty>,
    @c_2("folderid")
    val folderId: Long,
    @c_2("favorite")
    val favorite: Boolean,
    @c_2("id")
    val guid: Long?
) : Serializable
