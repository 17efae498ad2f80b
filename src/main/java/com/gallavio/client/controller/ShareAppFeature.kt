/*
 * Exposes visibility, sharing and tracking flags plus the link for the share-app feature.
 */
package com.gallavio.client.controller

interface ShareAppFeature {
    val isShareAppVisible: Boolean
    val isShareAppShareable: Boolean
    val isShareAppTrackable: Boolean
    val shareAppUrl: String
}
