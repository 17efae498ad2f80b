/*
 * Receives each successful root check result from RootDetectionController for recording.
 */
package com.gallavio.client.controller

interface RootDetectionAnalytics {
    fun recordRootStatus(rootDetected: Boolean)
}
