package com.gallavio.upload.model

import fj.c_2

import java.io.Serializable

/**
 * Name/value pair; both strings are non-null, so every property must carry a value.
 */
data class ClientProperty(
    @c_2("name")
    val name: String,
    @c_2("value")
    val value: String
) : Serializable
