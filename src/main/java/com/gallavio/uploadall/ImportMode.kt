/*
 * Import choices are none, full, or Smart carrying a size budget; the two flags test which variant
 * is held.
 */
package com.gallavio.uploadall

sealed class ImportMode {
    object NoImport : ImportMode()
    object FullImport : ImportMode()
    data class Smart(val size: Long) : ImportMode()

    val isFullImport: Boolean
        get() = this is FullImport

    val isSmartImport: Boolean
        get() = this is Smart

}
