/*
 * Exposes static Rx entry points that read the stored label names for an item, or run face
 * detection or tag recognition on a record's local media. Face detection and tagging first resolve
 * a Uri from the record, trying its URI string and then its file path; if neither exists, they
 * show an error and return an empty Maybe. Each call builds a fresh detector or recognizer from
 * ServiceProvider, along with a NonFatalError. If that source completes empty, a "not ready" error
 * is shown and the result stays empty.
 */
package com.gallavio.android.tagging.mlkit

import android.content.Context
import android.net.Uri
import app.syvebex.TagInfo
import app.syvebex.TagRecognizer
import app.factory.ServiceProvider
import app.mediametadata.MediaMetadataUtils
import app.plugins.SyncSource
import com.gallavio.android.source.media.MediaSourcePlugin
import com.gallavio.client.controller.ErrorNotifier
import com.gallavio.client.source.Labels
import com.gallavio.client.storage.Record
import com.gallavio.util.Logger
import com.gallavio.util.NonFatalError
import com.gallavio.util.StringUtil
import facedetection.FaceDetectionProgressSource
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import java.io.File

class MlKitTagger {

    companion object {
        private const val TAG_LOG = "MLKitEasterEgg"

        @JvmStatic
        fun localTags(guid: String, refreshablePlugin: SyncSource): Single<List<String>> {
            // The label query runs only when the Single is subscribed. Failures are caught inside
            // computeLocalTags, so subscribers get a possibly empty or partial list rather than an
            // error.
            return Single.just(guid)
                .map { computeLocalTags(guid, refreshablePlugin) }
        }

        @JvmStatic
        fun detectFaces(item: Record, context: Context): Maybe<Int> {
            // The Uri is resolved eagerly at call time, so the "download it" error appears even if
            // the returned Maybe is never subscribed.
            val itemUri = resolveItemUri(item)
            return if (itemUri != null) {
                Single.just(itemUri)
                    .flatMapMaybe { createFaceDetector(context).observeProgress(it) }
                    .switchIfEmpty(Maybe.fromAction { logFaceDetectorNotReady() })
            } else {
                Maybe.empty()
            }
        }

        @JvmStatic
        fun generateTags(item: Record, context: Context): Maybe<List<TagInfo>> {
            val itemUri = resolveItemUri(item)
            return if (itemUri != null) {
                Single.just(itemUri)
                    .flatMapMaybe { createTagGenerator(context).recognizeUri(it) }
                    .switchIfEmpty(Maybe.fromAction { logTagGeneratorNotReady() })
            } else {
                Maybe.empty()
            }
        }

        private fun createFaceDetector(context: Context): FaceDetectionProgressSource {
            return ServiceProvider.createClientFaceDetector(
                context,
                NonFatalError.create(TAG_LOG, "Face detection")
            )
        }

        private fun createTagGenerator(context: Context): TagRecognizer {
            return ServiceProvider.createClientTagsGenerator(
                context,
                NonFatalError.create(TAG_LOG, "Tagging")
            )
        }

        private fun computeLocalTags(
            guid: String,
            refreshablePlugin: SyncSource
        ): List<String> {
            val tags: MutableList<String> = arrayListOf()
            // A plugin that is not a MediaSourcePlugin throws ClassCastException here, which is
            // caught below and yields an empty list.
            try {
                (refreshablePlugin as MediaSourcePlugin).queryLabelRows(guid).use { labelRows ->
                    while (labelRows.hasMoreElements()) {
                        val label = Labels.toLabel(labelRows.nextElement())
                        // Blank names are skipped, but duplicate names are kept in the order they
                        // were read.
                        if (StringUtil.isNotBlank(label.name)) {
                            tags.add(label.name)
                        }
                    }
                    Logger.info(TAG_LOG) { describeLocalTags(tags) }
                }
            } catch (t: Throwable) {
                // Tags collected before the failure are still returned.
                Logger.errorWithCause(TAG_LOG, { describeLocalTagsFailure() }, t)
                ErrorNotifier.showError("Failed to compute local tags")
            }
            return tags
        }

        private fun describeLocalTags(tags: List<String>): String {
            return "Local tags: ${StringUtil.join(tags, ", ")}"
        }

        private fun describeLocalTagsFailure(): String {
            return "Failed to compute local tags"
        }

        private fun resolveItemUri(item: Record): Uri? {
            val itemUri = MediaMetadataUtils.getItemUri(item)
            if (StringUtil.isNotBlank(itemUri)) return Uri.parse(itemUri)

            val itemPath = MediaMetadataUtils.getItemPath(item)
            if (StringUtil.isNotBlank(itemPath)) return Uri.fromFile(File(itemPath))

            ErrorNotifier.showError("Local item not available, please download it")
            return null
        }

        private fun logFaceDetectorNotReady() {
            ErrorNotifier.showError("ML Kit not ready yet")
        }

        private fun logTagGeneratorNotReady() {
            ErrorNotifier.showError("ML Kit not ready yet")
        }
    }
}
