/*
 * Supplies one candidate hint string, or null when none is available.
 */
package com.gallavio.search

interface HintSupplier {
    fun get(): String?
}
