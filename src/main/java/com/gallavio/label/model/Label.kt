package com.gallavio.label.model

import fj.c_2

import java.io.Serializable

/**
 * collaborative defaults to false; origin and range are nullable.
 */
data class Label(
    @c_2("labelid")
    val labelid: Long,
    @c_2("name")
    val name: String,
    @c_2("date")
    val date: Long,
    @c_2("status")
    val status: String,
    @c_2("items")
    val items: List<Long>,
    @c_2("cover")
    val cover: Cover,
    @c_2("origin")
    val origin: String?,
    @c_2("range")
    val range: Range?,
    @c_2("collaborative")
    val collaborative: Boolean = false
) : Serializable
