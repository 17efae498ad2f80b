package com.gallavio.folder.model

import fj.c_2

import java.io.Serializable

/**
 * Only folderid is required; every other field defaults to null, unlike the back-compat variant,
 * which presets notifyused and subfolderaccess.
 */
data class CreateLinkToFolderRequest(

    @c_2("allowchanges")
    val allowchanges: Boolean? = null,
    @c_2("expires")
    val expires: Long? = null,
    @c_2("expiration_date")
    val expirationDate: Long? = null,
    @c_2("folderid")
    val folderid: Long,
    @c_2("maxusages")
    val maxusages: Int? = null,
    @c_2("name")
    val name: String? = null,
    @c_2("notifyused")
    val notifyused: Boolean? = null,
    @c_2("password")
    val password: String? = null,
    @c_2("subfolderaccess")
    val subfolderaccess: Boolean? = null

) : Serializable
