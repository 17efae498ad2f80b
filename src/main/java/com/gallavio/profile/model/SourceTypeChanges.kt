package com.gallavio.profile.model

import fj.c_2
import java.io.Serializable

/**
 * Each list can be null or empty on its own, so check all three separately.
 */
data class SourceTypeChanges(
    @c_2("N")
    val new: List<Long>? = null,
    @c_2("U")
    val updated: List<Long>? = null,
    @c_2("D")
    val deleted: List<Long>? = null
) : Serializable
