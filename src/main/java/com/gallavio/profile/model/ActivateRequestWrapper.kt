package com.gallavio.profile.model

import fj.c_2
import java.io.Serializable

/**
 * Holds exactly one non-null ActivateUser under the annotated key "user".
 */
data class ActivateRequestWrapper(
    @c_2("user")
    val user: ActivateUser
): Serializable
