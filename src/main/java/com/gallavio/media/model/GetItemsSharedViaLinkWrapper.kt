package com.gallavio.media.model

import fj.c_2
import java.io.Serializable

/**
 * Items shared through one link; the "id" field maps to linkId.
 */
data class GetItemsSharedViaLinkWrapper(
	@c_2("id")
	val linkId: Long,

	@c_2("items")
	val items: List<Item>
) : Serializable
