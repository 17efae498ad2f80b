package com.gallavio.util.rx

import com.gallavio.client.storage.Cursor2
import com.gallavio.client.storage.Record
import com.gallavio.client.storage.Table
import io.reactivex.rxjava3.core.Observable

/**
 * A table's changes as a stream.
 */
class RxTable private constructor(private val relays: TableChangeRelays) {

    /** Emits on every insert, update or delete. */
    fun all(): Observable<Unit> = relays.changes

    companion object {
        @JvmStatic
        fun from(table: Table): RxTable = RxTable(TableChangeRelays.create(table))
    }
}

/**
 * The records of a cursor, closed when the stream ends.
 */
fun consume(cursor: Cursor2): Observable<Record> = RxCursor.toObservable(cursor)
