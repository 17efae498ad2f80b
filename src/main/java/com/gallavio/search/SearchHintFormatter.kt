/*
 * Trims and capitalizes a raw hint, then puts it in place of each ${HINT} in a stored template.
 */
package com.gallavio.search

import com.gallavio.client.controller.Controller

fun formatSearchHint(hint: String): String {
    return formatGenericHint(hint)
}

private fun formatGenericHint(hint: String): String {
    val template = Controller.getInstance().storage.getString("search_hint_generic")
    val t = hint.trim()
    return template.replace("\${HINT}", t.capitalize())
}
