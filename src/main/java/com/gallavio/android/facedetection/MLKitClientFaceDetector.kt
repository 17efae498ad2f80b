/*
 * Counts the faces in an image loaded from a local URI, using ML Kit's on-device face detector,
 * and reports the count as an RxJava Maybe. observeProgress loads the image with the inherited
 * loadFromUri and passes it to process. process waits for the detector's task, turns the list of
 * faces into its size and logs that size. Errors go to errorHandler through onErrorComplete: the
 * Maybe ends empty when the predicate accepts the error, and fails otherwise.
 */
package com.gallavio.android.facedetection

import android.content.Context
import android.net.Uri
import com.gallavio.android.mlkit.MLKitCommonModuleProcessor
import com.gallavio.util.AppLogger
import com.gallavio.util.NonFatalErrorReporter
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import facedetection.FaceDetectionProgressSource
import io.reactivex.rxjava3.core.Maybe
import kotlinx.coroutines.rx3.rxMaybe
import kotlinx.coroutines.tasks.await
import app.thumbnail.ThumbnailSource

/**
 * Face detection processor based on Google´s ML Kit on device processing
 */
class MLKitClientFaceDetector(
    rxBitmapProvider: ThumbnailSource,
    nonFatalError: NonFatalErrorReporter,
    context: Context
) : MLKitCommonModuleProcessor(rxBitmapProvider, nonFatalError, context), FaceDetectionProgressSource {

    /**
     * The detector is built on the first call to process and reused after that; the same constant
     * goes to all four mode setters.
     */
    private val faceDetector: FaceDetector by lazy {
        FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setContourMode(NUMBER_MODES_MAX_DETECTION)
                .setClassificationMode(NUMBER_MODES_MAX_DETECTION)
                .setPerformanceMode(NUMBER_MODES_MAX_DETECTION)
                .setLandmarkMode(NUMBER_MODES_MAX_DETECTION)
                .build()
        )
    }

    /**
     * rxMaybe runs the coroutine and await suspends until the ML Kit task finishes, so a failed
     * task becomes an error of the Maybe. For example, two detected faces emit 2.
     */
    private fun process(inputImage: InputImage): Maybe<Int> =
        rxMaybe { faceDetector.process(inputImage).await() }
            .map { it.size }
            .map { numberFaces ->
                AppLogger.info(tag) { "Item properly processed (faces count=$numberFaces)" }
                numberFaces
            }

    /**
     * If loadFromUri completes empty, process is never called and the result is also empty.
     */
    override fun observeProgress(localUri: Uri): Maybe<Int> =
        loadFromUri(localUri)
            .flatMap(::process)
            .onErrorComplete(errorHandler)

    /**
     * AppLogger uses this tag to label the log line in process.
     */
    override val tag: String
        get() = TAG

    companion object {
        private const val TAG = "MLKitClientFaceDetector"

        private const val NUMBER_MODES_MAX_DETECTION = 1
    }
}
