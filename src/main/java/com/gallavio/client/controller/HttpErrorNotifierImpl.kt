/*
 * Relays HTTP errors through a PublishSubject, so only subscribers present at emit time receive
 * them.
 */
package com.gallavio.client.controller

import com.gallavio.sapi.exceptions.HttpErrorException
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

class HttpErrorNotifierImpl: HttpErrorNotifier {

    private val httpErrorExceptionSubject: Subject<HttpErrorException> = PublishSubject.create<HttpErrorException>()

    /**
     * Each subscriber skips an error that equals the one just before it, judged by the exception's
     * equals.
     */
    override fun errors(): Observable<HttpErrorException> = httpErrorExceptionSubject.distinctUntilChanged()
    override fun emitError(ex: HttpErrorException) { httpErrorExceptionSubject.onNext(ex) }
}
