/*
 * Wraps the receiver view in a ClickObservable, building a new observable on every call.
 */
package app.view.clicks

import android.view.View
import io.reactivex.rxjava3.core.Observable

internal fun View.observeClicks(): Observable<Unit> = ClickObservable(this)
