package com.gallavio.upload.sapi

import com.gallavio.media.model.Item
import com.gallavio.sapi.SAPIException
import com.gallavio.upload.model.ICancelableUpload
import io.reactivex.rxjava3.core.Single
import java.io.InputStream

interface MediaUploader {
    @Throws(SAPIException::class)
    fun getRemoteLength(item: Item): Single<Long>

    @Throws(SAPIException::class)
    fun getLocalLength(item: Item): Single<Long>

    /**
     * Start upload the binary data for a media
     * @param item the [Item] to be uploaded
     * @param inputStream the input stream of the binary to be uploaded
     * @param acceptAsyncUpload whether the server may accept the upload asynchronously
     * @param fromByte the byte offset the upload starts from
     * @return the original binary upload and a cancel method to interrupt it
     */
    @Throws(SAPIException::class)
    fun startUpload(
        item: Item,
        inputStream: InputStream,
        acceptAsyncUpload: Boolean,
        fromByte: Long
    ): ICancelableUpload
}
