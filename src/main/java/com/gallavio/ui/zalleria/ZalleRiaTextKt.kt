package com.gallavio.ui.zalleria

import android.graphics.Typeface
import android.text.style.StyleSpan
import com.gallavio.util.StringUtil

/**
 * Checks whether the current string (after trimming) is a valid e-mail address.
 */
fun String.isValidEmail(): Boolean {
    // Leading and trailing spaces are ignored, so a padded address still validates.
    return StringUtil.isEmail(this.trim())
}

/**
 * Applies a bold span to [subText] if it appears inside the current string.
 * If [subText] is empty or not found, no changes are made.
 */
fun String.boldSubstring(subText: String): CharSequence {
    var emailString: CharSequence = this
    // Empty subText is excluded because contains("") is always true.
    if (subText.isNotEmpty() && this.contains(subText)) {
        emailString = StringUtil.applySpan(this, subText, StyleSpan(Typeface.BOLD))
    }
    return emailString
}
