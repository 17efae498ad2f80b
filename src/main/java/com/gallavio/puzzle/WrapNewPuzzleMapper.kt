package com.gallavio.puzzle

import com.gallavio.puzzle.PuzzleViewModel.Result
import om.o_2

/**
 * Reducing NewPuzzle clears isChallenge and resets the timer fields to 0.
 */
internal object WrapNewPuzzleMapper : o_2<Puzzle, Result> {
  override fun apply(puzzle: Puzzle): Result = Result.NewPuzzle(puzzle)
}
