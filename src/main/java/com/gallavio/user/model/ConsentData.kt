package com.gallavio.user.model

import fj.c_2

import java.io.Serializable

/**
 * Every field is nullable, so callers must handle an absent service, type or date.
 */
class ConsentData(
    @c_2("service")
    val service: String?,
    @c_2("type")
    val type: String?,
    @c_2("date")
    val date: Long?
) : Serializable
