/*
 * The two outcomes that process in ClientSingleTaggingWorkerLogic returns.
 */
package com.gallavio.tagging.single

internal enum class ClientSingleTaggingWorkerResult {
    Success,
    Retry
}
