package com.gallavio.media.model

import fj.c_2
import java.io.Serializable

/**
 * guid is annotated "id"; name and favorite are nullable, so either may be null.
 */
data class SaveMetadataRequest(
    @c_2("id")
    val guid: Long,

    @c_2("name")
    val name: String?,

    @c_2("favorite")
    val favorite: Boolean?
) : Serializable
