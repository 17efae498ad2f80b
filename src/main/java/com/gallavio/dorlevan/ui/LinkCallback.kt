package com.gallavio.dorlevan.ui

import com.gallavio.dorlevan.model.MediaSharedLink

/**
 * Receives a link together with a title string for it.
 */
interface LinkCallback {
    fun onLinkTitle(link: MediaSharedLink, title: String)
}
