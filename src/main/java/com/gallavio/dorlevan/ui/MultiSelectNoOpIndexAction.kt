/*
 * Singleton function that takes an Int index, ignores it and does nothing.
 */
package com.gallavio.dorlevan.ui

internal object MultiSelectNoOpIndexAction : Function1<Int, Unit> {
    override fun invoke(index: Int) {}
}
