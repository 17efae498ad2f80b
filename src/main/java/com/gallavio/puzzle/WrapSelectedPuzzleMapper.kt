package com.gallavio.puzzle

import com.gallavio.puzzle.PuzzleViewModel.Result
import om.o_2

/**
 * Selected puzzles also reduce as NewPuzzle, clearing isChallenge and the timer.
 */
internal object WrapSelectedPuzzleMapper : o_2<Puzzle, Result> {
  override fun apply(puzzle: Puzzle): Result = Result.NewPuzzle(puzzle)
}
