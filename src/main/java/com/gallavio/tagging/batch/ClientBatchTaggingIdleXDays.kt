/*
 * Exceptions reporting that client batch tagging stayed idle beyond a fixed number of days. Each
 * subclass only sets the day count used in the message.
 */
package com.gallavio.tagging.batch

internal open class ClientBatchTaggingIdleXDays(days: Int) :
    ClientBatchTaggingException("Client batch tagging has been idle for more than ${days.formatDays()}")

internal class ClientBatchTaggingIdle1Day : ClientBatchTaggingIdleXDays(1)

internal class ClientBatchTaggingIdle3Days : ClientBatchTaggingIdleXDays(3)

internal class ClientBatchTaggingIdle7Days : ClientBatchTaggingIdleXDays(7)

internal class ClientBatchTaggingIdle30Days : ClientBatchTaggingIdleXDays(30)
