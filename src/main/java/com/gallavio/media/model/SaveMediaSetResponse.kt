package com.gallavio.media.model

import fj.c_2
import java.io.Serializable

/**
 * The setId property is annotated "id", so the property name and annotation name differ.
 */
data class SaveMediaSetResponse(
    @c_2("id")
    val setId: Long,

    @c_2("url")
    val url: String

) : Serializable
