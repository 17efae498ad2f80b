package com.gallavio.puzzle

import com.gallavio.puzzle.PuzzleViewModel.Result
import om.o_2

/**
 * toEffect turns this key into a ShareChallenge effect for the screen.
 */
internal object WrapChallengeKeyMapper : o_2<String, Result> {
  override fun apply(key: String): Result = Result.Challenge(key)
}
