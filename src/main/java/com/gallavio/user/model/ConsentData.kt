/*
 * Gson-mapped consent record; service, type and date are nullable, so fields absent from the JSON
 * stay null.
 */
package com.gallavio.user.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ConsentData(
    @SerializedName("service")
    val service: String?,
    @SerializedName("type")
    val type: String?,
    @SerializedName("date")
    val date: Long?
) : Serializable
