package com.gallavio.marketingpackage.model

import fj.c_2
import java.io.Serializable
import java.util.Date
import org.joda.time.DateTime

class MarketingPackage(
    @field:c_2("startDate") val startDate: Date,
    @field:c_2("endDate") val endDate: Date,
    @field:c_2("frames") val frames: List<CustomFrame>,
    @field:c_2("stickers") val stickers: List<CustomSticker>,
    @field:c_2("appBarsAppearance") val appBarsAppearance: CustomAppBarsAppearance?,
) : Serializable {

    /**
     * Checked against the clock on every read, so the result changes over time.
     */
    val isActive: Boolean
        get() {
            val currentDate = DateTime.now().toDate()
            // Both bounds count as active, for example exactly at startDate or endDate.
            return !(currentDate < startDate || currentDate > endDate)
        }
}
