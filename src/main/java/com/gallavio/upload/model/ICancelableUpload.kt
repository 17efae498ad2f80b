/*
 * An upload started as a Flowable of results and cancelled separately.
 */
package com.gallavio.upload.model

import io.reactivex.rxjava3.core.Flowable

interface ICancelableUpload {

    fun cancelUpload()

    fun startUpload(): Flowable<UploadResult>
}
