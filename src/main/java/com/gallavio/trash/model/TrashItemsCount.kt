package com.gallavio.trash.model

import java.io.Serializable

/**
 * How many items the trash holds in all.
 */
data class TrashItemsCount(val count: Int) : Serializable
