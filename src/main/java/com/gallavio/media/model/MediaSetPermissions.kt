package com.gallavio.media.model

import fj.c_2
import java.io.Serializable

/**
 * Only password must be given; expires and expirationDate default to null.
 */
data class MediaSetPermissions(
    @c_2("password")
    val password: Boolean,

    @c_2("expires")
    val expires: Long? = null,

    @c_2("expiration_date")
    val expirationDate: Long? = null
) : Serializable
