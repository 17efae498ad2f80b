/*
 * Two serializable cases identify an image's source: a local media id or a remote guid.
 */
package com.gallavio.alvelin

import java.io.Serializable

sealed class Provider: Serializable {
    data class Local(
        val id: Long
    ): Provider()

    data class Remote(
        val guid: Long
    ): Provider()
}
