package facedetection

import io.reactivex.rxjava3.core.Single

/**
 * Reports whether client face detection is enabled, as a Single value.
 */
interface FaceDetectionCustomization {

    fun isEnabled(): Single<Boolean>
}
