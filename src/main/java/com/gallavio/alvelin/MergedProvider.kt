package com.gallavio.alvelin

import java.io.Serializable

/**
 * data class to represent a merged provider.
 */
data class MergedProvider(
        val id: Long?,
        val guid: Long?
) : Serializable {

    /**
     * A local id wins over guid. This throws NullPointerException when both are null.
     */
    fun toProvider(): Provider {
        return id?.let {
            Provider.Local(it)
        } ?: guid?.let {
            Provider.Remote(it)
        }!!
    }
}
