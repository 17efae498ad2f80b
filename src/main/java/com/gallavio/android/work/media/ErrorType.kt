/*
 * Failure categories a metadata save can report, including one server code.
 */
package com.gallavio.android.work.media

internal enum class ErrorType {
    Generic,
    Network,
    MED_1000
}
