package com.gallavio.profile.model

import fj.c_2
import java.io.Serializable

/**
 * Carries the property names to request. The type allows an empty list.
 */
data class PropertiesRequestWrapper(
    @c_2("properties")
    val properties: List<String>

) : Serializable
