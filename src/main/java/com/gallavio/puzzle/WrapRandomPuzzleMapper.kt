/*
 * Wraps a puzzle as Result.NewPuzzle after a one-more-random request.
 */
package com.gallavio.puzzle

import com.gallavio.puzzle.PuzzleViewModel.Result
import io.reactivex.rxjava3.functions.Function

internal object WrapRandomPuzzleMapper : Function<Puzzle, Result> {
  override fun apply(puzzle: Puzzle): Result = Result.NewPuzzle(puzzle)
}
