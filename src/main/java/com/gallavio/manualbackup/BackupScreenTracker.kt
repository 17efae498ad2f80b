/*
 * Contract for logging that a manual backup screen was shown.
 */
package com.gallavio.manualbackup

interface BackupScreenTracker {
    fun trackScreen()
}
