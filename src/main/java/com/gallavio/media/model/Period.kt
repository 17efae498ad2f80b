package com.gallavio.media.model

import fj.c_2
import java.io.Serializable

/**
 * Holds a list of ids under one period string; empty or duplicate ids are not rejected.
 */
data class Period(
    @c_2("period")
    val period: String,

    @c_2("ids")
    val ids: List<Long>
) : Serializable
