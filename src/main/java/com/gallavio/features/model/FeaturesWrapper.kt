package com.gallavio.features.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * The user's features as the server lists them.
 */
data class FeaturesWrapper(
    @SerializedName("features")
    val features: List<Feature>
) : Serializable
