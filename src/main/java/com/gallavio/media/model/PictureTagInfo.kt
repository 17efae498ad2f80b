package com.gallavio.media.model

import fj.c_2
import java.io.Serializable

/**
 * Both fields are non-null; externalId is annotated "external_id", not "externalId".
 */
data class PictureTagInfo(
    @c_2("name")
    val name: String,

    @c_2("external_id")
    val externalId: String

) : Serializable
