package com.gallavio.label.model

import fj.c_2

import java.io.Serializable

/**
 * Pairs one label id with the collaborative value to set.
 */
data class SetLabelCollaborativeRequest(
    @c_2("labelid")
    var labelId: Long,
    @c_2("collaborative")
    var collaborative: Boolean
) : Serializable
