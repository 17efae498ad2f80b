/*
 * Wraps a puzzle as Result.NewPuzzle for a puzzle chosen by item id.
 */
package com.gallavio.puzzle

import com.gallavio.puzzle.PuzzleViewModel.Result
import io.reactivex.rxjava3.functions.Function

internal object WrapSelectedPuzzleMapper : Function<Puzzle, Result> {
  override fun apply(puzzle: Puzzle): Result = Result.NewPuzzle(puzzle)
}
