package com.gallavio.profile.model

import fj.c_2
import java.io.Serializable

/**
 * Holds one token string, which is never null.
 */
data class UpdateTokenRequestWrapper(
    @c_2("token")
    val token: String
) : Serializable
