/*
 * Wraps a whole string in a single foreground color span.
 */
package com.gallavio.util

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

class ColorSpanUtils {
    companion object{
        fun colorize(string: String?, color: Int): SpannableString? {
            // Null or empty input returns null rather than an empty spannable.
            if (string == null || string.isEmpty()) {
                return null
            }
            val spannable = SpannableString(string)
            // The span covers 0 to length; exclusive-exclusive means text inserted at either edge
            // stays uncolored.
            spannable.setSpan(ForegroundColorSpan(color), 0, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            return spannable
        }
    }
}
