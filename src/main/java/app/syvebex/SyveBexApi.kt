package app.syvebex

import android.net.Uri
import io.reactivex.rxjava3.core.Completable

/**
 * In SyveBexService, each Completable does its work only when subscribed.
 */
interface SyveBexApi {
  fun scheduleTagging(localUri: Uri, syveBexItem: SyveBexItem): Completable
  fun init(): Completable
  fun reset(): Completable
}
