/*
 * Contract for building a LocalItem from a File or a content Uri for a given SyncSource.
 */
package com.gallavio.storage

import android.net.Uri
import io.reactivex.rxjava3.core.Single
import app.plugins.SyncSource
import java.io.File

interface LocalItemSource {
    fun from(file: File, refreshablePlugin: SyncSource): Single<LocalItem>
    fun fromUri(uri: Uri, refreshablePlugin: SyncSource): Single<LocalItem>
}
