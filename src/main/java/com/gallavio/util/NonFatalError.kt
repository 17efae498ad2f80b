/*
 * Reports non-fatal errors to Firebase Crashlytics, tagged with a context and an optional
 * operation name. startSession and endSession set and clear the KEY_CONTEXT custom key, so later
 * reports carry the active context. recordException wraps each throwable so that the report
 * message names its origin while keeping the original as the cause.
 */
package com.gallavio.util

import com.google.firebase.crashlytics.FirebaseCrashlytics

class NonFatalError private constructor(
    private val context: String,
    private val operation: String?
) : NonFatalErrorReporter {

    companion object {
        @JvmStatic
        fun create(context: String, operation: String? = null): NonFatalError {
            return NonFatalError(context, operation)
        }
    }

    override fun recordException(throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(
            NonFatalErrorException(context, operation, throwable)
        )
    }

    override fun endSession() {
        AppLogger.debugWith("NonFatalError") { "End session for context: $context" }
        // Clears the key by writing an empty string rather than removing it.
        FirebaseCrashlytics.getInstance().setCustomKey("KEY_CONTEXT", "")
    }

    override fun startSession() {
        AppLogger.debugWith("NonFatalError") { "Start session for context: $context" }
        FirebaseCrashlytics.getInstance().setCustomKey("KEY_CONTEXT", context)
    }

    /**
     * When operation is null the message keeps a trailing space, e.g. "Non fatal error from Sync
     * ".
     */
    private class NonFatalErrorException(
        context: String,
        operation: String?,
        throwable: Throwable
    ) : Exception(
        "Non fatal error from $context ${if (operation != null) "while performing $operation" else ""}",
        throwable
    )
}
