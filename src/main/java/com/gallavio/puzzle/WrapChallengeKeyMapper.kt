/*
 * Wraps a challenge key in Result.Challenge for the view model's Challenge stream.
 */
package com.gallavio.puzzle

import com.gallavio.puzzle.PuzzleViewModel.Result
import io.reactivex.rxjava3.functions.Function

internal object WrapChallengeKeyMapper : Function<String, Result> {
  override fun apply(key: String): Result = Result.Challenge(key)
}
