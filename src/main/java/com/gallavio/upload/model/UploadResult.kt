/*
 * Describes one upload step; the factories build progress results with a byte count, and completed
 * results with a null count and an optional server response.
 */
package com.gallavio.upload.model

import java.io.Serializable

data class UploadResult(
    val currentUploadStatus: UploadStatus,
    val bytesWritten: Long?,
    val serverResponse: UploadResponse? = null
) : Serializable {

    companion object {

        fun createCompletedResult(serverResponse: UploadResponse?): UploadResult {
            return UploadResult(UploadStatus.COMPLETED, null, serverResponse)
        }

        /**
         * Equal to createCompletedResult(null).
         */
        fun createEmptyResult(): UploadResult {
            return UploadResult(UploadStatus.COMPLETED, null, null)
        }

        fun createProgressResult(bytesWritten: Long): UploadResult {
            return UploadResult(UploadStatus.IN_PROGRESS, bytesWritten = bytesWritten)
        }
    }
}
