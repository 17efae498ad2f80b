/*
 * Implements VideoDurationProvider by passing each File or Uri to the formatter fetched from
 * PlatformLocator on every call, returning its nullable result unchanged.
 */
package com.gallavio.storage.video

import android.net.Uri
import app.dialog.PlatformLocator
import java.io.File

class DefaultVideoDurationProvider : VideoDurationProvider {

    override fun getDurationFromFile(file: File): Long? {
        return PlatformLocator.getFormatter().getVideoDurationForFile(file)
    }

    override fun getDurationFromUri(uri: Uri): Long? {
        return PlatformLocator.getFormatter().getVideoDuration(uri)
    }

}
