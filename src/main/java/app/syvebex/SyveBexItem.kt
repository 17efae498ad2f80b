/*
 * Pairs local and remote ids with a failure count defaulting to null.
 */
package app.syvebex

data class SyveBexItem(
  val localId: Long,
  val remoteId: Long,
  val currentFailuresCount: Long? = null
)
