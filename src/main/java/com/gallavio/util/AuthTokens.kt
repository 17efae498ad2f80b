/*
 * Holds a partial and total count and reports their ratio as a whole percentage clamped to 0–100.
 */
package com.gallavio.util

data class AuthTokens(val partial: Long, val total: Long) {

    fun getPercent(): Int {
        val p = if (total > 0) (partial * 100 / total).toInt() else 0

        return if (p < 0) 0 else if (p > 100) 100 else p
    }

    override fun toString() = "$partial/$total (${getPercent()}%)"

    companion object
}
