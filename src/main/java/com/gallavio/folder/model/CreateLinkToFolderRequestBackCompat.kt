/*
 * Folder link request without expirationDate, where notifyused defaults to false and
 * subfolderaccess defaults to true.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Unlike the other options, those two are serialized even when the caller leaves them unset.
 */
data class CreateLinkToFolderRequestBackCompat(

    @SerializedName("allowchanges")
    val allowchanges: Boolean? = null,
    @SerializedName("expires")
    val expires: Long? = null,
    @SerializedName("folderid")
    val folderid: Long,
    @SerializedName("maxusages")
    val maxusages: Int? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("notifyused")
    val notifyused: Boolean? = false,
    @SerializedName("password")
    val password: String? = null,
    @SerializedName("subfolderaccess")
    val subfolderaccess: Boolean? = true

) : Serializable
