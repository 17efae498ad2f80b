package com.gallavio.media.model

import fj.c_2
import java.io.Serializable

/**
 * Uses the same "set" name as the label request, but holds MediaItemsLinkPermissionsWrapper.
 */
data class SaveMediaSetFromMediaItemsRequest(
    @c_2("set")
    val set: MediaItemsLinkPermissionsWrapper
) : Serializable
