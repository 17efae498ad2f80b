/*
 * Wraps a puzzle as Result.NewPuzzle for the view model's initial puzzle stream.
 */
package com.gallavio.puzzle

import com.gallavio.puzzle.PuzzleViewModel.Result
import io.reactivex.rxjava3.functions.Function

internal object WrapNewPuzzleMapper : Function<Puzzle, Result> {
  override fun apply(puzzle: Puzzle): Result = Result.NewPuzzle(puzzle)
}
