/*
 * Supplies the upload URL asynchronously as a single emitted string.
 */
package com.gallavio.upload.sapi

import io.reactivex.rxjava3.core.Single

interface UploadTokenProvider {
    fun getUploadUrl(): Single<String>
}
