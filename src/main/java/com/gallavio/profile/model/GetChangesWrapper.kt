package com.gallavio.profile.model

import fj.c_2
import java.io.Serializable

/**
 * Every field defaults to null, so an absent source type is different from one with empty lists.
 * Callers must null-check each field before reading it.
 */
data class GetChangesWrapper(
    @c_2("picture")
    val picture: SourceTypeChanges? = null,
    @c_2("video")
    val video: SourceTypeChanges? = null,
    @c_2("file")
    val file: SourceTypeChanges? = null,
    @c_2("contact")
    val contact: SourceTypeChanges? = null,
    @c_2("audio")
    val audio: SourceTypeChanges? = null,
    @c_2("folder")
    val folder: SourceTypeChanges? = null,
    @c_2("family")
    val family: SourceTypeChanges? = null,
    @c_2("label")
    val label: SourceTypeChanges? = null,
    @c_2("link")
    val link: SourceTypeChanges? = null,

    @c_2("externalservices")
    val externalservices: List<String>? = null,

    @c_2("changes")
    val changes: List<SingleTypeChanges>? = null
) : Serializable
