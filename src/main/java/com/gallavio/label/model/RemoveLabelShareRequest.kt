package com.gallavio.label.model

import fj.c_2

import java.io.Serializable

/**
 * Takes a single label id; RemoveLabelsShareRequest takes a list instead.
 */
data class RemoveLabelShareRequest(
    @c_2("labelid")
    var labelId: Long
) : Serializable
