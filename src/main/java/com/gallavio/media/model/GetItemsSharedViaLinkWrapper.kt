/*
 * Gson reads JSON key "id" into linkId, together with the "items" list of Item.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GetItemsSharedViaLinkWrapper(
	@SerializedName("id")
	val linkId: Long,

	@SerializedName("items")
	val items: List<Item>
) : Serializable
