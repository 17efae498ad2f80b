package com.gallavio.util

import io.reactivex.rxjava3.functions.Function

/**
 * Turns a typed function into the array combiner that Observable.combineLatest takes for a list
 * of sources; the values are passed on in the order of the sources.
 */
object Combiner {

    @Suppress("UNCHECKED_CAST")
    fun <A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, A11, A12, A13, A14, R : Any> of(
        combine: (A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, A11, A12, A13, A14) -> R
    ): Function<Array<Any>, R> = Function { values ->
        combine(
            values[0] as A1, values[1] as A2, values[2] as A3, values[3] as A4, values[4] as A5,
            values[5] as A6, values[6] as A7, values[7] as A8, values[8] as A9, values[9] as A10,
            values[10] as A11, values[11] as A12, values[12] as A13, values[13] as A14
        )
    }
}
