/*
 * Contract for recording non-fatal errors and marking the start and end of a reporting session.
 */
package com.gallavio.util

interface NonFatalErrorReporter {

    fun recordException(throwable: Throwable)

    fun endSession()
    fun startSession()
}
