package com.gallavio.client.controller

/**
 * isSatisfied() returns true when the status check is met.
 */
interface StatusCheck {
    /**
     * @return true if this check is met, false otherwise.
     */
    fun isSatisfied(): Boolean
}
