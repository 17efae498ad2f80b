package com.gallavio.profile.model

import fj.c_2
import java.io.Serializable

/**
 * Unlike EmailRequestWrapper, this holds a full Email with status and principal.
 */
data class EmailWrapper(
    @c_2("email")
    val email: Email
): Serializable {
}
