package com.gallavio.util

import va.c_2

/**
 * Delegates to i with a null argument.
 */
fun <T> c_2<T>.orNull(): T = i(null)
