package com.gallavio.marketingpackage.model

import fj.c_2
import java.io.Serializable

/**
 * Holds the app bar background image, given as a URL string.
 */
class CustomAppBarsAppearance(
    @field:c_2("backgroundImageUrl") val backgroundImageUrl: String,
) : Serializable
