/*
 * Lets code publish HTTP errors and subscribe to them, through one shared default instance.
 */
package com.gallavio.client.controller

import com.gallavio.sapi.exceptions.HttpErrorException
import io.reactivex.rxjava3.core.Observable

interface HttpErrorNotifier {
    companion object {
        /**
         * Created once, so every caller of default publishes to and observes the same stream.
         */
        private val defaultImpl = HttpErrorNotifierImpl()
        val default: HttpErrorNotifier get() = defaultImpl
    }
    fun errors(): Observable<HttpErrorException>
    fun emitError(ex: HttpErrorException)
}
