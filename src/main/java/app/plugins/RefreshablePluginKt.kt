@file:JvmName("RefreshablePluginKt")

package app.plugins

/**
 * Extension function to check if a SyncSource has a positive limit
 */
fun SyncSource.hasPositiveLimit(): Boolean = config.lastSyncEndTime > 0L
