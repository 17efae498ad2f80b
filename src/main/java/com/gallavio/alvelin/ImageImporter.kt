package com.gallavio.alvelin

import io.reactivex.rxjava3.core.Maybe

import java.io.File
import java.io.Serializable

/**
 * Imports a picture file stored on the device.
 */
interface ImageImporter : Serializable {

    /**
     * Signals that the local picture of the day has already been imported.
     */
    class LocalPictureAlreadyImported : Exception("Local POTD already imported")

    fun importImageFile(file: File, creationDate: Long): Maybe<Long>
}
