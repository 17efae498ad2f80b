/*
 * Shared picture behaviour built on an ExifInterface that each implementer supplies and that may
 * be null. isOrientationChanged compares the EXIF orientation with the stored column.
 * applyExifMetadata writes the device model, maker, width, height and orientation, and only when
 * the record is new.
 */
package com.gallavio.storage.picture

import androidx.exifinterface.media.ExifInterface
import com.gallavio.client.storage.Record
import com.gallavio.util.StringUtil
import com.gallavio.util.getStringColumn
import com.gallavio.util.putLongColumn
import com.gallavio.util.putStringColumn

interface PictureItem {

    val exif: ExifInterface?

    fun isOrientationChanged(tuple: Record): Boolean {
        val orientation = exif?.getOrientation()
        // A blank or missing EXIF orientation never counts as a change, so unreadable EXIF data
        // never marks a record as changed.
        if (StringUtil.isNotBlank(orientation)) {
            if (orientation != tuple.getStringColumn("exif_orientation")) {
                return true
            }
        }
        return false
    }

    fun defaultMediaType() = "picture"

    fun applyExifMetadata(tuple: Record, isNew: Boolean) {
        if (isNew) {

            exif?.let {
                it.getModel()?.let { model ->
                    tuple.putStringColumn("exif_device_model", model)
                }
            }

            exif?.let {
                it.getMake()?.let { maker ->
                    tuple.putStringColumn("exif_device_maker", maker)
                }
            }

            exif?.let {
                // A width or height of -1 (tag missing) or zero is not written.
                val exifWidth = it.getImageWidth()
                if (exifWidth > 0) tuple.putLongColumn("exif_width", exifWidth.toLong())
            }

            exif?.let {
                val exifHeight = it.getImageHeight()
                if (exifHeight > 0) tuple.putLongColumn("exif_height", exifHeight.toLong())
            }

            exif?.let {
                val orientation = it.getOrientation()
                if (orientation != null && StringUtil.isNotBlank(orientation)) {
                    tuple.putStringColumn("exif_orientation", orientation)
                }
            }
        }
    }
}
