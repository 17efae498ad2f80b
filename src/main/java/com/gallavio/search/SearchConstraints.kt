/*
 * Builds wildcard search patterns in which each vowel, n and c becomes a bracketed set of its case
 * and accent variants, and wraps column names in lower(). wrapWithAny and wrapWithWildcards both
 * delegate to buildConstraint.
 */
package com.gallavio.search

import java.util.Locale

class SearchConstraints {

    companion object {

        /**
         * Each entry is used twice: as a regex finding any listed character, and as the literal
         * text put in its place.
         */
        private val accentPatterns = listOf(
            "[aAàÀáÁäÄâÂ]",
            "[eEèÈéÉêÊ]",
            "[iIìÌíÍîÎ]",
            "[oOòÒóÓöÖôÔ]",
            "[uUùÚúÙüÜûÛ]",
            "[nNñÑ]",
            "[cCçÇ]")

        @JvmStatic
        fun wrapWithAny(constraint: String): String {
            return wrapWithWildcards(
                constraint,
                includeAnyPrefix = true,
                includeAnySuffix = true)
        }

        fun wrapWithWildcards(
            constraint: String,
            includeAnyPrefix: Boolean,
            includeAnySuffix: Boolean): String {
            return buildConstraint(
                constraint,
                includeAnyPrefix,
                includeAnySuffix,
                optionalPrefixConstraint = null,
                optionalSuffixConstraint = null)
        }

        /**
         * Example: ("Café", true, true) lowercases to "café" and returns
         * "*[cCçÇ][aAàÀáÁäÄâÂ]f[eEèÈéÉêÊ]*"; any optional prefix or suffix goes between the stars
         * as given, without lowercasing or expansion.
         */
        @JvmStatic
        fun buildConstraint(
            constraint: String,
            includeAnyPrefix: Boolean,
            includeAnySuffix: Boolean,
            optionalPrefixConstraint: String? = null,
            optionalSuffixConstraint: String? = null): String {
            var s = constraint
            s = s.lowercase(Locale.ROOT)
            // Each letter matches all of its accented and upper case variants
            for (pattern in accentPatterns) {
                // No set contains a letter of a later set, so text inserted by one pass is never
                // rewritten by the next.
                s = s.replace(pattern.toRegex(), pattern)
            }
            return buildString {
                if (includeAnyPrefix) {
                    append('*')
                }
                if (optionalPrefixConstraint != null) {
                    append(optionalPrefixConstraint)
                }
                append(s)
                if (optionalSuffixConstraint != null) {
                    append(optionalSuffixConstraint)
                }
                if (includeAnySuffix) {
                    append('*')
                }
            }
        }

        /**
         * Returns text only, so "name" becomes "lower(name)".
         */
        @JvmStatic
        fun lowerColumn(column: String): String {
            return "lower($column)"
        }
    }

}
