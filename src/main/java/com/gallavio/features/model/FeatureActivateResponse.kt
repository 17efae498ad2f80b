package com.gallavio.features.model

import fj.c_2

import java.io.Serializable

/**
 * Body returned by both the activate and deactivate calls in FeaturesSapi.
 */
data class FeatureActivateResponse(
    @c_2("name")
    val name: String,
    @c_2("status")
    val status: Feature.Status
) : Serializable
