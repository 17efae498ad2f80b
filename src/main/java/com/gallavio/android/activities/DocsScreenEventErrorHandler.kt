/*
 * Logs errors from the DocsScreen effect stream under the DocsScreen tag, acting as that
 * subscription's onError consumer.
 */
package com.gallavio.android.activities

import com.gallavio.util.Logger
import io.reactivex.rxjava3.functions.Consumer

object DocsScreenEventErrorHandler : Consumer<Throwable> {
    private const val TAG = "DocsScreen"
    override fun accept(error: Throwable) {
        logError(error)
    }

    private fun logError(error: Throwable) {
        Logger.errorWithCause(TAG, { "Error!" }, error)
    }
}
