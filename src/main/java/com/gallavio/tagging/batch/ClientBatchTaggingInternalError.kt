/*
 * Wraps an unexpected throwable as a client batch tagging failure.
 */
package com.gallavio.tagging.batch

internal class ClientBatchTaggingInternalError(cause: Throwable) :
    ClientBatchTaggingException("Client batch tagging internal error!", cause)
