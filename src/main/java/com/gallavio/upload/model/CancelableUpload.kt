package com.gallavio.upload.model

import io.reactivex.rxjava3.core.g_2

data class CancelableUpload(private val uploader: () -> g_2<UploadResult>,
                            private val cancelToken: () -> Unit) : ICancelableUpload {

    override fun cancelUpload() {
        cancelToken()
    }


    /**
     * Each call invokes the uploader lambda again; no returned stream is cached here.
     */
    override fun startUpload(): g_2<UploadResult> {
        return uploader()
    }

}
