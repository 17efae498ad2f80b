/*
 * Pairs a content Uri with the filesystem path of one local item.
 */
package com.gallavio.storage

import android.net.Uri

data class LocalItemInfo(val uri: Uri, val path: String)
