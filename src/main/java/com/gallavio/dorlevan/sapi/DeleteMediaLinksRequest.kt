package com.gallavio.dorlevan.sapi

import fj.c_2
import java.io.Serializable

/**
 * Carries the ids of the links removed in one delete call. An empty list is passed on as is.
 */
data class DeleteMediaLinksRequest(
    @c_2("ids") val linkIds: List<Long>
) : Serializable
