/*
 * Outcome of one attempt: Retry asks for another run, Success ends the work.
 */
package com.gallavio.facedetection

enum class ClientFaceDetectionWorkerResult {
    Success,
    Retry
}
