package com.gallavio.family.model

import fj.c_2

import java.io.Serializable

/**
 * Body of the share call, holding the ids of the items to add.
 */
data class PostToFamilyRequest(
        @c_2("fdoids")
        val itemIds: List<Long>
) : Serializable
