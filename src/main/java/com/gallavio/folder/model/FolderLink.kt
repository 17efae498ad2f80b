package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName as JsonKey
import java.io.Serializable

/**
 * Creates a new FolderLink object
 * @property allowchanges Whether changes are allowed through the link
 * @property createddate The link creation time
 * @property expires The link expiration time
 * @property folderid The identifier of the Folder that is being shared
 * @property id The identifier of the Folder Link
 * @property lastupdate The link last update time
 * @property maxusages The maximum number of usages allowed
 * @property name The name of the folder link
 * @property notifyused Whether a notification is sent on link usage
 * @property password Whether a password is set
 * @property subfolderaccess Whether subfolders are accessible through the link
 * @property url The URL of the link
 * @property usages The number of usages of the link
 * @property expirationDate The link expiration date
 */
data class FolderLink(
    @field:JsonKey("allowchanges") val allowchanges: Boolean,
    @field:JsonKey("createddate") val createddate: Long,
    @field:JsonKey("expires") val expires: Long? = null,
    @field:JsonKey("expiration_date") val expirationDate: Long? = null,
    @field:JsonKey("folderid") val folderid: Long,
    @field:JsonKey("id") val id: Long,
    @field:JsonKey("lastupdate") val lastupdate: Long,
    @field:JsonKey("maxusages") val maxusages: Int,
    @field:JsonKey("name") val name: String,
    @field:JsonKey("notifyused") val notifyused: Boolean,
    @field:JsonKey("password") val password: Boolean,
    @field:JsonKey("subfolderaccess") val subfolderaccess: Boolean,
    @field:JsonKey("url") val url: String,
    @field:JsonKey("usages") val usages: Int
) : Serializable
