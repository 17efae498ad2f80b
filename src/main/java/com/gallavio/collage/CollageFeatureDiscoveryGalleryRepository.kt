/*
 * Backs the notifier's gallery checks with a storage table. It exposes the table's insert events,
 * throttled to the last event per interval, and reports whether the newest uploads are bunched
 * together in time. The relay wrapper is built lazily on first use. hasItemsWithinTimeframe opens
 * the table and then blocks the calling thread until the query result is collected.
 */
package com.gallavio.collage

import com.gallavio.client.storage.Table
import com.gallavio.util.rx.TableChangeRelays
import com.gallavio.util.rx.consume
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit

class CollageFeatureDiscoveryGalleryRepository private constructor(private val table: Table) :
    CollageNotifier.GalleryRepository  {

    private val rxTable by lazy {
        TableChangeRelays.create(table)
    }

    override fun observeThrottledInserts(intervalDuration: Long, unit: TimeUnit): Observable<Unit> {
        return rxTable.inserts.throttleLast(intervalDuration, unit)
    }

    override fun hasItemsWithinTimeframe(count: Int, timeframeMillis: Long): Boolean {
        table.open()
        // Records are requested sorted by "uploaded" descending, so the first value is the newest
        // upload and the last is the oldest of those returned.
        val lastDates = consume(table.searchRecords(arrayOf("uploaded"),  null, null, null, null, null,
            null, "uploaded DESC", count.toString(), true))
            .map { record ->
                record.getLong(record.getColumnIndex("uploaded"))
            }
            .toList()
            .blockingGet()

        // Fewer uploads than the required count can never satisfy the check
        if (lastDates.size < count) {
            return false
        }

        val last = lastDates.last()
        val first = lastDates.first()

        // The comparison is strict, so a span equal to the window fails: five uploads with the
        // newest at 10:00 and the oldest at 08:30 give 90 minutes, which passes a 2-hour window.
        val difference = Math.abs(last - first)

        return difference < timeframeMillis
    }



    companion object {
        @JvmStatic
        fun create(table: Table): CollageFeatureDiscoveryGalleryRepository {
            return CollageFeatureDiscoveryGalleryRepository(table)
        }
    }
}
