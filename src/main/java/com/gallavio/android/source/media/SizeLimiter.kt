/*
 * Tracks a byte budget: BudgetSizeLimiter subtracts each requested size and reports whether the
 * total stays within budget, while UnlimitedSizeLimiter accepts every size.
 */
package com.gallavio.android.source.media

interface SizeLimiter {
    fun tryConsume(size: Long): Boolean

    class BudgetSizeLimiter(size: Long) : SizeLimiter {
        private var remainingBytes: Long = size

        override fun tryConsume(size: Long): Boolean {
            // The size is deducted even when the call returns false, so once below zero every
            // later call fails; e.g. budget 10: consume 8 gives true, then 5 gives false.
            this.remainingBytes -= size
            return this.remainingBytes >= 0
        }
    }

    class UnlimitedSizeLimiter : SizeLimiter {

        override fun tryConsume(size: Long): Boolean = true
    }
}
