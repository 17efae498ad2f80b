package com.gallavio.cloudstatus

import io.reactivex.rxjava3.core.Observable

/**
 * Interface providing reactive CloudStatusMediaTypeInfo for each media type (pictures, videos,
 * music and documents).
 */
interface MediaTypeInfoSource {
    /**
     * Each media type is a separate stream, mirrored by one MediaTypeViewState in
     * CloudStatusViewState.
     */
    val pictureInfo: Observable<CloudStatusMediaTypeInfo>
    val videoInfo: Observable<CloudStatusMediaTypeInfo>
    val musicInfo: Observable<CloudStatusMediaTypeInfo>
    val docInfo: Observable<CloudStatusMediaTypeInfo>
}
