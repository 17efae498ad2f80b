package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One user property: its name and value.
 */
data class Property(
    @SerializedName("name")
    val name: String,
    @SerializedName("value")
    val value: String?
) : Serializable
