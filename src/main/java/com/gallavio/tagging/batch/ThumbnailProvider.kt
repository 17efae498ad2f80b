/*
 * Loads an optional Bitmap thumbnail for one SyveBexItem, as a Maybe.
 */
package com.gallavio.tagging.batch

import android.graphics.Bitmap
import app.syvebex.SyveBexItem
import io.reactivex.rxjava3.core.Maybe

interface ThumbnailProvider {
    fun loadThumbnail(item: SyveBexItem): Maybe<Bitmap>
}
