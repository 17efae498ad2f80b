/*
 * Turns a bitmap or a local image URI into a list of tags using ML Kit's on-device image labeler.
 * The base class's loaders produce an InputImage; generate runs the labeler as a coroutine bridged
 * into a Maybe, and maps each label to a TagInfo with a lowercase id, a localized name where a
 * message exists, and the label's confidence. Errors are handed to the base class's errorHandler
 * through onErrorComplete, so a matched error ends the Maybe empty instead of failing it.
 */
package com.gallavio.android.tagging.mlkit

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import app.syvebex.TagInfo
import app.syvebex.TagRecognizer
import com.gallavio.android.AppInitializer
import com.gallavio.android.mlkit.MLKitCommonModuleProcessor
import com.gallavio.configuration.RemoteConfig
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.util.Logger
import com.gallavio.util.NonFatalErrorReporter
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabeler
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import io.reactivex.rxjava3.core.Maybe
import kotlinx.coroutines.rx3.rxMaybe
import kotlinx.coroutines.tasks.await
import app.localization.MessageResolver
import app.thumbnail.ThumbnailSource

class MLKitClientTagsGenerator(
    rxBitmapProvider: ThumbnailSource,
    remoteConfig: RemoteConfig,
    nonFatalError: NonFatalErrorReporter,
    context: Context
) : MLKitCommonModuleProcessor(
    rxBitmapProvider = rxBitmapProvider,
    nonFatalError = nonFatalError,
    context = context
),
    TagRecognizer {

    override val tag: String
        get() = "MLKitClientTagsGenerator"

    /**
     * The threshold is read from remote config once, when the labeler is first built. Config
     * changes after that are not applied to this instance.
     */
    private val labeler: ImageLabeler by lazy {
        ImageLabeling.getClient(
            ImageLabelerOptions.Builder()
                .setConfidenceThreshold(confidence)
                .build()
        )
    }

    private val confidence: Float by lazy {
        remoteConfig.getDouble(RemoteConfigKey.SyveBexConfidence.key).toFloat()
    }

    private val localization: MessageResolver by lazy {
        AppInitializer.getInstance().localization
    }

    /**
     * If the labeler finds nothing, the Maybe emits an empty list rather than completing empty.
     */
    override fun recognizeBitmap(bitmap: Bitmap): Maybe<List<TagInfo>> =
        loadBitmap(bitmap)
            .flatMap { generate(it) }
            .onErrorComplete(errorHandler)

    override fun recognizeUri(localUri: Uri): Maybe<List<TagInfo>> =
        loadFromUri(localUri)
            .flatMap { generate(it) }
            .onErrorComplete(errorHandler)

    private fun generate(inputImage: InputImage): Maybe<List<TagInfo>> =
        Maybe.just(inputImage)
            .flatMap {
                // rxMaybe suspends on the ML Kit Task until it finishes; a failed task throws here
                // and reaches onErrorComplete in the calling method.
                rxMaybe { labeler.process(inputImage).await() }
                    .map { labels ->
                        labels.map { label ->
                            TagInfo(
                                id = label.text.lowercase(),
                                translated = translate(label.text),
                                confidence = label.confidence
                            )
                        }
                    }
                    .map { tags ->
                        logProcessed(tags)
                    }
            }

    private fun logProcessed(tags: List<TagInfo>): List<TagInfo> {
        Logger.info(tag) { "Item properly processed (tags count=${tags.size})" }
        return tags
    }

    /**
     * Example: "Hot-Dog Stand" becomes "mlkit_tag_hot_dog_stand".
     */
    private fun toTagKey(tag: String) =
        "mlkit_tag_${tag.lowercase().replace(' ', '_').replace('-', '_')}"

    /**
     * Falls back to the label's original text, in its original case, when no message exists for
     * the derived key.
     */
    private fun translate(tag: String): String {
        val translation = toTagKey(tag)
        return if (localization.hasMessage(translation))
            localization.getString(translation)
        else
            tag
    }

    companion object
}
