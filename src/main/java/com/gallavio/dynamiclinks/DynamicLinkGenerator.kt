/*
 * Creates a dynamic link for a deeplink and delivers it through a callback.
 */
package com.gallavio.dynamiclinks

interface DynamicLinkGenerator {
    fun generate(deeplink: String, dynamicLinkHandler: (String) -> Unit)
}
