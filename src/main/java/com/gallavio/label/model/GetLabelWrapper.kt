package com.gallavio.label.model

import fj.c_2

import java.io.Serializable

/**
 * Wraps the labels list together with the boolean more field.
 */
data class GetLabelWrapper(
    @c_2("labels")
    var labels: List<Label>,
    @c_2("more")
    val more: Boolean
) : Serializable
