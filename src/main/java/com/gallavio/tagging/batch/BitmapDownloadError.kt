package com.gallavio.tagging.batch

import app.syvebex.SyveBexItem

/**
 * An exception thrown when a bitmap download fails for a certain [item]
 */
data class BitmapDownloadError(val item: SyveBexItem) :
    Exception("item id=${item.localId} currentFailuresCount=${item.currentFailuresCount}")
