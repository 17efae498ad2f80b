package com.gallavio.upload.model

import io.reactivex.rxjava3.core.g_2

interface ICancelableUpload {

    /**
     * Cancellation goes through this call, separate from the stream that startUpload returns.
     */
    fun cancelUpload()

    fun startUpload(): g_2<UploadResult>
}
