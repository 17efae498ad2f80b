/*
 * Declares queue controls and event streams for transferable items, and hands out one shared
 * TransferEventRelay as their implementation.
 */
package transfer

import com.gallavio.transfer.TransferEvent
import com.gallavio.transfer.TransferEventRelay
import com.gallavio.util.DownloadProgress
import io.reactivex.rxjava3.core.Observable

interface TransferManager<T : TransferableItem> {

    fun enqueue(itemInfo: T)

    fun pause(itemInfo: T)

    fun remove(itemInfo: T)

    fun currentEvent(): TransferEvent<T>?

    fun observeItem(itemInfo: T): Observable<TransferEvent<T>>

    fun observeEvents(): Observable<TransferEvent<T>>

    fun updateProgress(itemInfo: T, progress: DownloadProgress)

    companion object {
        @Volatile
        private var INSTANCE: TransferManager<*>? = null

        // The single instance is stored without a type argument. Every caller gets that same
        // object, unchecked-cast to whatever T it asks for, regardless of the T used on the first
        // call.
        @Suppress("UNCHECKED_CAST")
        fun <T : TransferableItem> getInstance() = (INSTANCE ?: synchronized(this) {
            INSTANCE ?: TransferEventRelay<T>().also { INSTANCE = it }
        }) as TransferManager<T>

    }
}
