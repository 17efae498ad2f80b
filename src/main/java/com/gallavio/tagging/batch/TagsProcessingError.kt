package com.gallavio.tagging.batch

/**
 * Signals that the processing of tags failed
 */
object TagsProcessingError : Exception()
