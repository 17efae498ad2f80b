package com.gallavio.dorlevan.model

import fj.c_2
import java.io.Serializable

/**
 * This is Serializable so it can travel as an extra or in a bundle. This requires that the cover
 * is Serializable too.
 */
data class MediaSharedLink(
        @c_2("id")
        val linkId: Long,
        @c_2("creationdate")
        val creationDate: Long,
        @c_2("from")
        val itemsDateFrom: Long,
        @c_2("to")
        val itemsDateTo: Long,
        @c_2("numberofmedia")
        val itemsCount: Int,
        @c_2("cover")
        val cover: MediaSharedLinkCover,
        @c_2("url")
        val url: String
) : Serializable
