/*
 * Detects on-device twins by reading the media store collection at uri into a map keyed by name,
 * then checking each candidate's file on disk. The first findTwin call triggers this lazy build. A
 * failed build returns null and leaves the detector unbuilt, so the next lookup runs the query
 * again.
 */
package com.gallavio.storage

import android.content.ContentResolver
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import com.gallavio.util.AppLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File

open class UriTwinDetector(
    private val contentResolver: ContentResolver,
    private val uri: Uri
) : LocalTwinDetector {

    // Local items of the media store keyed by display name, built lazily on first lookup
    private val twinsByName: HashMap<String, LocalItemInfo> = HashMap()
    /**
     * Set only after a query completes; a null cursor also counts as built, which leaves the map
     * empty for this detector's lifetime.
     */
    private var initialized = false

    override fun findTwin(name: String, size: Long, mediaType: String): LocalItemInfo? {
        val twinPath = buildTwinMap()?.get(name)?.also {
            AppLogger.debugWith("LocalTwinDetection", ::describeTwinDetected)
        }
        // mediaType is not consulted; a name match counts only if its file still exists with
        // exactly the requested size, so a request for 2048 matches a 2048-byte file while a
        // request for 2047 does not.
        return twinPath?.takeIf { File(it.path).exists() && File(it.path).length() == size }
    }

    private fun buildTwinMap(): HashMap<String, LocalItemInfo>? {
        if (!initialized) {
            AppLogger.info("LocalTwinDetection", ::describeInitialization)
            try {
                val projection = arrayOf(
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.DATA
                )
                contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                    AppLogger.debugWith("LocalTwinDetection", ::describeBuilding)
                    if (cursor.moveToFirst()) {
                        do {
                            // Rows missing an id, name or path are skipped; continue jumps to the
                            // moveToNext check, so the loop still advances.
                            val id = if (cursor.isNull(0)) null else cursor.getLong(0)
                            if (id == null) continue
                            val name = if (cursor.isNull(1)) null else cursor.getString(1)
                            if (name == null) continue
                            val path = if (cursor.isNull(2)) null else cursor.getString(2)
                            if (path == null) continue
                            val localItemInfo = LocalItemInfo(ContentUris.withAppendedId(uri, id), path)
                            // When two rows share a display name, the last row read wins; an id of
                            // 42 gives the collection Uri with /42 appended.
                            twinsByName[name] = localItemInfo
                        } while (cursor.moveToNext())
                    }
                    AppLogger.debugWith("LocalTwinDetection", ::describeMapSize)
                }
                initialized = true
                return twinsByName
            } catch (t: Throwable) {
                AppLogger.errorWithCause("LocalTwinDetection", ::describeBuildFailure, t)
                // Any exception, including one from the query itself, is logged and sent to
                // Crashlytics instead of reaching findTwin's caller.
                FirebaseCrashlytics.getInstance().recordException(RuntimeException("Failed to build twin detection map", t))
                initialized = false
                return null
            }
        }
        return twinsByName
    }

    private fun describeTwinDetected(): String {
        return "Twin detected"
    }

    private fun describeInitialization(): String {
        return "Initializing local twin detection for uri: $uri"
    }

    private fun describeBuilding(): String {
        return "Building twin detection map"
    }

    private fun describeMapSize(): String {
        return "Twin detection map contains ${twinsByName.size} items"
    }

    private fun describeBuildFailure(): String {
        return "Failed to build twin detection map"
    }
}
