/*
 * Wraps two lambdas as an ICancelableUpload: each startUpload call invokes the uploader anew, and
 * cancelUpload runs the cancel callback.
 */
package com.gallavio.upload.model

import io.reactivex.rxjava3.core.Flowable

data class CancelableUpload(private val uploader: () -> Flowable<UploadResult>,
                            private val cancelToken: () -> Unit) : ICancelableUpload {

    override fun cancelUpload() {
        cancelToken()
    }


    override fun startUpload(): Flowable<UploadResult> {
        return uploader()
    }

}
