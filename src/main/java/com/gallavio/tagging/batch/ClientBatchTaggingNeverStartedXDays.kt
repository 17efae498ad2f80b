/*
 * Exceptions reporting that batch tagging was scheduled but had not started after a fixed number
 * of days. A separate exception covers a check that found it neither scheduled nor started.
 */
package com.gallavio.tagging.batch

/**
 * Subclasses only set the day count used in the message.
 */
internal open class ClientBatchTaggingNeverStartedXDays(days: Int) :
    ClientBatchTaggingException("Client batch tagging never started but was scheduled more than ${days.formatDays()} ago")

internal class ClientBatchTaggingNeverStarted1Day : ClientBatchTaggingNeverStartedXDays(1)

internal class ClientBatchTaggingNeverStarted3Days : ClientBatchTaggingNeverStartedXDays(3)

internal class ClientBatchTaggingNeverStarted7Days : ClientBatchTaggingNeverStartedXDays(7)

internal class ClientBatchTaggingNeverStarted30Days : ClientBatchTaggingNeverStartedXDays(30)

/**
 * A check ran before, yet batch tagging was neither scheduled nor started.
 */
internal class ClientBatchTaggingNeverStartedNorScheduled :
    ClientBatchTaggingException("Client batch tagging was never scheduled nor started")
