package com.gallavio.label.model

import fj.c_2

import java.io.Serializable

/**
 * Request body holding a list of label ids and a list of origins.
 */
data class GetLabelRequest(
    @c_2("labelids")
    var labelids: List<Long>,
    @c_2("origin")
    val origins: List<String>
) : Serializable
