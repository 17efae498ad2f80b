/*
 * Top-level Gson wrapper whose package list is nullable.
 */
package com.gallavio.marketingpackage.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class MarketingPackages(
    @field:SerializedName("packages") val packages: List<MarketingPackage>?,
) : Serializable
