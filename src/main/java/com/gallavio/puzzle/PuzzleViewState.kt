/*
 * Holds the puzzle screen state as an immutable data class. Every field has a default, so
 * createDefault gives a state with no puzzle.
 */
package com.gallavio.puzzle

/**
 * Model for the puzzle screen state.
 */
data class PuzzleViewState(
  val puzzle: Puzzle? = null,
  val helpEnabled: Boolean = false,
  val challengeMode: Boolean = false,
  val startTime: Long = 0L,
  val elapsedTime: Long = 0L
) {
  val hasNoPuzzle
    get() = puzzle == null

  companion object {
    fun createDefault() = PuzzleViewState()
  }
}
