/*
 * Gates single-item and batch tagging on the enabled flag from SyveBexCustomization2, which is
 * read through observeEnabled. When the flag is true, init schedules batch work and runs the
 * monitor's check and complete steps. When it is false, init calls reset, which cancels the
 * schedule and clears the timestamp repository and the monitor. Each public method returns a
 * Completable subscribed on the io scheduler.
 */
package app.syvebex

import android.content.Context
import android.net.Uri
import com.gallavio.tagging.batch.BatchTaggingCallback
import com.gallavio.tagging.batch.BatchTaggingTimestamps
import com.gallavio.tagging.batch.TaggingBatchScheduler
import com.gallavio.tagging.batch.TaggingBatchWork
import com.gallavio.util.AppLogger
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import singletagging.ClientSingleTaggingScheduler

class SyveBexService(
    private val syveBexCustomization: SyveBexCustomization2,
    private val clientSingleTaggingScheduler: ClientSingleTaggingScheduler,
    private val clientBatchTaggingScheduler: TaggingBatchScheduler,
    private val clientBatchTaggingUploadDateConstraintRepository: BatchTaggingTimestamps,
    private val clientBatchTaggingMonitor: TaggingBatchWork,
    private val analytics: BatchTaggingCallback,
    private val context: Context,
) : SyveBexApi {
  /**
   * A false flag makes filter yield an empty Maybe, so flatMapCompletable completes without
   * scheduling anything.
   */
  override fun scheduleTagging(
      localUri: Uri,
      syveBexItem: SyveBexItem
  ): Completable =
    observeEnabled()
      .filter { it }
      .flatMapCompletable {
        Completable.fromAction {
          clientSingleTaggingScheduler.schedule(context, localUri, syveBexItem)
        }
      }
      .subscribeOn(Schedulers.io())

  /**
   * On either branch, analytics is notified only after that branch completes, so an error in
   * schedule, checkBatch, completeBatch or reset skips the notification.
   */
  override fun init(): Completable {
    return Completable.fromAction {
        AppLogger.info(TAG) { "Initializing" }
      }
      .andThen(
        observeEnabled()
          .flatMapCompletable { enabled ->
            if (enabled) {
              Completable.fromAction {
                clientBatchTaggingScheduler.schedule(context)
              }
                .andThen(clientBatchTaggingMonitor.checkBatch())
                .andThen(clientBatchTaggingMonitor.completeBatch())
            } else {
              reset()
            }.andThen(
              Completable.fromAction {
                analytics.onTaggingEnabledChanged(enabled)
              }
            )
          }
          .subscribeOn(Schedulers.io())
      )
  }

  /**
   * Cancellation runs on subscription, before the repository and monitor resets, and an error in
   * any step stops the later ones.
   */
  override fun reset(): Completable {
    return Completable.fromAction {
        AppLogger.info(TAG) { "Resetting" }
        clientBatchTaggingScheduler.cancel(context)
      }
      .andThen(clientBatchTaggingUploadDateConstraintRepository.reset())
      .andThen(clientBatchTaggingMonitor.reset())
      .subscribeOn(Schedulers.io())
  }

  /**
   * @return a Single that emits whether client tagging is enabled, logging the state.
   */
  private fun observeEnabled(): Single<Boolean> {
    // The map only logs and passes the flag through unchanged.
    return syveBexCustomization.isEnabled()
      .subscribeOn(Schedulers.io())
      .map { enabled ->
        if (enabled) {
          AppLogger.info(TAG) { "Client tagging is enabled" }
        } else {
          AppLogger.info(TAG) { "Client tagging is disabled" }
        }
        enabled
      }
  }

  companion object {
    private const val TAG = "SyveBex"
  }
}
