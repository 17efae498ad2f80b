package com.gallavio.marketingpackage.model

import fj.c_2
import java.io.Serializable

class MarketingPackages(
    @field:c_2("packages") val packages: List<MarketingPackage>?,
) : Serializable
