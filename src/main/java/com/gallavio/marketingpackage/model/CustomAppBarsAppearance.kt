/*
 * Gson model for app bar styling that holds one background image URL.
 */
package com.gallavio.marketingpackage.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class CustomAppBarsAppearance(
    @field:SerializedName("backgroundImageUrl") val backgroundImageUrl: String,
) : Serializable
