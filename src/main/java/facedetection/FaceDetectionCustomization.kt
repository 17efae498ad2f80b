package facedetection

import io.reactivex.rxjava3.core.e0_2

/**
 * Reports whether client face detection is enabled, as an e0_2 value.
 */
interface FaceDetectionCustomization {

    fun isEnabled(): e0_2<Boolean>
}
