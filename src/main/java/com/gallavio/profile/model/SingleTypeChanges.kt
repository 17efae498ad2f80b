package com.gallavio.profile.model

import fj.c_2
import java.io.Serializable

/**
 * Holds only the type name, with no id lists attached.
 */
data class SingleTypeChanges(
    @c_2("type")
    val type: String
) : Serializable
