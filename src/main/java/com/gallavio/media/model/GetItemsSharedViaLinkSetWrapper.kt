/*
 * Gson-mapped list of GetItemsSharedViaLinkWrapper entries, read from the "sets" key.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GetItemsSharedViaLinkSetWrapper(
	@SerializedName("sets")
	val sets: List<GetItemsSharedViaLinkWrapper>) : Serializable
