package com.gallavio.android.mlkit

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import app.thumbnail.ThumbnailSource
import com.gallavio.util.AppLogger
import com.gallavio.util.NonFatalErrorReporter
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.schedulers.Schedulers
import com.google.mlkit.vision.common.InputImage

/**
 * Base class that turns a local URI into an InputImage for subclasses. Failures go through errorHandler.
 */
abstract class MLKitCommonModuleProcessor(
    private val rxBitmapProvider: ThumbnailSource,
    private val nonFatalError: NonFatalErrorReporter,
    private val context: Context
) {

    companion object {}

    abstract val tag: String

    /**
     * Logs and reports the error as non-fatal, then always returns true.
     */
    protected val errorHandler: (Throwable) -> Boolean = { throwable ->
        AppLogger.errorWithCause(tag, { "Failed to process item" }, throwable)
        nonFatalError.recordException(throwable)
        true
    }

    /**
     * Loads a Bitmap for the given URI and converts it to an MLKit input image,
     * falling back to loading the image directly from the URI.
     *
     * @param localUri A local URI to retrieve the thumbnail or image for.
     * @return A Maybe containing the input image.
     */
    protected open fun loadFromUri(localUri: Uri): Maybe<InputImage> {
        return Maybe.just(localUri)
            .flatMap {
                rxBitmapProvider.load(it, 1024, 1024)
            }.flatMap { bitmap -> loadBitmap(bitmap) }
            .onErrorResumeNext { error ->
                AppLogger.errorWithCause(
                    tag,
                    { "Bitmap loading failed, proceeding with default MLKit loading" },
                    error
                )
                // Any error from loading or converting the bitmap ends up here, and the image is
                // then read directly from the URI.
                Maybe.just(InputImage.fromFilePath(context, localUri))
            }
    }

    /**
     * Converts a Bitmap to an MLKit input image.
     *
     * @param bitmap A Bitmap to convert.
     * @return A Maybe containing the input image, empty if the bitmap is too small.
     */
    protected open fun loadBitmap(bitmap: Bitmap): Maybe<InputImage> {
        return Maybe.just(bitmap)
            .filter { image ->
                val isValid = image.width >= 32 && image.height >= 32
                if (!isValid) {
                    AppLogger.info(tag) { "Bitmap width and height should be at least 32!" }
                }
                isValid
            }
            .map { InputImage.fromBitmap(it, 0) }
            .subscribeOn(Schedulers.io())
    }
}
