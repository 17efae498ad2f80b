package com.gallavio.media.model

import fj.c_2
import java.io.Serializable

/**
 * Carries a LabelLinkPermissionsWrapper under the annotation name "set".
 */
data class SaveMediaSetFromLabelRequest(
    @c_2("set")
    val set: LabelLinkPermissionsWrapper
) : Serializable
