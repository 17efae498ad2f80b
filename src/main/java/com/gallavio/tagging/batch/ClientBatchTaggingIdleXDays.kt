package com.gallavio.tagging.batch

/**
 * The message reports the threshold through formatDays, so it reads in the same form as the
 * never-started message.
 */
private open class ClientBatchTaggingIdleXDays(days: Int) :
    ClientBatchTaggingException("Client batch tagging has been idle for more than ${days.formatDays()}")
