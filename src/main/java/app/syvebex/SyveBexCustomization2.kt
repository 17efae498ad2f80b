package app.syvebex

import io.reactivex.rxjava3.core.Single

interface SyveBexCustomization2 {
  /**
   * This is the synchronous check. SyveBexService reads the Single-based isEnabled instead.
   */
  fun isEnabledNow(): Boolean
  val batchSize: Int
  val maxFailures: Int
  fun isEnabled(): Single<Boolean>
}
