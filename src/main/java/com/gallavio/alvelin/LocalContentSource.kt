/*
 * Supplies at most one local image record, as a Maybe, for building a local entry.
 */
package com.gallavio.alvelin

import io.reactivex.rxjava3.core.Maybe

interface LocalContentSource {
    fun getLocalContent(): Maybe<AlveLinLoader.ContentProviderImage>
}
