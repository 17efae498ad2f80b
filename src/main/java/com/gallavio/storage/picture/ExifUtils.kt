/*
 * Extension helpers that read EXIF tags: the capture date in epoch milliseconds, the camera make
 * and model, the orientation and the pixel dimensions.
 */
package com.gallavio.storage.picture

import androidx.exifinterface.media.ExifInterface
import com.gallavio.util.AppLogger
import com.gallavio.util.DateUtil
import java.util.Calendar

fun ExifInterface.parseCreationDate(): Long? {
    var creationDateStr = getAttribute("DateTimeOriginal")
    if (creationDateStr != null) {
        try {
            // Turns the EXIF form YYYY:MM:DD HH:MM:SS into YYYYMMDDTHHMMSS before it is handed to
            // DateUtil.parseDate.
            creationDateStr = creationDateStr.replace(":", "").replace("':'", "").replace(" ", "T")
            val date = DateUtil.parseDate(creationDateStr)
            date.set(Calendar.MILLISECOND, 0)
            val time = date.time.time
            // Times of 5000 ms or less fall through to null, as do parse errors, which are logged.
            if (time > 5 * 1000) return time
        } catch (e: Exception) {
            AppLogger.info("LocalPicture") { "Cannot parse EXIF creation date $creationDateStr" }
        }
    }
    return null
}

/**
 * Both dimension getters return -1 when the tag is absent.
 */
fun ExifInterface.getImageHeight() = getAttributeInt("ImageLength", -1)

fun ExifInterface.getMake() = getAttribute("Make")

fun ExifInterface.getModel() = getAttribute("Model")

fun ExifInterface.getOrientation() = getAttribute("Orientation")

fun ExifInterface.getImageWidth() = getAttributeInt("ImageWidth", -1)
