/*
 * Decides, on each handleNotification call, whether to show the puzzle notification, using two
 * boolean flags kept in BaseStore. It shows the notification when the puzzle was played since the
 * last call or the last call was skipped. Otherwise it marks this call as skipped. Every call then
 * clears the played flag, so setPuzzlePlayed(true) must run between calls for a notification to
 * show each time.
 */
package com.gallavio.puzzle

import app.store.BaseStore
import com.gallavio.client.controller.NotificationController
import com.gallavio.util.Logger

class PuzzleNotificationHandler(
  private val store: BaseStore,
  private val notificationController: NotificationController
) : PuzzleNotifier {

  private fun getIsPuzzlePlayed() =
    store.getOrDefault(STORE_KEY_PUZZLE_PLAYED, Boolean::class.java, true)

  private fun getIsNotificationSkipped() =
    store.getOrDefault(STORE_KEY_PUZZLE_NOTIFICATION_SKIPPED, Boolean::class.java, true)

  private fun setNotificationSkipped(value: Boolean) =
    store.put(STORE_KEY_PUZZLE_NOTIFICATION_SKIPPED, value)


  override fun setPuzzlePlayed(value: Boolean) =
    store.put(STORE_KEY_PUZZLE_PLAYED, value)


  override fun handleNotification() {
    with(TAG) {
      when {
        getIsPuzzleDone() -> {
          Logger.debugWith(this) { "Showing notification" }
          notificationController.showPuzzleNotification()
          setNotificationSkipped(false)
        }

        else -> {
          Logger.debugWith(this) { "Skipping notification" }
          setNotificationSkipped(true)
        }
      }
    }

    setPuzzlePlayed(false)
  }

  /**
   * Both keys default to true when missing, so the first call shows. Without any play, calls then
   * alternate: show, skip, show.
   */
  private fun getIsPuzzleDone(): Boolean {
    return getIsPuzzlePlayed() || getIsNotificationSkipped()
  }

  companion object {
    private const val TAG = "PuzzleNotificationHandler"
    private const val STORE_KEY_PUZZLE_PLAYED = "STORE_KEY_PUZZLE_PLAYED"
    private const val STORE_KEY_PUZZLE_NOTIFICATION_SKIPPED = "STORE_KEY_PUZZLE_NOTIFICATION_SKIPPED"
  }
}
