package com.gallavio.profile.model

import fj.c_2
import java.io.Serializable

/**
 * Carries only the address; status and principal exist only on Email.
 */
data class EmailRequest(
    @c_2("address")
    val address: String
) : Serializable
