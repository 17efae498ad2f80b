/*
 * Builds a search hint by asking one supplier from createHintSupplier for a value, dropping null
 * or blank results and formatting the rest with formatSearchHint. It falls back to defaultHint
 * when nothing remains or an error occurs, and runs on the computation scheduler.
 */
package com.gallavio.search

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import app.localization.MessageResolver

abstract class BaseSearchHintsRepository(
    private val localization: MessageResolver
) : SearchHintsRepository {

    protected abstract fun createHintSupplier(): HintSupplier

    override fun get(): Single<String> {
        return Observable.just(createHintSupplier())
            .flatMap { supplier -> supplier.get()?.let { Observable.just(it) } ?: Observable.empty<String>() }
            .filter { it.trim().isNotEmpty() }
            .map { formatSearchHint(it) }
            .first(defaultHint)
            .onErrorReturnItem(defaultHint)
            .subscribeOn(Schedulers.computation())
    }
}
