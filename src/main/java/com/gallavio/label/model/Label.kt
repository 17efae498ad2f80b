/*
 * Label record read from or written to JSON, holding its item ids, cover, optional origin and
 * range, and a collaborative flag.
 */
package com.gallavio.label.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * The collaborative flag defaults to false when a constructor call omits it.
 */
data class Label(
    @SerializedName("labelid")
    val labelid: Long,
    @SerializedName("name")
    val name: String,
    @SerializedName("date")
    val date: Long,
    @SerializedName("status")
    val status: String,
    @SerializedName("items")
    val items: List<Long>,
    @SerializedName("cover")
    val cover: Cover,
    @SerializedName("origin")
    val origin: String?,
    @SerializedName("range")
    val range: Range?,
    @SerializedName("collaborative")
    val collaborative: Boolean = false
) : Serializable
