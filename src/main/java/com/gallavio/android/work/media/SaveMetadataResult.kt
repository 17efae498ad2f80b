/*
 * Outcome of one save attempt; the worker sets error only on failures.
 */
package com.gallavio.android.work.media

internal data class SaveMetadataResult(val success: Boolean,
                                       val error: ErrorType? = null)
