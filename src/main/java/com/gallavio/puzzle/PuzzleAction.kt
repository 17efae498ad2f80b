/*
 * Lists the commands a puzzle screen can issue. Commands with no parameters are singleton objects.
 * Selecting an item, loading a media set by key and swapping two positions are data classes that
 * carry those values.
 */
package com.gallavio.puzzle

sealed class PuzzleAction {

    object Start : PuzzleAction()

    object Pause : PuzzleAction()

    object Stop : PuzzleAction()

    object Reset : PuzzleAction()

    object Dismiss : PuzzleAction()

    object Refresh : PuzzleAction()

    object Clear : PuzzleAction()

    data class OneMoreSelected(val itemId: Long) : PuzzleAction()

    data class InitializeWithMediaSet(val key: String) : PuzzleAction()

    data class Swap(val from: Int, val to: Int) : PuzzleAction()

    object Retry : PuzzleAction()

    object Cancel : PuzzleAction()

    object DownloadPicture : PuzzleAction()
}
