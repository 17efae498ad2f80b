/*
 * Lists permission changes for the set with the given id; password, expires and expiration_date
 * are optional and default to null.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class UpdatePermissionsWrapper(
    @SerializedName("id")
    val setId: Long,
    @SerializedName("password")
    val password: String? = null,
    @SerializedName("expires")
    val expires: Long? = null,
    @SerializedName("expiration_date")
    val expirationDate: Long? = null) : Serializable
