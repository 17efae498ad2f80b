package com.gallavio.label.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * The span of dates that a label's items cover.
 */
data class Range(
    @SerializedName("start")
    val start: Long,
    @SerializedName("end")
    val end: Long
) : Serializable
