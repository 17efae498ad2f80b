/*
 * Consumes errors from an RxJava event stream. Each throwable is logged under the FoldersFragment
 * tag and recorded as a non-fatal "render event" error.
 */
package com.gallavio.folders.ui

import com.gallavio.util.AppLogger
import com.gallavio.util.NonFatalError
import io.reactivex.rxjava3.functions.Consumer

object EventErrorHandler : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        AppLogger.errorWithCause("FoldersFragment", ::eventErrorMessage, t)
        NonFatalError.create("FoldersFragment", "render event").recordException(t)
    }

    private fun eventErrorMessage() = "Event error: "

}
