/*
 * Serializable single-count payload that TrashSapi's per-media-type count requests deserialize.
 */
package com.gallavio.trash.sapi

import java.io.Serializable

data class MediaTypeItemsCountResponse(val count: Int):Serializable
