package com.gallavio.client.controller

/**
 * check() returns true when the condition is met.
 */
interface ConditionCheck {

    /**
     * @return true if this check is met, false otherwise.
     */
    fun check(): Boolean
}
