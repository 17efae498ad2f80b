package com.gallavio.util

import java.util.Optional

/**
 * Delegates to orElse with a null argument.
 */
fun <T> Optional<T>.orNull(): T? = orElse(null)
