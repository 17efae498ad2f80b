/*
 * A dated bundle of frames and stickers. isActive is recomputed from the current clock on every
 * read, so the same object can switch between active and inactive over time.
 */
package com.gallavio.photoeditorpackage.model

import java.io.Serializable
import java.util.Date
import org.joda.time.DateTime
import com.google.gson.annotations.SerializedName

class CustomPhotoEditorPackage(
    @field:SerializedName("startDate") val startDate: Date,
    @field:SerializedName("endDate") val endDate: Date,
    @field:SerializedName("frames") val frames: List<CustomFrame>,
    @field:SerializedName("stickers") val stickers: List<CustomSticker>
) : Serializable {

    val isActive: Boolean
        get() {
            val now = DateTime.now().toDate()
            // Both bounds are inclusive: a current time exactly equal to endDate still counts as
            // active.
            val startedPackage = now.compareTo(startDate) >= 0 &&
                    now.compareTo(endDate) <= 0

            return startedPackage
        }
}
