package com.gallavio.photoeditorpackage.model

import java.io.Serializable
import java.util.Date
import org.joda.time.DateTime
import qg.c_2

class CustomPhotoEditorPackage(
    @field:c_2("startDate") val startDate: Date,
    @field:c_2("endDate") val endDate: Date,
    @field:c_2("frames") val frames: List<CustomFrame>,
    @field:c_2("stickers") val stickers: List<CustomSticker>
) : Serializable {

    val isActive: Boolean
        get() {
            val now = DateTime.now().toDate()
            // Both bounds are inclusive, so the package counts as active at exactly startDate and
            // exactly endDate.
            val startedPackage = now.compareTo(startDate) >= 0 &&
                    now.compareTo(endDate) <= 0

            return startedPackage
        }
}
