/*
 * Supplies a hint asynchronously, plus a fallback hint used when none arrives.
 */
package com.gallavio.search

import io.reactivex.rxjava3.core.Single

interface SearchHintsRepository {
    val defaultHint: String
    fun get(): Single<String>
}
