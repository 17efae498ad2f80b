/*
 * Gson wrapper around the single consent record returned for a feature.
 */
package com.gallavio.user.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class GetConsentForFeatureResponse(
    @SerializedName("consent")
    val consent: ConsentData
) : Serializable
