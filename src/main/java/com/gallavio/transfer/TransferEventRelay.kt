/*
 * Turns TransferManager calls into TransferEvent values pushed onto one BehaviorSubject. Every
 * observer reads from that same stream, and each new subscriber first receives the latest event.
 * currentEvent reads that latest event without subscribing. Emission is synchronous on the calling
 * thread.
 */
package com.gallavio.transfer

import com.gallavio.util.DownloadProgress
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import transfer.TransferableItem
import transfer.TransferManager

/**
 * Dispatches transfer events on a single subject
 */
class TransferEventRelay<T : TransferableItem> : TransferManager<T> {
    /**
     * A BehaviorSubject keeps only the last event, so a late subscriber sees one past event, which
     * may belong to any item.
     */
    private val subject: BehaviorSubject<TransferEvent<T>> = BehaviorSubject.create()

    /**
     * This is null until the first call that emits an event.
     */
    override fun currentEvent(): TransferEvent<T>? = subject.value

    override fun enqueue(itemInfo: T) {
        subject.onNext(TransferEvent(TransferEvent.Type.START, itemInfo, null))
    }

    override fun pause(itemInfo: T) {
        subject.onNext(TransferEvent(TransferEvent.Type.VALIDATING, itemInfo, null))
    }

    override fun remove(itemInfo: T) {
        subject.onNext(TransferEvent(TransferEvent.Type.END, itemInfo, null))
    }

    // Only the events of the given item reach the subscriber
    override fun observeItem(itemInfo: T): Observable<TransferEvent<T>> =
        observeEvents().filter { uploadEvent -> uploadEvent.itemInfo == itemInfo }

    override fun observeEvents(): Observable<TransferEvent<T>> {
        return subject
    }

    override fun updateProgress(itemInfo: T, progress: DownloadProgress) {
        // Only PROGRESS events carry a non-null progress. The other methods always pass null.
        subject.onNext(TransferEvent(TransferEvent.Type.PROGRESS, itemInfo, progress))
    }
}
