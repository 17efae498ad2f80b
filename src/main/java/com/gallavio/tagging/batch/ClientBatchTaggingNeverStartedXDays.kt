package com.gallavio.tagging.batch

private open class ClientBatchTaggingNeverStartedXDays(days: Int) :
    ClientBatchTaggingException("Client batch tagging never started but was scheduled more than ${days.formatDays()} ago")
