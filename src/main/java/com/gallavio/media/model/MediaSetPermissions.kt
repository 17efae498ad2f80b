/*
 * Pairs a required password flag with two nullable expiry longs that constructor callers may omit.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MediaSetPermissions(
    @SerializedName("password")
    val password: Boolean,

    @SerializedName("expires")
    val expires: Long? = null,

    @SerializedName("expiration_date")
    val expirationDate: Long? = null
) : Serializable
