/*
 * Routes twin lookups by media type to MediaStore-backed detectors. The detectors are built once,
 * lazily, from the plugin's keys on the first lookup. Lookups answer null whenever the permission
 * check fails.
 */
package com.gallavio.storage

import android.content.ContentResolver
import com.gallavio.util.AppLogger
import com.gallavio.android.runtime.permissions.Permissions
import app.plugins.SyncSource

class LocalTwinDetection(
    private val contentResolver: ContentResolver,
    private val permissionsCheck: Permissions.PermissionChecker,
    private val refreshablePlugin: SyncSource
) : LocalTwinDetector {

    /**
     * Built on first use, so the log line appears once per instance. Keys with no matching
     * detector are left out, and lookups for those types yield null.
     */
    private val detectors: HashMap<String, LocalTwinDetector> by lazy {
        AppLogger.info("LocalTwinDetection") { "Initializing local twin detection for: ${refreshablePlugin.label}" }
        val detectors = HashMap<String, LocalTwinDetector>()
        for (mediaType in refreshablePlugin.keys) {
            createDetector(mediaType)?.let { detectors[mediaType] = it }
        }
        detectors
    }

    private fun createDetector(mediaType: String): UriTwinDetector? {
        return when (mediaType) {
            "picture" -> PictureTwinDetector(contentResolver)
            "video" -> VideoMediaStoreSource(contentResolver)
            "audio" -> AudioTwinDetection(contentResolver)
            else -> null
        }
    }

    override fun findTwin(name: String, size: Long, mediaType: String): LocalItemInfo? {
        // The check runs on every call, so access granted after construction takes effect without
        // rebuilding the map.
        return if (permissionsCheck.hasPicturesAndVideosAccess()) {
            detectors[mediaType]?.findTwin(name, size, mediaType)
        } else {
            null
        }
    }
}
