package com.gallavio.profile.model

import fj.c_2
import java.io.Serializable

/**
 * Pairs a field name with whether that field may be edited.
 */
data class Field(
    @c_2("name")
    val name: String,
    @c_2("editable")
    val editable: Boolean
): Serializable {
}
