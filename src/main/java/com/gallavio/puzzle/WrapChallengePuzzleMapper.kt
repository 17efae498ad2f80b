/*
 * Wraps a built puzzle as Result.NewChallengePuzzle, which makes reduce set challengeMode.
 */
package com.gallavio.puzzle

import com.gallavio.puzzle.PuzzleViewModel.Result
import io.reactivex.rxjava3.functions.Function

internal object WrapChallengePuzzleMapper : Function<Puzzle, Result> {
  override fun apply(puzzle: Puzzle): Result = Result.NewChallengePuzzle(puzzle)
}
