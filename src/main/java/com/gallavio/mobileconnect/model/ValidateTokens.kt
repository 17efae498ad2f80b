package com.gallavio.mobileconnect.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The tokens the server gives back for a validated Mobile Connect code.
 */
data class ValidateTokens(
    @SerializedName("accesstoken")
    val accessToken: String?,
    @SerializedName("refreshtoken")
    val refreshToken: String?,
    @SerializedName("expiresin")
    val expiresIn: String?
) : Serializable
