/*
 * Abstracts where a puzzle's image comes from, along with its record, share intent and media set
 * key.
 */
package com.gallavio.puzzle

import android.content.Intent
import android.graphics.Bitmap

import com.gallavio.client.storage.Record

import io.reactivex.rxjava3.core.Maybe

interface PuzzleSource {
    fun observeMediaSetKey(): Maybe<String>
    fun createShareIntent(): Intent
    fun getTuple(): Record?
    fun getBitmap(): Bitmap?
}
