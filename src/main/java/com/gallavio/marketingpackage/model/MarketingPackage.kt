/*
 * Gson model for a time-limited package of frames, stickers and optional app bar styling, with an
 * activity check against the current time.
 */
package com.gallavio.marketingpackage.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date
import org.joda.time.DateTime

class MarketingPackage(
    @field:SerializedName("startDate") val startDate: Date,
    @field:SerializedName("endDate") val endDate: Date,
    @field:SerializedName("frames") val frames: List<CustomFrame>,
    @field:SerializedName("stickers") val stickers: List<CustomSticker>,
    @field:SerializedName("appBarsAppearance") val appBarsAppearance: CustomAppBarsAppearance?,
) : Serializable {

    val isActive: Boolean
        get() {
            val currentDate = DateTime.now().toDate()
            // Both bounds are inclusive: a current time equal to startDate or endDate counts as
            // active.
            return !(currentDate < startDate || currentDate > endDate)
        }
}
