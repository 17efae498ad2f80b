/*
 * Callback for when downloaded styles are ready in a directory.
 */
package com.altarel.styletransfer

import android.content.Context
import java.io.File

interface StylesDownloadListener {
    fun onStylesReady(context: Context, stylesDirectory: File)
}
