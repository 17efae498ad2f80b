package com.gallavio.client.controller

/**
 * Settings for sharing the app: visibility, sharing, tracking, and the link to share.
 */
interface ShareAppFeature {
    fun isShareAppVisible(): Boolean
    fun isShareAppShareable(): Boolean
    fun isShareAppTrackable(): Boolean
    fun getShareAppUrl(): String
}
