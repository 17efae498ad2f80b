package com.gallavio.android

import com.gallavio.client.controller.ErrorReporter
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Reports non fatal errors to Firebase Crashlytics.
 *
 * We will call [NonFatalError.report] to send the error and it will be recorded in Firebase.
 *
 * [context] is the class or context in which we are reporting the error from and [operation] the
 * one being performed.
 */
class NonFatalError private constructor(private val context: String, private val operation: String?): ErrorReporter {

    /**
     * Wraps the throwable rather than recording it directly, so the report carries context and
     * operation with the original kept as cause.
     */
    override fun report(throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(NonFatalException(context, operation, throwable))
    }

    /**
     * Message example: "Non fatal error from Sync while performing upload". When operation is
     * null, the suffix is dropped and the message ends with a space.
     */
    private class NonFatalException(context: String, operation: String?, throwable: Throwable) :
        Exception("Non fatal error from $context ${operation?.let { "while performing $it"}.orEmpty()}", throwable)

    companion object {
        @JvmStatic
        fun create(context: String, operation: String? = null): NonFatalError = NonFatalError(context, operation)
    }

}
