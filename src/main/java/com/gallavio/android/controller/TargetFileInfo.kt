/*
 * Pairs the file a photo is written to with its final display name.
 */
package com.gallavio.android.controller

import java.io.File

internal data class TargetFileInfo(
    val targetFile: File,
    val displayName: String
)
