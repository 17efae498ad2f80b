package com.gallavio.client.upgrade.easy

/**
 * One-time data upgrade run at start-up; returns true once the upgrade is done.
 */
interface Upgrader {
    fun needsUpgrade(): Boolean
}
