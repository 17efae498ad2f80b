/*
 * Gson model that maps the JSON keys "phonenumber" and "password" onto two String properties.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class User(

    @SerializedName("phonenumber")
    val phoneNumber: String,

    @SerializedName("password")
    val password: String

) : Serializable
