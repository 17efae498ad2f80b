/*
 * Base exception for client batch tagging, with an optional cause.
 */
package com.gallavio.tagging.batch

open class ClientBatchTaggingException(message: String, cause: Throwable?) :
    Exception(message, cause) {

    constructor(message: String) : this(message, null)
}
