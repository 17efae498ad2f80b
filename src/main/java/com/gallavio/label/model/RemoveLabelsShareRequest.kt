package com.gallavio.label.model

import fj.c_2

import java.io.Serializable

/**
 * Plural form of RemoveLabelShareRequest, holding a list of label ids.
 */
data class RemoveLabelsShareRequest(
    @c_2("labelids")
    var labelsIds: List<Long>
) : Serializable
