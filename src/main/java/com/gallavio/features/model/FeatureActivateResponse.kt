/*
 * Gson-mapped body returned by a feature toggle call: the feature name and its status.
 */
package com.gallavio.features.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class FeatureActivateResponse(
    @SerializedName("name")
    val name: String,
    @SerializedName("status")
    val status: Feature.Status
) : Serializable
