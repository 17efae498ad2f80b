package com.gallavio.client.controller

/**
 * Sends a throwable that the app survived to the crash service.
 */
interface ErrorReporter {

    fun report(throwable: Throwable)
}
