package com.gallavio.upload.model

/**
 * Where an upload stands: still sending bytes, or done.
 */
enum class UploadStatus {
    IN_PROGRESS,
    COMPLETED
}
