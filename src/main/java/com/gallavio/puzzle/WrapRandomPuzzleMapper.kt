package com.gallavio.puzzle

import com.gallavio.puzzle.PuzzleViewModel.Result
import om.o_2

/**
 * Random puzzles reduce exactly like a new puzzle: no challenge flag, timer reset.
 */
internal object WrapRandomPuzzleMapper : o_2<Puzzle, Result> {
  override fun apply(puzzle: Puzzle): Result = Result.NewPuzzle(puzzle)
}
