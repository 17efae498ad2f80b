/*
 * Turns a table's listener callbacks into Rx relays: one stream each for inserts, deletes and
 * updates, plus a merged stream of all three. The constructor registers the listener on the table,
 * and each callback pushes a Unit onto the matching relay. Subscribers learn only that something
 * changed, never which record.
 */
package com.gallavio.util.rx

import com.gallavio.client.storage.Record
import com.gallavio.client.storage.Table
import com.gallavio.client.storage.TableListener
import com.jakewharton.rxrelay3.PublishRelay
import io.reactivex.rxjava3.core.Observable

class TableChangeRelays private constructor(table: Table) {
    val inserts: PublishRelay<Unit> = PublishRelay.create<Unit>()
    val deletes: PublishRelay<Unit> = PublishRelay.create<Unit>()
    val updates: PublishRelay<Unit> = PublishRelay.create<Unit>()
    /**
     * PublishRelay is hot, so a subscriber sees only events that happen after it subscribes.
     */
    val changes: Observable<Unit> = Observable.merge(listOf(inserts, deletes, updates))

    companion object {
        fun create(table: Table): TableChangeRelays {
            return TableChangeRelays(table)
        }
    }

    init {
        table.addListener(object : TableListener {
            override fun onCleared() {
                // A cleared table is reported as an update, not as a delete.
                updates.accept(Unit)
            }

            override fun onInserted(tuple: Record) {
                inserts.accept(Unit)
            }

            override fun onUpdated(tuple: Record) {
                updates.accept(Unit)
            }

            override fun onRecordDeleted(key: Any) {
                deletes.accept(Unit)
            }

            override fun onBulkApplied(list: List<Table.TableChange>) {
                list.forEach {
                    // A bulk batch emits one event per change, so a batch of three inserts fires
                    // inserts three times; any type other than 0, 1 or 2 emits nothing.
                    when (it.type) {
                        0 -> inserts.accept(Unit)
                        1 -> updates.accept(Unit)
                        2 -> deletes.accept(Unit)
                    }
                }
            }
        })
    }
}
