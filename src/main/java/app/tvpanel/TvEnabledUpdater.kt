/*
 * Refreshes whether the TV panel is enabled and emits the new value.
 */
package app.tvpanel

import io.reactivex.rxjava3.core.Single

interface TvEnabledUpdater {
    fun refresh(): Single<Boolean>
}
