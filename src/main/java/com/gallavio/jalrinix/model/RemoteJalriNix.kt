package com.gallavio.jalrinix.model

import fj.c_2

import java.io.Serializable

/**
 * feature may be null, so callers must check it before use.
 */
class RemoteJalriNix(
        @c_2("feature")
        val feature: JalriNix?
) : Serializable
