/*
 * Gson maps a JSON change report onto this class, with one optional SourceTypeChanges per content
 * kind under its JSON key, plus a list of external service names and a list of typed change
 * entries.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Each property defaults to null, so any key absent from the JSON stays null and callers must
 * null-check it.
 */
data class GetChangesWrapper(
    @SerializedName("picture")
    val picture: SourceTypeChanges? = null,
    @SerializedName("video")
    val video: SourceTypeChanges? = null,
    @SerializedName("file")
    val file: SourceTypeChanges? = null,
    @SerializedName("contact")
    val contact: SourceTypeChanges? = null,
    @SerializedName("audio")
    val audio: SourceTypeChanges? = null,
    @SerializedName("folder")
    val folder: SourceTypeChanges? = null,
    @SerializedName("family")
    val family: SourceTypeChanges? = null,
    @SerializedName("label")
    val label: SourceTypeChanges? = null,
    @SerializedName("link")
    val link: SourceTypeChanges? = null,

    @SerializedName("externalservices")
    val externalservices: List<String>? = null,

    @SerializedName("changes")
    val changes: List<SingleTypeChanges>? = null
) : Serializable
