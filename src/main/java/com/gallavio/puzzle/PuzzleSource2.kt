/*
 * Declares three asynchronous lookups of a puzzle source: by media set key, by remote id, or with
 * no argument.
 */
package com.gallavio.puzzle

import io.reactivex.rxjava3.core.Maybe

interface PuzzleSource2 {
    fun getByMediaSetKey(key: String): Maybe<PuzzleSource>

    fun getByRemoteId(itemId: Long): Maybe<PuzzleSource>

    fun get(): Maybe<PuzzleSource>
}
