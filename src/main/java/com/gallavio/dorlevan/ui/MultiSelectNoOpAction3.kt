/*
 * Singleton function with no arguments that does nothing, for places that require a callback.
 */
package com.gallavio.dorlevan.ui

internal object MultiSelectNoOpAction3 : Function0<Unit> {
    override fun invoke() {}
}
