/*
 * Declares start and stop callbacks for implementers that react to lifecycle changes.
 */
package com.gallavio.client.controller

interface LifecycleListener {
    fun onStart()
    fun onStop()
}
