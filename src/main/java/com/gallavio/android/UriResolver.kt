/*
 * Declares the URI operations the app uses, including streams, queries, paths, files, size, MIME
 * type, display name and existence. The create method builds the ContentResolverHelperImpl
 * implementation from a Context.
 */
package com.gallavio.android

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import java.io.File
import java.io.InputStream

interface UriResolver {
    fun openInputStream2(uri: Uri): InputStream?
    fun query2(
        uri: Uri,
        projection: Array<String>
    ): Cursor?

    fun getResolver(): ContentResolver
    fun getPath(uri: Uri): String?
    fun toFile(uri: Uri): File?
    fun getSize(uri: Uri): Long
    fun isCloudUri(uri: Uri): Boolean
    fun getMimeType(uri: Uri): String
    fun getDisplayName(uri: Uri): String?
    fun exists(uri: Uri): Boolean



    companion object {
        fun create(context: Context) : UriResolver =  ContentResolverHelperImpl(context)
    }
}
