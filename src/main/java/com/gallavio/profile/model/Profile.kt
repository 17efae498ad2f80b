package com.gallavio.profile.model

import fj.c_2
import java.io.Serializable

/**
 * The fields list is never null, though it may be empty.
 */
data class Profile(
    @c_2("fields")
    val fields: List<Field>

) : Serializable
