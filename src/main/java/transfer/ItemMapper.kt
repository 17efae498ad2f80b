/*
 * Maps an item to an Observable, so results may arrive asynchronously or several times.
 */
package transfer

import io.reactivex.rxjava3.core.Observable

interface ItemMapper<T : TransferableItem, R : ItemResult> {
    /**
     * Transforms [TransferableItem] to [ItemResult]
     */
    fun map(itemInfo: T): Observable<R>
}
