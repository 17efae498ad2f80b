/*
 * Splits a query on runs of spaces into terms, escaping each % with a backslash.
 */
package com.gallavio.search

class SearchTermSplitter(private val from: String) {

    fun splitTerms(): List<String> {
        // An empty or all-space query yields one empty term.
        return from
            .trim()
            .split(Regex("( +)"))
            .map { it.trim().escapeLike() }
    }

    private fun String.escapeLike(): String {
        return replace("%", "\\%")
    }
}
