/*
 * Gson request body for creating a link to a folder; only folderid is required, and every other
 * option defaults to null.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * With Gson's default settings, null fields are left out of the JSON, so unset options are not
 * sent.
 */
data class CreateLinkToFolderRequest(

    @SerializedName("allowchanges")
    val allowchanges: Boolean? = null,
    @SerializedName("expires")
    val expires: Long? = null,
    @SerializedName("expiration_date")
    val expirationDate: Long? = null,
    @SerializedName("folderid")
    val folderid: Long,
    @SerializedName("maxusages")
    val maxusages: Int? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("notifyused")
    val notifyused: Boolean? = null,
    @SerializedName("password")
    val password: String? = null,
    @SerializedName("subfolderaccess")
    val subfolderaccess: Boolean? = null

) : Serializable
