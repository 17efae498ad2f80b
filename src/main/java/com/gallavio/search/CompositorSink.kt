package com.gallavio.search

/**
 * Told when the search box is tapped.
 */
fun interface CompositorSink {
    fun onClick()
}
