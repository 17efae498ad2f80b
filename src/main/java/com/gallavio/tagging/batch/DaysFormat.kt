/*
 * Formats a day count as text, singular only for exactly 1, so 0 gives "0 days" and 1 gives "1
 * day".
 */
package com.gallavio.tagging.batch

fun Int.formatDays(): String = pluralizeDays(this)

private fun pluralizeDays(days: Int) = if (days == 1) "$days day" else "$days days"
