/*
 * Holds a file's metadata, written by Gson under lowercase keys; dates travel as preformatted
 * strings, and guid goes under the key id, which Gson drops by default when null.
 */
package com.gallavio.upload.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class UploadSaveMetadataRequest(
    @SerializedName("name")
    val name: String,
    @SerializedName("creationdate")
    val creationDate: String,
    @SerializedName("modificationdate")
    val modificationDate: String,
    @SerializedName("contenttype")
    val contentType: String,
    @SerializedName("size")
    val size: Long,
    @SerializedName("clientproperties")
    val clientProperties: List<ClientProperty>,
    @SerializedName("folderid")
    val folderId: Long,
    @SerializedName("favorite")
    val favorite: Boolean,
    @SerializedName("id")
    val guid: Long?
) : Serializable
