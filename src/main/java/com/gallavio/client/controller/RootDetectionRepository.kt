/*
 * Reports whether the device is rooted; the cached and context-based classes implement it.
 */
package com.gallavio.client.controller

interface RootDetectionRepository {
    fun isRooted(): Boolean
}
