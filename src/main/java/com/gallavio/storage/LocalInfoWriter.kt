/*
 * Contract for writing on-device file details into records, table-wide or one record at a time.
 */
package com.gallavio.storage

import com.gallavio.client.storage.Record
import io.reactivex.rxjava3.core.Completable
import java.io.IOException

interface LocalInfoWriter {
    @Throws(IOException::class)
    fun setLocalInfoForAll(): Completable
    fun setLocalInfo(tuple: Record): Completable
}
