/*
 * Exposes four observables, each reporting the count and summed size of the rows in a source's
 * metadata table that match a fixed SQL condition. Each stream runs its query once right away,
 * then reruns it whenever the table changes, at most once per silent interval, and drops any
 * result equal to the previous one. Queries run on the io scheduler, and each property getter
 * builds a new stream on every access.
 */
package com.gallavio.cloudstatus

import com.gallavio.client.storage.Table
import com.gallavio.util.rx.RxTable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import io.reactivex.rxjava3.functions.Function
import app.plugins.SourceManager

class CloudStatusMediaTypeInfoProvider(
    private val refreshablePluginManager: SourceManager,
    private val silentIntervalMillis: Long = 10000L,
): MediaTypeInfoSource {
    private val galleryPlugin by lazy { refreshablePluginManager.getSourceById(2048) }
    private val musicPlugin by lazy { refreshablePluginManager.getSourceById(512) }
    private val docsPlugin by lazy { refreshablePluginManager.getSourceById(256) }

    private class QueryMapper(private val table: Table, private val selection: String) : Function<Unit, CloudStatusMediaTypeInfo> {
        override fun apply(t: Unit): CloudStatusMediaTypeInfo {
            table.open()
            // COUNT ignores the NULL that a CASE without ELSE yields, so only matching rows are
            // counted, while SUM uses ELSE 0 so that non-matching rows add nothing.
            return CloudStatusMediaTypeInfo(
                itemsNumber = table.getAggregate("COUNT", "CASE WHEN $selection THEN 1 END").toInt(),
                itemsSize = table.getAggregate("SUM", "CASE WHEN $selection THEN size ELSE 0 END"),
            )
        }
    }

    /**
     * throttleLast passes on only the latest change in each window, so with the default 10000 ms a
     * burst of writes inside one window leads to a single requery.
     */
    private fun Table.observeTableChanges() =
        RxTable.from(this).all().throttleLast(silentIntervalMillis, TimeUnit.MILLISECONDS)

    private fun observeMediaTypeInfo(table: Table, selection: String) = table.observeTableChanges()
        .startWithItem(Unit) // make the stream emitting the first state without waiting for new data/updates
        .map(QueryMapper(table, selection))
        .distinctUntilChanged()
        .subscribeOn(Schedulers.io())

    override val musicInfo: Observable<CloudStatusMediaTypeInfo> get() =
        observeMediaTypeInfo(
            musicPlugin.metadataTable,
            "upload_content_status = '2'"
        )

    override val videoInfo: Observable<CloudStatusMediaTypeInfo> get() =
        observeMediaTypeInfo(
            galleryPlugin.metadataTable,
            "media_type = 'video' AND upload_content_status = '2'"
        )

    override val pictureInfo: Observable<CloudStatusMediaTypeInfo> get() =
        observeMediaTypeInfo(
            galleryPlugin.metadataTable,
            "media_type = 'picture' AND upload_content_status = '2'"
        )

    override val docInfo: Observable<CloudStatusMediaTypeInfo> get() =
        observeMediaTypeInfo(
            docsPlugin.metadataTable, "upload_content_status = '2'"
        )
}
