package com.gallavio.media.model

import fj.c_2
import java.io.Serializable

/**
 * Wraps the items shared via link, with one wrapper per set.
 */
data class GetItemsSharedViaLinkSetWrapper(
	@c_2("sets")
	val sets: List<GetItemsSharedViaLinkWrapper>) : Serializable
