/*
 * Exposes click observation as a public extension, and Java callers reach it through the class
 * ViewClicksKt.
 */
@file:JvmName("ViewClicksKt")

package app.view.clicks

import android.view.View
import io.reactivex.rxjava3.core.Observable

fun View.clicks(): Observable<Unit> = observeClicks()
