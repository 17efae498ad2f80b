/*
 * Contract for recording puzzle play and handling the puzzle notification.
 */
package com.gallavio.puzzle

interface PuzzleNotifier {
  fun setPuzzlePlayed(value: Boolean)

  fun handleNotification()
}
