/*
 * Contract for a source that publishes view states of type V as a stream.
 */
package transfer

import io.reactivex.rxjava3.core.Observable

interface StateSource<V: ViewState> {

    fun observeState(): Observable<V>

}
