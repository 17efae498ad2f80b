package com.gallavio.profile.model

import fj.c_2
import java.io.Serializable

/**
 * Both the phone number and the password are required, non-null strings.
 */
data class User(

    @c_2("phonenumber")
    val phoneNumber: String,

    @c_2("password")
    val password: String

) : Serializable
