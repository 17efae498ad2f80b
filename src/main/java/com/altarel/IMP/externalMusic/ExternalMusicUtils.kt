/*
 * Prepares a theme's external music track synchronously. prepareThemeMusic blocks the calling
 * thread, holds a file-level mutex so only one preparation runs at a time, and calls
 * ensureTrackAvailable to look up the track. Toasts are posted to the main thread through the
 * owner's lifecycle scope, and failures become a null result instead of an exception.
 */
package com.altarel.IMP.externalMusic

import android.util.Log
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.altarel.IMP.medialibrary.MediaItem
import com.altarel.IMP.realtimes.Theme
import com.altarel.IMP.ui.application.ApplicationState
import app.media4.ExternalTracks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Shared by every call to prepareThemeMusic, so a second caller waits until the first releases it.
 */
private val downloadMutex = Mutex()

/**
 * Blocks while the theme's music track is prepared under a shared lock,
 * reporting progress on the main thread.
 * Returns the track's MediaItem, or null if the theme has no track or
 * preparing it failed.
 */
fun prepareThemeMusic(
    theme: Theme?,
    lifecycleOwner: LifecycleOwner,
    onProgress: (Double) -> Unit
): MediaItem? {
    // Stays null when the theme or gpid is missing, a check fails, or the lookup throws.
    var audioMediaItem: MediaItem? = null
    runBlocking {
        downloadMutex.withLock {
            val gpid = theme?.audioGpid
            // Runs only for a non-null gpid that ExternalTracks treats as external, and only when
            // ExternalTracks reports support.
            if (gpid != null && ExternalTracks.isExternalGpid(gpid) && ExternalTracks.isSupported) {
                try {
                    audioMediaItem = ensureTrackAvailable(gpid) { progress ->
                        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                            onProgress(progress)
                        }
                    }
                } catch (e: Exception) {
                    // Any exception, including AudioTrackNotAvailableException, is logged and
                    // reported by toast, and the result stays null.
                    Log.e("SSSSS", "Error preparing story music", e)
                    lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                        Toast.makeText(ApplicationState.getInstance().applicationContext, "Error downloading music", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
    return audioMediaItem
}

/**
 * Resumes with the metadata from getTrackInfo, or fails with AudioTrackNotAvailableException when
 * that is null.
 */
private suspend fun ensureTrackAvailable(gpid: String, onProgress: (Double) -> Unit): MediaItem =
    suspendCoroutine { continuation ->
        val metadata = ExternalTracks.getTrackInfo(gpid)
        if (metadata != null) {
            ExternalTracks.getTrackState()
            continuation.resume(metadata)
        } else {
            continuation.resumeWithException(AudioTrackNotAvailableException(gpid))
        }
    }
