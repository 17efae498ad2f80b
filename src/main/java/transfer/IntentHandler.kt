/*
 * Contract for turning an incoming intent object into a stream of results.
 */
package transfer

import io.reactivex.rxjava3.core.Observable

interface IntentHandler {

    fun handle(intent: Any): Observable<Any>

}
