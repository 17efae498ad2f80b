/*
 * A name-value pair that Gson writes under the JSON keys name and value.
 */
package com.gallavio.upload.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ClientProperty(
    @SerializedName("name")
    val name: String,
    @SerializedName("value")
    val value: String
) : Serializable
