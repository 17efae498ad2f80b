package com.gallavio.family.model

import fj.c_2

import java.io.Serializable

/**
 * Body of the unshare call, holding the ids of the items to remove.
 */
data class RemoveFromFamilyRequest(
        @c_2("fdoids")
        val itemIds: List<Long>
) : Serializable
