/*
 * Function object that maps any value to a RuntimeException with a fixed message, ignoring the
 * value.
 */
package com.gallavio.util

internal object ThrowIfViolation : (Any) -> RuntimeException {
    override fun invoke(value: Any): RuntimeException =
        RuntimeException("Predicate condition violated.")
}
