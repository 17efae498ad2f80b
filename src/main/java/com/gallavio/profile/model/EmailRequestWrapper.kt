package com.gallavio.profile.model

import fj.c_2
import java.io.Serializable

/**
 * Holds EmailRequest, not Email, so it carries only an address.
 */
data class EmailRequestWrapper(
    @c_2("email")
    val email: EmailRequest
) : Serializable
