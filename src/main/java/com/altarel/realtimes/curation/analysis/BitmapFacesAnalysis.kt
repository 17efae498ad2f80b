package com.altarel.realtimes.curation.analysis

import android.graphics.Bitmap
import app.media4.RtLog2
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import app.media4.MathUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions

/**
 * Wrapper to work with MLKit FaceDetector
 */
class BitmapFacesAnalysis() {
    /**
     * Holds the result of the latest detect call and is zero before any call.
     */
    var score: Float = 0f
        private set

    // A missing probability counts as zero and the result is never negative
    private fun Float?.floatOrZero(): Float = MathUtils.atLeast(this ?: 0.0f, 0.0f)

    /**
     * Returns 0 for a face centered on the top or bottom edge, rising linearly to 1 at 20% from
     * that edge. For example, a center at 0.1 gives 0.5, and any center between 0.2 and 0.8 gives
     * 1.
     */
    private fun verticalCenterWeight(face: Face, bitmap: Bitmap): Float {
        val faceVerticalCenter = face.boundingBox.centerY().toFloat() / bitmap.height

        // Distance to the nearest top or bottom edge, capped at 0.2
        val bandVerticalPosition =
            min(0.2f, if (faceVerticalCenter < 0.5f) {
                faceVerticalCenter
            } else {
                1.0f - faceVerticalCenter
            })

        return bandVerticalPosition / 0.2f
    }

    private suspend fun suspendedDetect(
        faceDetector: FaceDetector?,
        bitmap: Bitmap
    ) = suspendCoroutine<Float> { continuation ->
        val detector = faceDetector ?: createDetector(
            includeLandmarks = true,
            minFaceSize = MIN_FACE_SIZE
        )
        // Rotation 0 means the bitmap is processed as it is, already upright.
        val image = InputImage.fromBitmap(bitmap, 0)
        val task = detector.process(image)
        if (faceDetector == null) task.addOnCompleteListener { detector.close() }
        task.addOnSuccessListener(OnSuccessListener<List<Face>> { faces ->
            val scores = faces.map {
                // Face height relative to the larger bitmap side, offset by 0.5
                val height =
                    (it.boundingBox.height().toFloat() / max(bitmap.width, bitmap.height) / 1.2f) + 0.5f
                val vPos = verticalCenterWeight(it, bitmap)

                // One minus the product of complements, so each cue can only add to the score.
                // Each open eye adds at most half, and a smile at most 1/1.2. For example, a 600
                // px face in a 1000 px bitmap gives a height of 1.0.
                val score = 1.0f - (1.0f - height * vPos) *
                        (1.0f - it.leftEyeOpenProbability.floatOrZero() / 2.0f) *
                        (1.0f - it.rightEyeOpenProbability.floatOrZero() / 2.0f) *
                        (1.0f - it.smilingProbability.floatOrZero() / 1.2f)
                score
            }
            // With no faces the sum is zero and is returned as is, and the division below is
            // skipped.
            var totalScore = scores.sum()
            // Average score, weighted best for four faces and lowered for more or fewer, down to 0.6
            if( faces.size > 0 ) {
                // For example, 4 faces give 0.98, 1 face gives 0.68, and 8 faces give 0.5, which
                // is raised to 0.6.
                val distance = abs(4 - faces.size) + 1
                val totalScoreConstant = MathUtils.atLeast(1.0f - distance * distance * 0.02f, 0.6f)
                totalScore = totalScore / faces.size * totalScoreConstant
            }
            RtLog2.info("RP-PhotoCuration", "Number of faces detected = ${faces.size} totalScore = $totalScore")

            // A task completes either successfully or with a failure, so the continuation is
            // resumed once.
            continuation.resume(totalScore)
        }).addOnFailureListener(ScoreFailureListener(continuation))
    }

    private class ScoreFailureListener(private val continuation: Continuation<Float>) :
        OnFailureListener {
        override fun onFailure(e: Exception) {
            RtLog2.errorWithCause("RP-PhotoCuration", "Face detection failed", e)
            // A failed detection scores zero instead of throwing to the caller.
            continuation.resume(0.0f)
        }
    }

    /**
     * Invoke detector to get faces information.
     * @param faceDetector Optional, face detector that can be reused from a previous call.
     * @param bitmap Image or frame
     */
    fun detect(faceDetector: FaceDetector?, bitmap: Bitmap): Float {
        // Blocks the calling thread until the detector reports back.
        runBlocking(Dispatchers.Default) {
            score = suspendedDetect(faceDetector, bitmap)
        }
        return score
    }

    private suspend fun suspendedDetectFaces(
        faceDetector: FaceDetector?,
        bitmap: Bitmap
    ) = suspendCoroutine<List<Face>> { continuation ->
        val detector = faceDetector ?: createDetector(
            includeLandmarks = true,
            minFaceSize = MIN_FACE_SIZE
        )
        val image = InputImage.fromBitmap(bitmap, 0)
        val task = detector.process(image)
        if (faceDetector == null) task.addOnCompleteListener { detector.close() }
        task.addOnSuccessListener(OnSuccessListener<List<Face>> { faces -> continuation.resume(faces) })
            .addOnFailureListener(FacesFailureListener(continuation))
    }

    private class FacesFailureListener(private val continuation: Continuation<List<Face>>) :
        OnFailureListener {
        override fun onFailure(e: Exception) {
            RtLog2.errorWithCause("RP-PhotoCuration", "Face detection failed", e)
            // A failure yields an empty list, the same result as an image with no faces.
            continuation.resume(emptyList())
        }
    }

    /**
     * Invoke detector to get faces information.
     * @param faceDetector Optional, face detector that can be reused from a previous call.
     * @param bitmap Image or frame
     */
    fun detectFaces(faceDetector: FaceDetector?, bitmap: Bitmap): List<Face> {
        return runBlocking(Dispatchers.Default) {
            suspendedDetectFaces(faceDetector, bitmap)
        }
    }

    companion object {
        private const val MIN_FACE_SIZE = 0.10f

        /**
         * Creates a face detector with the specified settings.
         * @param minFaceSize Minimum face size to detect, value between 0.0 and 1.0
         * @param includeLandmarks True to detect all landmarks
         */
        fun createDetector(
            minFaceSize: Float,
            includeLandmarks: Boolean
        ) : FaceDetector {
            val optionsBuilder = FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setMinFaceSize(minFaceSize)
            // Classification is enabled in both branches; only landmark detection depends on the
            // flag.
            if (includeLandmarks) {
                optionsBuilder
                    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            } else {
                optionsBuilder
                    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            }
            val options = optionsBuilder.build()
            return FaceDetection.getClient(options)
        }

        /**
         * Creates a face detector with the default settings.
         */
        fun getDefaultDetector(): FaceDetector {
            return createDetector(
                includeLandmarks = true,
                minFaceSize = MIN_FACE_SIZE
            )
        }
    }
}
