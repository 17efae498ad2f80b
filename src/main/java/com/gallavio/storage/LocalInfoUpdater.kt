/*
 * Fills local file details into stored records by asking a LocalTwinDetector for an on-device
 * match of each record's name, size and media type. setLocalInfoForAll reads every row of the
 * SyncSource table, builds fresh records for the matches and writes them back in batches.
 * setLocalInfo only updates the one record it is given, in memory.
 */
package com.gallavio.storage

import android.os.Build
import com.gallavio.client.storage.Record
import com.gallavio.client.storage.TableFilter
import com.gallavio.util.RxUtils
import com.gallavio.util.StringUtil
import com.gallavio.util.rx.RxCursor
import io.reactivex.rxjava3.core.Completable
import app.plugins.SyncSource
import java.io.File
import java.io.IOException

class LocalInfoUpdater(
    private val localTwinDetection: LocalTwinDetector,
    private val refreshablePlugin: SyncSource,
    private val operationsPageCount: Int
) : LocalInfoWriter {

    @Throws(IOException::class)
    override fun setLocalInfoForAll(): Completable {
        // The table is opened and queried as soon as this method is called, not when the returned
        // Completable is subscribed.
        val table = refreshablePlugin.getTable()
        table.open()
        val filter = TableFilter().apply {
            columns = arrayOf(
                "id",
                "name",
                "size",
                "media_type"
            )
        }
        return Completable.fromPublisher(
            RxCursor.toFlowable(table.queryFiltered(filter))
                .flatMapMaybe { tuple ->
                    val info = buildLocalItemInfo(tuple)?.let {
                        // A new record keyed by the row id receives the local fields; rows without
                        // a twin yield null and are dropped before batching.
                        table.newRecordForKey(tuple.id).also { u -> applyLocalItemInfo(u, it) }
                    }
                    RxUtils.nullableToMaybe(info)
                }
                .map { table.TableChange(1, it) }
                .buffer(operationsPageCount)
                .map { table.applyBatch(it) }
        )
    }

    override fun setLocalInfo(tuple: Record): Completable {
        return Completable.fromAction {
            val info = buildLocalItemInfo(tuple)
            if (info != null) applyLocalItemInfo(tuple, info)
        }
    }

    private fun buildLocalItemInfo(tuple: Record): LocalItemInfo? {
        val item_name = tuple.getString(tuple.getColumnIndex("name"))
        val item_size = tuple.getLong(tuple.getColumnIndex("size"))
        val item_media_type = tuple.getString(tuple.getColumnIndex("media_type"))
        return if (StringUtil.isBlank(item_name) || StringUtil.isBlank(item_media_type)) null
        else localTwinDetection.findTwin(item_name, item_size, item_media_type)
    }

    private fun applyLocalItemInfo(tuple: Record, localItemInfo: LocalItemInfo) {
        tuple.put(tuple.getColumnIndex("item_path"), "file://" + localItemInfo.path)
        tuple.put(
            tuple.getColumnIndex("native_folder_name"),
            File(localItemInfo.path).parentFile?.name
        )
        tuple.putLong(tuple.getColumnIndex("item_remote_dirty"), 0L)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tuple.put(tuple.getColumnIndex("item_uri"), localItemInfo.uri.toString())
        }
    }
}
