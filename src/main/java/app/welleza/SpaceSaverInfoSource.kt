/*
 * Emits the current space usage and recomputes it whenever pending upload or download info
 * changes. Each source drops consecutive duplicates, then both are merged and reduced to Unit.
 * throttleLast keeps at most one trigger per second, and startWithItem adds an immediate first
 * computation.
 */
package app.welleza

import com.gallavio.client.controller.ItemInfo
import com.gallavio.client.controller.SpaceSaverController
import com.gallavio.client.controller.SpaceUsage
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import transfer.TransferPendingInfo

class SpaceSaverInfoSource(
    private val spaceSaverController: SpaceSaverController,
    private val uploadTransferPendingInfo: Observable<TransferPendingInfo<ItemInfo>>,
    private val downloadTransferPendingInfo: Observable<TransferPendingInfo<ItemInfo>>
) {

    fun getSpaceSaverInfo(): Observable<SpaceUsage> {
        // For example, five changes within one second cause a single computeDefaultSpaceUsage call
        // at the end of that window, run on the io scheduler.
        return uploadTransferPendingInfo
            .distinctUntilChanged()
            .mergeWith(downloadTransferPendingInfo
                .distinctUntilChanged())
            .map { }
            .throttleLast(1, TimeUnit.SECONDS)
            .startWithItem(Unit)
            .map { spaceSaverController.computeDefaultSpaceUsage() }
            .subscribeOn(Schedulers.io())

    }

}
