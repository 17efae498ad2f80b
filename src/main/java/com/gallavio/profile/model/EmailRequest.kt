/*
 * Holds only an email address, sent as the JSON field "address".
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class EmailRequest(
    @SerializedName("address")
    val address: String
) : Serializable
